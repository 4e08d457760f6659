/*
 * Holds four SDK settings: an AppsFlyer dev key, a numeric client id, a client secret and a Google
 * client id. They are either passed in directly or read from the app's resources, and each has a
 * plain getter and setter. The values are not validated anywhere in this class.
 */
package vn.pelsabex.sdk;

import android.content.Context;

public class SDKConfig {
    private String appsflyerDevKey;
    private int clientId;
    private String clientSecret;
    private String ggId;

    public SDKConfig(String appsflyerDevKey, int clientId, String clientSecret, String ggId) {
        this.appsflyerDevKey = appsflyerDevKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.ggId = ggId;
    }

    /**
     * The client id comes from an integer resource and the other three from string resources; a
     * missing resource makes Android throw here, at construction.
     */
    public SDKConfig(Context context){
        appsflyerDevKey = context.getString(R.string.app_flyer_dev_key);
        clientId = context.getResources().getInteger(R.integer.es_client_id);
        clientSecret = context.getString(R.string.es_client_secret);
        ggId = context.getString(R.string.gg_client_id);
    }

    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    public void setAppsflyerDevKey(String appsflyerDevKey) {
        this.appsflyerDevKey = appsflyerDevKey;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getGgId() {
        return ggId;
    }

    public void setGgId(String ggId) {
        this.ggId = ggId;
    }
}
