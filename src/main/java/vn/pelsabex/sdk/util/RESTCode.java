package vn.pelsabex.sdk.util;

/**
 * The codes the SDK's REST backend puts in its response envelopes.
 */
public class RESTCode {
    public static final int SUCCESS = 200;
    public static final int INVALID_ACCESS_TOKEN = 401;
}
