/*
 * Stores session data (access and refresh tokens, Firebase token, signed-in user, login type) as
 * strings under fixed keys in the SharePreferencesManager singleton, and reads them back. The user
 * is written as Gson JSON taken from a Register response and parsed back into a User on read. The
 * login type is saved by enum name so it can be restored with valueOf.
 */
package vn.pelsabex.sdk.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.model.User;

public class Utils {
    public static void setAccess_token(String value) {
        SharePreferencesManager.getInstance().setValue("access_token", value);
    }

    public static void setTokenFireBase(String value) {
        SharePreferencesManager.getInstance().setValue("firebase_token", value);
    }

    public static void setRefresh_token(String value) {
        SharePreferencesManager.getInstance().setValue("refresh_token", value);
    }

    public static String getAccess_token() {
        return SharePreferencesManager.getInstance().getValue("access_token");

    }

    public static String getRefresh_token() {
        return SharePreferencesManager.getInstance().getValue("refresh_token");

    }

    /**
     * A missing or empty "user_info" value yields a fresh User instead of null, so callers that
     * only check fields do not need a null test.
     */
    public static User getUser() {

        String value = SharePreferencesManager.getInstance().getValue("user_info");
        // Log.e rejects a null message, so pass a string form instead
        Log.e("CheckDataUser", String.valueOf(value));
        if (value != null && !value.isEmpty()) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(value, User.class);
        } else {
            return new User();
        }

    }

    public static void clearUserInfo() {
        SharePreferencesManager.getInstance().setValue("user_info", null);
    }

    /**
     * Only the nested user of the Register payload is kept; a null getData() here throws
     * NullPointerException before anything is written.
     */
    public static void setUser(Register register) {
        Gson gson = new Gson();
        SharePreferencesManager.getInstance().setValue("user_info", gson.toJson(register.getData().getUser()));
    }

    /**
     * type must be non-null, since name() is called on it; getLoginType relies on this exact
     * string.
     */
    public static void setLoginType(User.LoginType type) {
        SharePreferencesManager.getInstance().setValue("login_type", type.name());
    }

    public static User.LoginType getLoginType() {
        String value = SharePreferencesManager.getInstance().getValue("login_type");
        // setLoginType stores name(), so values round-trip. Nothing stored (null) reads as Normal;
        // Enum.valueOf throws if the name matches no constant.
        return value == null ? User.LoginType.Normal : User.LoginType.valueOf(value);
    }
}
