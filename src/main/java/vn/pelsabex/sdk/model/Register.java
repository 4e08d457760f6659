/*
 * Gson envelope for an authentication reply: a code, a message, and a data object holding an
 * AuthToken and a User. fromJson returns an empty instance for null or empty input, in which case
 * getData() is null and callers have to check it. BillingReSendTask's refresh callback receives
 * one of these.
 */
package vn.pelsabex.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Register {

    int code;
    String message;
    Data data;

    public static Register fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        // Construct ResponeData class if necessary
        if (json == null || json.isEmpty()) {
            return new Register();
        } else {
            // Malformed JSON makes Gson throw a JsonSyntaxException instead of returning an empty
            // instance.
            return gson.fromJson(json, Register.class);
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public class Data {

        /**
         * No annotations, so the JSON keys are the field names "auth" and "user".
         */
        AuthToken auth;
        User user;

        public Data() {
        }

        public AuthToken getAuth() {
            return auth;
        }

        public User getUser() {
            return user;
        }

        public void setAuth(AuthToken auth) {
            this.auth = auth;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

}
