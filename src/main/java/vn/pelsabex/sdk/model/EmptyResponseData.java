/*
 * Envelope for server replies that carry only a code and a message. The data field maps to a type
 * with no fields, so nothing inside "data" is kept.
 */
package vn.pelsabex.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class EmptyResponseData {
    int code;
    String message;
    Data data;

    public static EmptyResponseData fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        // Construct ResponeData class if necessary
        if (json == null || json.isEmpty()) {
            // Null or empty input gives code 0 and a null message.
            return new EmptyResponseData();
        } else {
            // Malformed JSON makes Gson throw a JsonSyntaxException to the caller.
            return gson.fromJson(json, EmptyResponseData.class);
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
    }
}
