/*
 * Builds the Retrofit clients the SDK uses to reach its backend, one for each API version, and
 * declares every endpoint once in IRequestService so both clients share it. Each getter creates
 * its Retrofit instance on first call, under its own lock, and reads the base URL through baseUrl,
 * so a system property can point both versions at another host. The OkHttp client runs
 * DefaultInterceptor and then a basic logger, with 30-second timeouts. Gson decodes responses, and
 * the RxJava adapter turns each call into an Observable. Callers pick getRestAPI or getRestAPI2 by
 * the version an endpoint lives under, then subscribe to the returned Observable to send the
 * request.
 */
package vn.pelsabex.sdk.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

import vn.pelsabex.sdk.model.BlockedPaymentResponse;
import vn.pelsabex.sdk.model.ESConfigResponse;
import vn.pelsabex.sdk.model.ESPaymentWebResponse;
import vn.pelsabex.sdk.model.EmptyResponseData;
import vn.pelsabex.sdk.model.GiftCodeData;
import vn.pelsabex.sdk.model.PurchaseResponse;
import vn.pelsabex.sdk.model.Register;

public class RestAPI {

    /**
     * Base URL for the first API version. It ends in a slash, so the relative endpoint paths below
     * are added after "v1/" instead of replacing it.
     */
    public static final String URL_PRODUCTION = "https://api.sdk.example/v1/";
    /**
     * Base URL for the second API version, used only by getRestAPI2. It has the same host prefix
     * as URL_PRODUCTION, so baseUrl swaps both the same way.
     */
    public static final String URL_PRODUCTION2 = "https://api.sdk.example/v2/";

    /**
     * A JVM system property naming another host for both base URLs, such as
     * "http://127.0.0.1:8080/"; unset, the production URLs stay.
     */
    public static final String API_HOST_PROPERTY = "pelsabex.api";

    static String baseUrl(String productionUrl) {
        String host = System.getProperty(API_HOST_PROPERTY);
        // A production URL that does not contain the prefix passes through unchanged.
        return host == null ? productionUrl : productionUrl.replace("https://api.sdk.example/", host);
    }

    /**
     * Endpoint paths are relative, with no leading slash, so Retrofit resolves them under the base
     * URL's version segment. For example, SETTINGS against URL_PRODUCTION gives
     * ".../v1/misc/settings", while a leading slash would drop the "v1/" part. The same path
     * points to either version depending on which getter built the service.
     */
    static final String SETTINGS = "misc/settings";
    static final String LOGIN_DEVICE = "auth/login-device";
    static final String LOGIN_ACC = "auth/login";
    static final String LOGIN_ACC_SOCIALITE = "auth/login-socialite";
    static final String REGISTER_ACCOUNT = "auth/register";
    static final String REGISTER_ACCOUNTFULL = "auth/register-full";
    static final String REVOKE_ACCESS = "auth/revoke-game-access";
    static final String SET_DEVICE_ACC = "auth/set-device-account";
    static final String PING = "misc/ping";
    static final String VERIFY_EMAIL = "auth/verify-email";
    static final String CHANGE_PASSWORD = "auth/change-password";
    static final String CHANGE_INFO = "auth/change-information";
    static final String GET_USER_INFO = "auth/user";
    static final String GET_TOKEN_USER = "auth/refresh-token";
    static final String TRACE_LOGIN = "misc/cm-exchange";
    static final String PAY_ITEM_IAP = "payment/verify-play-store-purchase";
    static final String GIFT_CODE = "misc/ct";
    static final String BLOCK_PAYMENT = "payment/check-before-purchase";
    static final String BLOCK_PAYMENT_WEB = "payment/check-before-purchase-web";
    static final String WEB_PURCHASE = "payment/generate-web-purchase";

    /**
     * One interface serves both versions, and the base URL a method hits depends only on whether
     * the service came from getRestAPI or getRestAPI2. Methods marked FormUrlEncoded send their
     * Field arguments as a form body, with int values written as decimal text, and Retrofit leaves
     * out any field or header whose value is null. Each returned Observable is cold: no request is
     * sent until it is subscribed, and each subscription sends the request again. Accept and
     * Authorization values are used exactly as the caller passes them.
     */
    public interface IRequestService {

        // SETTINGS
        @GET(SETTINGS)
        public Observable<ESConfigResponse> settings(@Query("client_id") int client_id);

        // LOGIN DEVICE
        @FormUrlEncoded
        @POST(LOGIN_DEVICE)
        public Observable<Register> sigin_device(@Field("device_id") String device_id, @Field("lang") String lang,
                                                 @Field("client_id") int client_id,
                                                 @Field("client_secret") String client_secret);

        // LOGIN ACC
        @FormUrlEncoded
        @POST(LOGIN_ACC)
        public Observable<Register> sigin(@Field("login") String username,
                                          @Field("password") String password, @Field("lang") String lang,
                                          @Field("client_id") int client_id,
                                          @Field("client_secret") String client_secret);

        // LOGIN SOCIALITE
        @FormUrlEncoded
        @POST(LOGIN_ACC_SOCIALITE)
        public Observable<Register> siginSocialite (@Field("token") String token,
                                            @Field("provider") String provider,
                                            @Field("lang") String lang,
                                            @Field("client_id") int client_id,
                                            @Field("client_secret") String client_secret);


        // REGISTER
        @FormUrlEncoded
        @POST(REGISTER_ACCOUNT)
        public Observable<Register> register(@Field("token") String token,
                                             @Field("name") String username,
                                             @Field("email") String email,
                                             @Field("password") String password,
                                             @Field("password_confirmation") String password_confirmation,
                                             @Field("lang") String lang,
                                             @Field("client_id") int client_id,
                                             @Field("client_secret") String client_secret);

        // REGISTER FULL
        @FormUrlEncoded
        @POST(REGISTER_ACCOUNTFULL)
        public Observable<Register> registerFull(@Field("token") String token,
                                                 @Field("name") String username,
                                                 @Field("email") String email,
                                                 @Field("password") String password,
                                                 @Field("password_confirmation") String password_confirmation,
                                                 @Field("full_name") String full_name,
                                                 @Field("birthday") String birthday,
                                                 @Field("gender") int gender,
                                                 @Field("address") String address,
                                                 @Field("phone") String phone,
                                                 @Field("national_id") String national_id,
                                                 @Field("lang") String lang,
                                                 @Field("client_id") int client_id,
                                                 @Field("client_secret") String client_secret);

        /**
         * Revokes access with a GET whose only input is the Authorization header. The reply is
         * decoded into the same ESConfigResponse type that settings uses.
         */
        @GET(REVOKE_ACCESS)
        public Observable<ESConfigResponse> revokeAccess(@Header("Authorization") String token);


        // SET DEVICE ACC
        @POST(SET_DEVICE_ACC)
        @FormUrlEncoded
        public Observable<Register> setDeviceAcc(@Header("Accept") String accept,
                                                 @Header("Authorization") String authorization,
                                                 @Field("token") String token,
                                                 @Field("name") String username,
                                                 @Field("password") String password,
                                                 @Field("password_confirmation") String password_confirmation,
                                                 @Field("email") String email,
                                                 @Field("lang") String lang);

        // PING SERVER
        @GET(PING)
        public Observable<String> ping(@Header("Authorization") String authorization);

        /**
         * Sends the email and type as form fields under the caller's Accept and Authorization
         * headers. The reply is decoded as Register, like the login calls.
         */
        @POST(VERIFY_EMAIL)
        @FormUrlEncoded
        public Observable<Register> verifyEmail(@Header("Accept") String accept,
                                                @Header("Authorization") String authorization,
                                                @Field("email") String email,
                                                @Field("type") String type,
                                                @Field("lang") String lang
        );

        // CHANGE PASS
        @POST(CHANGE_PASSWORD)
        @FormUrlEncoded
        public Observable<Register> changePassword(@Header("Accept") String accept,
                                                   @Header("Authorization") String authorization,
                                                   @Field("password") String password,
                                                   @Field("new_password") String new_password);

        // GET USER INFO
        @POST(GET_USER_INFO)
        @FormUrlEncoded
        public Observable<Register> getUserInfo(@Header("Accept") String accept,
                                                @Header("Authorization") String authorization,
                                                @Field("lang") String lang,
                                                @Field("client_id") int client_id);

        // CHANGE INFO
        @POST(CHANGE_INFO)
        public Observable<Register> changeInfo(@Header("Accept") String accept,
                                               @Header("Authorization") String authorization,
                                               @Body RequestBody body
        );

        // GET NEW TOKEN
        @POST(GET_TOKEN_USER)
        @FormUrlEncoded
        public Observable<Register> refreshTokenUser(@Field("refresh_token") String refresh_token,
                                                     @Field("lang") String lang,
                                                     @Field("client_id") int client_id,
                                                     @Field("client_secret") String client_secret
        );

        // TRACE CONNECT
        @POST(TRACE_LOGIN)
        @FormUrlEncoded
        public Observable<EmptyResponseData> traceLogin(@Header("Accept") String accept,
                                                    @Header("Authorization") String authorization,
                                                    @Field("client_id") int client_id,
                                                    @Field("device_token") String device_token
        );

        // PAYMENT IAP
        @POST(PAY_ITEM_IAP)
        @FormUrlEncoded
        public Observable<PurchaseResponse> payItemIAP(@Header("Accept") String accept,
                                                      @Header("Authorization") String authorization,
                                                      @Field("responseData") String responseData,
                                                      @Field("signature") String signature,
                                                      @Field("lang") String lang,
                                                      @Field("client_id") int client_id,
                                                      @Field("server_id") String server_id,
                                                      @Field("player_id") String player_id,
                                                      @Field("extra_data") String extra_data
        );

        // GET GIFT CODE
        @POST(GIFT_CODE)
        @FormUrlEncoded
        public Observable<GiftCodeData> getGiftCodeData(@Header("Accept") String accept,
                                                        @Header("Authorization") String authorization,
                                                        @Field("client_id") int client_id,
                                                        @Field("player_id") String player_id,
                                                        @Field("server_id") String server_id);

        // BLOCK PAYMENT
        @POST(BLOCK_PAYMENT)
        @FormUrlEncoded
        public Observable<BlockedPaymentResponse> checkBlockPayment(@Header("Accept") String accept,
                                                                    @Header("Authorization") String authorization,
                                                                    @Field("client_id") int client_id,
                                                                    @Field("item_id") String item_id);

        // BLOCK PAYMENT WEB
        @POST(BLOCK_PAYMENT_WEB)
        @FormUrlEncoded
        public Observable<BlockedPaymentResponse> checkBlockPaymentWeb(
                @Header("Accept") String accept,
                @Header("Authorization") String authorization,
                @Field("client_id") int client_id,
                @Field("item_id") String item_id);

        //web purchase
        @POST(WEB_PURCHASE)
        @FormUrlEncoded
        public Observable<ESPaymentWebResponse> webPurchase(
                @Header("Accept") String accept,
                @Header("Authorization") String authorization,
                @Field("lang") String lang,
                @Field("item_id") String item_id,
                @Field("client_id") int client_id,
                @Field("server_id") String server_id,
                @Field("player_id") String player_id,
                @Field("extra_data") String extra_data);
    }

    /**
     * Returns a service bound to URL_PRODUCTION. The Retrofit instance and its OkHttp client are
     * built once on first use and then reused. The lock stops two first callers from each building
     * one. Each call still makes a new service proxy from the shared instance, so callers may
     * either cache the result or call this every time.
     */
    public static IRequestService getRestAPI() {
        // The null check sits inside the lock, so a second thread waiting here sees the instance
        // the first thread stored and skips building.
        synchronized (lock1) {
            if (retrofit == null) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // request line only, so passwords, tokens and secrets stay out of the log
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

                // Interceptors run in the order they are added, so the logger sees each request
                // after DefaultInterceptor has handled it. A connect or read that takes longer
                // than 30 seconds reaches the subscriber as an error on the Observable.
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(new DefaultInterceptor())
                        .addInterceptor(logging)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build();

                // Gson turns JSON responses into the model types, and the RxJava adapter wraps
                // each call in an Observable. With create(), the request runs on the thread that
                // subscribes, so callers choose the scheduler.
                retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl(URL_PRODUCTION))
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();

            }
        }
        // The instance is never set back to null, so once built it lasts for the life of the
        // class.
        return retrofit.create(IRequestService.class);
    }

    /**
     * Works like getRestAPI but for URL_PRODUCTION2, with its own client, instance and lock. The
     * two versions therefore never share a connection pool or block each other while being built.
     */
    public static IRequestService getRestAPI2() {
        synchronized (lock2) {
            if (retrofit2_2 == null) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                // request line only, so passwords, tokens and secrets stay out of the log
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(new DefaultInterceptor())
                        .addInterceptor(logging)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build();

                retrofit2_2 = new Retrofit.Builder()
                        .baseUrl(baseUrl(URL_PRODUCTION2))
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();

            }
        }
        return retrofit2_2.create(IRequestService.class);
    }

    /**
     * Set once by getRestAPI under lock1 and never cleared.
     */
    private static Retrofit retrofit;
    private static Object lock1 = new Object();

    /**
     * Set once by getRestAPI2 under lock2. It is kept apart from retrofit so each API version has
     * its own client.
     */
    private static Retrofit retrofit2_2;
    private static Object lock2 = new Object();
}
