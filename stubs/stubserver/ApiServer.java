// A small working in-memory stand-in for the SDK's REST backend (every endpoint of
// vn.pelsabex.sdk.rest.RestAPI, under /v1/ and /v2/), used by the start command and tests.
// It also serves the web pages the SDK opens: web payment orders, the gift-code form and news.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request with the JSON envelope the SDK's model classes read: {code, message, data}.
 * Codes: 200 success, 201 (registration) the email already has an account so sign in, 400 refused,
 * 401 bad or expired access token. Refusals come with HTTP 200, except where the calling screen
 * reads the HTTP status: a wrong login (HTTP 401), change-information and ping with a bad token
 * (HTTP 401). The Authorization header is read as "Bearer TOKEN" (a bare token works too).
 * All state is in memory; every request and test call runs under this object's lock.
 */
public final class ApiServer {

    public static final int SUCCESS = 200;
    public static final int SIGN_IN_INSTEAD = 201;
    public static final int REFUSED = 400;
    public static final int INVALID_ACCESS_TOKEN = 401;
    public static final int DEFAULT_PRICE = 10000;

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern CODE = Pattern.compile("\\{\"code\":(-?\\d+)");
    private static final Pattern BIRTHDAY = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    private static final String[] SETTING_KEYS = {"government_check", "toggle_main_login", "toggle_register",
            "toggle_facebook_auth", "toggle_google_auth", "toggle_apple_auth", "toggle_play_now", "url_news_sdk",
            "full_register", "overtime_check", "overtime_condition_minutes", "overtime_condition_year"};

    private static ApiServer instance;

    /** One account, with the JSON names of the SDK's User; transient fields are never sent. */
    static final class Account {
        int id;
        String name;
        int active = 1;
        String provider;
        String full_name, email, birthday, phone, address, gender;
        Integer play_now_limitation_method;
        String national_id, national_id_issued_date, national_id_issued_location, email_verified_at;
        boolean is_new = true;
        transient String password, device_id, social;
    }

    private record Reply(int status, String type, String body) {
    }

    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> users = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();          // email -> {code, type}
    private final Map<Integer, JsonObject> settings = new HashMap<>();     // client id -> ESConfig JSON
    private JsonObject defaultSettings;
    private final Map<String, String> blocked = new HashMap<>();           // item -> message
    private final Map<String, Integer> prices = new HashMap<>();
    private final Map<String, String> playOrders = new HashMap<>();        // order id -> product id
    private final Map<String, JsonObject> webOrders = new HashMap<>();
    private final Map<Integer, String> deviceTokens = new HashMap<>();
    private final Map<Integer, Integer> pings = new HashMap<>();
    private final Set<String> giftRedeemed = new HashSet<>();
    private Integer playNowLimitation;
    private int nextId;
    private int nextOrder;

    private ApiServer(int port) {
        base = "http://127.0.0.1:" + port + "/";
        reset();
    }

    /**
     * Starts the server once per class loader on 127.0.0.1 with a free port, and sets the system
     * property pelsabex.api to its address ("http://127.0.0.1:PORT/"). Its threads are daemons.
     */
    public static synchronized ApiServer start() {
        if (instance != null) return instance;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            ApiServer api = new ApiServer(http.getAddress().getPort());
            http.createContext("/", api::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon status of the thread that starts it.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("pelsabex.api", api.base);
            System.out.println("[stubserver] REST stand-in on " + api.base);
            instance = api;
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- test-facing

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return base;
    }

    /** Forgets every account, token, code, order, block and setting. */
    public synchronized void reset() {
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        codes.clear();
        settings.clear();
        blocked.clear();
        prices.clear();
        playOrders.clear();
        webOrders.clear();
        deviceTokens.clear();
        pings.clear();
        giftRedeemed.clear();
        playNowLimitation = 0;
        nextId = 100001;
        nextOrder = 1;
        defaultSettings = new JsonObject();
        for (String key : SETTING_KEYS) defaultSettings.addProperty(key, key.startsWith("toggle_") ? 1 : 0);
        defaultSettings.addProperty("toggle_apple_auth", 0);
        defaultSettings.addProperty("overtime_condition_minutes", 180);
        defaultSettings.addProperty("overtime_condition_year", 14);
        defaultSettings.addProperty("url_news_sdk", base + "web/news");
    }

    /** Adds a name-and-password account (provider "app"); returns its id. */
    public synchronized int addUser(String name, String email, String password) {
        Account a = newAccount("app");
        a.name = name;
        a.email = email;
        a.password = password;
        a.is_new = false;
        return a.id;
    }

    /** A fresh login of the named account, as auth/login answers it (Register JSON); null if none. */
    public synchronized String sessionJson(String userName) {
        Account a = byName(userName);
        return a == null ? null : gson.toJson(envelope(SUCCESS, "Signed in", session(a)));
    }

    /** The named account as the SDK's User JSON; null when there is none (or it was revoked). */
    public synchronized String userJson(String userName) {
        Account a = byName(userName);
        return a == null ? null : gson.toJson(a);
    }

    /** The last code sent by verify-email to this address, or null. */
    public synchronized String lastCode(String email) {
        String[] c = codes.get(email.toLowerCase());
        return c == null ? null : c[0];
    }

    /** Sets one ESConfig key (its JSON name) for one client id. */
    public synchronized void setSetting(int clientId, String key, Object value) {
        put(settingsFor(clientId), key, value);
    }

    /** Sets one ESConfig key (its JSON name) for every client id. */
    public synchronized void setSetting(String key, Object value) {
        put(defaultSettings, key, value);
        for (JsonObject s : settings.values()) put(s, key, value);
    }

    /** play_now_limitation_method given to device accounts at their next device login (0 = none). */
    public synchronized void setPlayNowLimitation(Integer method) {
        playNowLimitation = method;
    }

    /** Expires the access tokens of the named account, or of everyone when userName is null. */
    public synchronized void expireTokens(String userName) {
        Account a = userName == null ? null : byName(userName);
        if (userName != null && a == null) return;
        accessTokens.values().removeIf(id -> a == null || id == a.id);
    }

    /** Blocks an item for purchase with this message; a null message unblocks it. */
    public synchronized void setBlocked(String itemId, String message) {
        if (message == null) blocked.remove(itemId);
        else blocked.put(itemId, message);
    }

    /** Amount the web payment page pays for an item (DEFAULT_PRICE otherwise). */
    public synchronized void setPrice(String itemId, int amount) {
        prices.put(itemId, amount);
    }

    /** The device token last recorded by misc/cm-exchange for the named account. */
    public synchronized String deviceTokenOf(String userName) {
        Account a = byName(userName);
        return a == null ? null : deviceTokens.get(a.id);
    }

    /** How many valid misc/ping calls the named account made. */
    public synchronized int pingCount(String userName) {
        Account a = byName(userName);
        return a == null ? 0 : pings.getOrDefault(a.id, 0);
    }

    /** Whether verify-play-store-purchase accepted this Google Play order id. */
    public synchronized boolean isVerified(String orderId) {
        return playOrders.containsKey(orderId);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, p);
            else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(path, p, auth);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, JSON, gson.toJson(envelope(500, "Server error", null)));
        }
        Matcher code = CODE.matcher(reply.body());
        System.out.println("[stubserver] " + ex.getRequestMethod() + " " + path + " -> HTTP " + reply.status()
                + (code.lookingAt() ? " code " + code.group(1) : ""));
        byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String path, Map<String, String> p, String auth) {
        if (path.startsWith("/web/")) return page(path.substring(5), p);
        if (!path.startsWith("/v1/") && !path.startsWith("/v2/")) return new Reply(404, HTML, "Not found");
        switch (path.substring(4)) {
            case "misc/settings": return ok(SUCCESS, "OK", settingsFor(toInt(p.get("client_id"))));
            case "auth/login-device": return loginDevice(p);
            case "auth/login": return login(p);
            case "auth/login-socialite": return loginSocialite(p);
            case "auth/verify-email": return verifyEmail(p, auth);
            case "auth/register": return register(p, false);
            case "auth/register-full": return register(p, true);
            case "auth/refresh-token": return refreshToken(p);
            case "auth/user": {
                Account a = bearer(auth);
                return a == null ? badToken(200) : ok(SUCCESS, "OK", userData(a));
            }
            case "auth/change-information": return changeInformation(p, auth);
            case "auth/change-password": return changePassword(p, auth);
            case "auth/set-device-account": return setDeviceAccount(p, auth);
            case "auth/revoke-game-access": return revoke(auth);
            case "misc/ping": {
                Account a = bearer(auth);
                if (a == null) return new Reply(401, JSON, "\"invalid token\"");
                pings.merge(a.id, 1, Integer::sum);
                return new Reply(200, JSON, "\"pong\"");
            }
            case "misc/cm-exchange": {
                Account a = bearer(auth);
                if (a == null) return badToken(200);
                deviceTokens.put(a.id, p.get("device_token"));
                return ok(SUCCESS, "Device token recorded", new JsonObject());
            }
            case "payment/check-before-purchase":
            case "payment/check-before-purchase-web": return checkBlocked(p, auth);
            case "payment/verify-play-store-purchase": return verifyPurchase(p, auth);
            case "payment/generate-web-purchase": return webPurchase(p, auth);
            case "misc/ct": return giftCodeUrl(p, auth);
            default:
                return new Reply(404, JSON, gson.toJson(envelope(404, "Unknown endpoint", null)));
        }
    }

    // ---------------------------------------------------------------- accounts and tokens

    private Reply loginDevice(Map<String, String> p) {
        String device = p.get("device_id");
        if (empty(device)) return ok(REFUSED, "Missing device id", null);
        Account a = null;
        for (Account u : users.values())
            if ("app_device".equals(u.provider) && device.equals(u.device_id)) a = u;
        if (a == null) {
            a = newAccount("app_device");
            a.name = "guest" + a.id;
            a.device_id = device;
        }
        a.play_now_limitation_method = playNowLimitation;
        return ok(SUCCESS, "Signed in", session(a));
    }

    private Reply login(Map<String, String> p) {
        String login = p.get("login"), password = p.get("password");
        for (Account a : users.values())
            if (a.password != null && a.password.equals(password) && login != null
                    && (login.equalsIgnoreCase(a.name) || login.equalsIgnoreCase(a.email)))
                return ok(SUCCESS, "Signed in", session(a));
        return new Reply(401, JSON, gson.toJson(envelope(INVALID_ACCESS_TOKEN, "Wrong name or password", null)));
    }

    private Reply loginSocialite(Map<String, String> p) {
        String token = p.get("token"), provider = p.get("provider");
        if (empty(token) || empty(provider)) return ok(REFUSED, "Missing token or provider", null);
        String key = provider + ":" + token;
        for (Account a : users.values())
            if (key.equals(a.social)) return ok(SUCCESS, "Signed in", session(a));
        Account a = newAccount(provider);
        a.name = provider + a.id;
        a.social = key;
        return ok(SUCCESS, "Signed in", session(a));
    }

    private Reply verifyEmail(Map<String, String> p, String auth) {
        String email = p.get("email"), type = empty(p.get("type")) ? "register" : p.get("type");
        if (empty(email) || !EMAIL.matcher(email).matches()) return ok(REFUSED, "Invalid email", null);
        if (type.equals("upgrade") && bearer(auth) == null) return badToken(200);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email.toLowerCase(), new String[]{code, type});
        System.out.println("[stubserver] verification code for " + email + " (" + type + "): " + code);
        return ok(SUCCESS, "A verification code was sent to " + email, null);
    }

    private Reply register(Map<String, String> p, boolean full) {
        String code = p.get("token"), name = p.get("name"), email = p.get("email");
        String password = p.get("password"), confirmation = p.get("password_confirmation");
        if (anyEmpty(code, name, email, password, confirmation)
                || full && anyEmpty(p.get("full_name"), p.get("birthday"), p.get("phone"), p.get("national_id")))
            return ok(REFUSED, "Missing information", null);
        if (!EMAIL.matcher(email).matches()) return ok(REFUSED, "Invalid email", null);
        if (!codeMatches(email, code, "register")) return ok(REFUSED, "Wrong verification code", null);
        if (!password.equals(confirmation)) return ok(REFUSED, "Passwords do not match", null);
        if (full && !BIRTHDAY.matcher(p.get("birthday")).matches())
            return ok(REFUSED, "Birthday must be dd-MM-yyyy", null);
        if (byEmail(email) != null)
            return ok(SIGN_IN_INSTEAD, "This email already has an account. Please sign in.", null);
        if (byName(name) != null) return ok(REFUSED, "This name is taken", null);
        codes.remove(email.toLowerCase());
        Account a = newAccount("app");
        a.name = name;
        a.email = email;
        a.password = password;
        a.email_verified_at = LocalDateTime.now().toString();
        if (full) {
            a.full_name = p.get("full_name");
            a.birthday = p.get("birthday");
            a.gender = p.getOrDefault("gender", "0");
            a.address = p.get("address");
            a.phone = p.get("phone");
            a.national_id = p.get("national_id");
        }
        return ok(SUCCESS, "Account created", session(a));
    }

    private Reply refreshToken(Map<String, String> p) {
        String refresh = p.get("refresh_token");
        Integer id = refresh == null ? null : refreshTokens.get(refresh);
        Account a = id == null ? null : users.get(id);
        if (a == null) return ok(INVALID_ACCESS_TOKEN, "Invalid refresh token", null);
        String access = token();
        accessTokens.put(access, a.id);
        return ok(SUCCESS, "Token refreshed", sessionData(a, access, refresh));
    }

    private Reply changeInformation(Map<String, String> p, String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(401);
        String birthday = p.get("birthday");
        if (!empty(birthday) && !BIRTHDAY.matcher(birthday).matches())
            return ok(REFUSED, "Birthday must be dd-MM-yyyy", null);
        if (p.containsKey("birthday")) a.birthday = birthday;
        if (p.containsKey("full_name")) a.full_name = p.get("full_name");
        if (p.containsKey("phone")) a.phone = p.get("phone");
        if (p.containsKey("address")) a.address = p.get("address");
        if (p.containsKey("national_id")) a.national_id = p.get("national_id");
        if (p.containsKey("gender")) a.gender = p.get("gender");
        return ok(SUCCESS, "Profile updated", userData(a));
    }

    private Reply changePassword(Map<String, String> p, String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(200);
        if (a.password == null) return ok(REFUSED, "This account has no password", null);
        if (!a.password.equals(p.get("password"))) return ok(REFUSED, "The old password is wrong", null);
        if (empty(p.get("new_password"))) return ok(REFUSED, "Missing new password", null);
        a.password = p.get("new_password");
        return ok(SUCCESS, "Password changed. Please sign in again.", null);
    }

    private Reply setDeviceAccount(Map<String, String> p, String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(200);
        String code = p.get("token"), name = p.get("name"), email = p.get("email");
        String password = p.get("password"), confirmation = p.get("password_confirmation");
        if (!"app_device".equals(a.provider)) return ok(REFUSED, "Only a play-now account can be upgraded", null);
        if (anyEmpty(code, name, email, password, confirmation)) return ok(REFUSED, "Missing information", null);
        if (!EMAIL.matcher(email).matches()) return ok(REFUSED, "Invalid email", null);
        if (!codeMatches(email, code, "upgrade")) return ok(REFUSED, "Wrong verification code", null);
        if (!password.equals(confirmation)) return ok(REFUSED, "Passwords do not match", null);
        Account other = byName(name);
        if (other != null && other != a) return ok(REFUSED, "This name is taken", null);
        if (byEmail(email) != null) return ok(REFUSED, "This email already has an account", null);
        codes.remove(email.toLowerCase());
        a.name = name;
        a.email = email;
        a.password = password;
        a.provider = "app";
        a.play_now_limitation_method = 0;
        a.email_verified_at = LocalDateTime.now().toString();
        return ok(SUCCESS, "Account upgraded", userData(a));
    }

    private Reply revoke(String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(200);
        users.remove(a.id);
        accessTokens.values().removeIf(id -> id == a.id);
        refreshTokens.values().removeIf(id -> id == a.id);
        return ok(SUCCESS, "Your account's access to the game has ended", null);
    }

    // ---------------------------------------------------------------- payments and gift codes

    private Reply checkBlocked(Map<String, String> p, String auth) {
        if (bearer(auth) == null) return badToken(200);
        String message = blocked.get(p.get("item_id"));
        JsonObject data = new JsonObject();
        data.addProperty("blocked", message != null);
        return ok(SUCCESS, message != null ? message : "OK", data);
    }

    private Reply verifyPurchase(Map<String, String> p, String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(200);
        String orderId = null, productId = null;
        try {
            JsonObject purchase = JsonParser.parseString(p.getOrDefault("responseData", "")).getAsJsonObject();
            if (purchase.has("orderId")) orderId = purchase.get("orderId").getAsString();
            if (purchase.has("productId")) productId = purchase.get("productId").getAsString();
            JsonArray ids = purchase.has("productIds") ? purchase.getAsJsonArray("productIds") : null;
            if (productId == null && ids != null && ids.size() > 0) productId = ids.get(0).getAsString();
        } catch (RuntimeException e) {
            return ok(REFUSED, "Unreadable purchase data", null);
        }
        if (empty(orderId) || empty(productId)) return ok(REFUSED, "Purchase data lacks orderId or productId", null);
        if (playOrders.containsKey(orderId)) return ok(REFUSED, "This order was already verified", null);
        playOrders.put(orderId, productId);
        System.out.println("[stubserver] verified order " + orderId + " of " + productId + " for " + a.name
                + " (server " + p.get("server_id") + ", player " + p.get("player_id") + ")");
        return ok(SUCCESS, "Purchase verified", null);
    }

    private Reply webPurchase(Map<String, String> p, String auth) {
        Account a = bearer(auth);
        if (a == null) return badToken(200);
        String item = p.get("item_id");
        if (empty(item)) return ok(REFUSED, "Missing item", null);
        String orderId = "WEB" + (1000000 + nextOrder++);
        JsonObject order = new JsonObject();
        order.addProperty("item_id", item);
        order.addProperty("amount", prices.getOrDefault(item, DEFAULT_PRICE));
        order.addProperty("user", a.name);
        order.addProperty("server_id", p.get("server_id"));
        order.addProperty("player_id", p.get("player_id"));
        webOrders.put(orderId, order);
        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("url", base + "web/pay/" + orderId);
        return ok(SUCCESS, "Order created", data);
    }

    private Reply giftCodeUrl(Map<String, String> p, String auth) {
        if (bearer(auth) == null) return badToken(200);
        JsonObject data = new JsonObject();
        data.addProperty("url", base + "web/giftcode?player_id=" + enc(p.get("player_id"))
                + "&server_id=" + enc(p.get("server_id")));
        return ok(SUCCESS, "OK", data);
    }

    private Reply page(String page, Map<String, String> p) {
        if (page.startsWith("pay/") && webOrders.containsKey(page.substring(4))) {
            String orderId = page.substring(4);
            JsonObject o = webOrders.get(orderId);
            int amount = o.get("amount").getAsInt();
            return html("Payment", "<p>Order " + orderId + ": " + esc(o.get("item_id").getAsString()) + ", " + amount
                    + "</p><button id=\"pay\" onclick=\"payment.paymentResult('" + orderId + "', " + amount
                    + ")\">Pay</button>");
        }
        if (page.equals("giftcode")) {
            String player = p.getOrDefault("player_id", ""), server = p.getOrDefault("server_id", "");
            String code = p.get("code"), result = "";
            if (!empty(code)) result = "<p id=\"result\">" + esc(code) + (giftRedeemed.add(server + "|" + player + "|"
                    + code) ? " redeemed" : " was already used") + "</p>";
            return html("Gift code", result + "<form method=\"get\" action=\"giftcode\">"
                    + "<input type=\"hidden\" name=\"player_id\" value=\"" + esc(player) + "\">"
                    + "<input type=\"hidden\" name=\"server_id\" value=\"" + esc(server) + "\">"
                    + "<input name=\"code\" placeholder=\"Gift code\"><button type=\"submit\">OK</button></form>");
        }
        if (page.equals("news")) return html("News", "<p>No news today.</p>");
        return new Reply(404, HTML, "Not found");
    }

    // ---------------------------------------------------------------- helpers

    private Account newAccount(String provider) {
        Account a = new Account();
        a.id = nextId++;
        a.provider = provider;
        users.put(a.id, a);
        return a;
    }

    private Account byName(String name) {
        for (Account a : users.values()) if (a.name != null && a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : users.values()) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account bearer(String header) {
        if (header == null) return null;
        String t = header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : header.trim();
        Integer id = accessTokens.get(t);
        return id == null ? null : users.get(id);
    }

    private boolean codeMatches(String email, String code, String type) {
        String[] c = codes.get(email.toLowerCase());
        return c != null && c[0].equals(code) && c[1].equals(type);
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** New tokens for a login: {auth:{access_token, refresh_token}, user:{...}}. */
    private JsonObject session(Account a) {
        String access = token(), refresh = token();
        accessTokens.put(access, a.id);
        refreshTokens.put(refresh, a.id);
        return sessionData(a, access, refresh);
    }

    private JsonObject sessionData(Account a, String access, String refresh) {
        JsonObject auth = new JsonObject();
        auth.addProperty("access_token", access);
        auth.addProperty("refresh_token", refresh);
        JsonObject data = userData(a);
        data.add("auth", auth);
        return data;
    }

    private JsonObject userData(Account a) {
        JsonObject data = new JsonObject();
        data.add("user", gson.toJsonTree(a));
        a.is_new = false;
        return data;
    }

    private JsonObject settingsFor(int clientId) {
        return settings.computeIfAbsent(clientId, id -> defaultSettings.deepCopy());
    }

    private static void put(JsonObject o, String key, Object value) {
        if (!Arrays.asList(SETTING_KEYS).contains(key))
            throw new IllegalArgumentException("not an ESConfig key: " + key);
        if (value instanceof Boolean) o.addProperty(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, value == null ? null : value.toString());
    }

    private static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    private Reply ok(int code, String message, JsonElement data) {
        return new Reply(200, JSON, gson.toJson(envelope(code, message, data)));
    }

    private Reply badToken(int httpStatus) {
        return new Reply(httpStatus, JSON, gson.toJson(envelope(INVALID_ACCESS_TOKEN, "Invalid or expired access token", null)));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, HTML, "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>");
    }

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> out) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return;
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote("--" + b.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(sep < 0 ? "" : part.substring(0, sep));
            if (!m.find()) continue;
            String value = part.substring(sep + 4);
            out.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean anyEmpty(String... values) {
        for (String v : values) if (empty(v)) return true;
        return false;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
