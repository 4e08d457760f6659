/*
 * Shows a full-screen web page for the SDK's web content and payments. It loads the URL from the
 * launching intent, or after recreation the last network URL saved in onSaveInstanceState. It
 * exposes a JavaScript bridge named "payment" whose paymentResult callback returns the order ID
 * and amount with RESULT_WEB_PURCHASE and finishes. Network URLs load in place and are remembered
 * in currentUrl. Other schemes are tried in turn as a VIEW intent, then as an intent: URI with its
 * browser fallback URL or a store listing. The close button finishes with the same result code and
 * no extras.
 */
package vn.pelsabex.sdk.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;

public class ESWebActivity extends AppCompatActivity implements IWebPurchase {
    /**
     * URL and TITLE are extras read from the launching intent; ITEM_ID and PRICE are extras
     * written into the result intent.
     */
    public static final String URL = "ES_SDK_WEB_URL_KEY";
    public static final String TITLE = "WEB_TITLE";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String PRICE = "ITEM_PRICE";
    private WebView webView;
    private View container;
    /**
     * Kept as a field so onActivityResult can pass activity results on to it.
     */
    private ChromeClient client;
    /**
     * The last network URL the WebView was allowed to load; it is saved and restored across
     * recreation.
     */
    private String currentUrl;
    /**
     * The last URL reloaded after a load error, which limits retries to one per URL.
     */
    private String retriedUrl;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(PelsaBexLocaleHelper.onAttach(newBase, PelsaBexSDK.lang));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        container = findViewById(R.id.webViewContainer);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This gives the same result code as a completed payment, but the result intent
                // carries no ITEM_ID or PRICE extras.
                setResult(PelsaBexSDK.RESULT_WEB_PURCHASE, intent);
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        client = new ChromeClient(this);
        String useragent = webView.getSettings().getUserAgentString();
        // Pages see the WebView's default user agent with "/PelsaBex" appended.
        webView.getSettings().setUserAgentString(useragent + "/PelsaBex");
        // Page JavaScript reaches WebAppInterface as window.payment. This activity is passed in as
        // the IWebPurchase, so paymentResult calls arrive here.
        webView.addJavascriptInterface(new WebAppInterface(this, this), "payment");
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebChromeClient(client);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (URLUtil.isNetworkUrl(url)) {
                    currentUrl = url;
                    Log.e("webview ", "load url " + url);
                    // Returning false lets the WebView load the http or https page itself.
                    return false;
                }
                Uri uri = Uri.parse(url);
                PackageManager packageManager = getActivity().getPackageManager();

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                // tryOpenActivity returns false when no app can take the URI, and the code then
                // moves on to intent: handling.
                if (tryOpenActivity(intent)) {
                    return true;
                }

                if (url.startsWith("intent:")) {
                    try {
                        // The parsed intent gets the BROWSABLE category, and its component and
                        // selector are cleared. This stops the page from naming a specific
                        // component, so only browsable activities that match can receive it.
                        final Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        parsedIntent.setComponent(null);
                        parsedIntent.setSelector(null);
                        if (parsedIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            getActivity().startActivity(parsedIntent);
                            return true;
                        }

                        // if not available, try to open with its web fallback url
                        final String fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url");
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                            return true;
                        }

                        // if not available, try to open with google play
                        final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()));
                        if (googlePlayIntent.resolveActivity(packageManager) != null) {
                            getActivity().startActivity(googlePlayIntent);
                            return true;
                        }
                    } catch (final URISyntaxException ignored) {

                    }
                }

                // Every URL that is not a network URL returns true, so the WebView never tries to
                // load it itself, even when no app could open it.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (URLUtil.isNetworkUrl(url)) {
                    currentUrl = url;
                    Log.e("webview ", "load url " + url);
                    return false;
                }
                Log.e("webview ", "shouldOverrideUrlLoading url " + url);
                Uri uri = Uri.parse(url);
                PackageManager packageManager = getActivity().getPackageManager();

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                // For a store link whose id names an installed package, navigation is cancelled
                // without opening anything.
                if (url.startsWith("market")) {
                    if (intent.getPackage() != null) {
                        return true;
                    }
                    Map<String, String> params = getQueryMap(url);
                    String appId = params.get("id");
                    if (isPackageInstalled(appId, packageManager)) {
                        return true;
                    }
                }

                if (tryOpenActivity(intent)) {
                    return true;
                }

                if (url.startsWith("intent:")) {
                    try {
                        final Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        parsedIntent.setComponent(null);
                        parsedIntent.setSelector(null);
                        if (parsedIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            getActivity().startActivity(parsedIntent);
                            return true;
                        }

                        // if not available, try to open with its web fallback url
                        final String fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url");
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            // This loads into the activity's webView field, which is the same
                            // WebView passed in as view.
                            webView.loadUrl(fallbackUrl);
                            return true;
                        }

                        // if not available, try to open with google play
                        final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()));
                        if (googlePlayIntent.resolveActivity(packageManager) != null) {
                            getActivity().startActivity(googlePlayIntent);
                            return true;
                        }
                    } catch (final URISyntaxException ignored) {

                    }
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are reported through this legacy signature only on older API levels; the
                // request-based overload above does nothing beyond the default.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // One retry a page: a page that fails again stays failed instead of reloading forever.
                if (!failingUrl.equals(retriedUrl)) {
                    retriedUrl = failingUrl;
                    view.loadUrl(failingUrl);
                }
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null leaves every request to normal network loading.
                return null;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e("webview ", "onReceivedSslError url " + error);
                // cancel() stops the load on any certificate error; the page never proceeds.
                handler.cancel();
            }
        });

        String url = null;
        // After recreation the saved URL takes priority over the intent's URL. The return also
        // skips setting the title.
        if (savedInstanceState != null) {

            currentUrl = savedInstanceState.getString("currentUrl");
            Log.d("web ", "savedInstanceState " + currentUrl);
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
                return;
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(URL);
            // The title is set only when the extra is non-empty; otherwise the layout's own text
            // stays.
            if (!TextUtils.isEmpty(intent.getStringExtra(TITLE))) {
                ((TextView) findViewById(R.id.es_title)).setText(intent.getStringExtra(TITLE));
                Log.d("", "đấsads" + intent.getStringExtra(TITLE));
            }
            Log.d("web ", "url " + url);
            // With no URL extra, url is null here.
            webView.loadUrl(url);
        }
    }

    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<>();

        String[] parts = query.split("\\?");
        if (parts.length > 1) {
            String[] items = parts[1].split("&");


            for (String item : items) {
                String[] pair = item.split("=");
                map.put(pair[0], pair.length > 1 ? pair[1] : "");

            }
        }
        return map;
    }

    /**
     * A standalone check of getQueryMap that prints the id parsed from a sample store link.
     */
    public static void main(String[] args) {

        String url = "market://details?id=com.mservice.momotransfer";

        Map<String, String> params = getQueryMap(url);
        String appId = params.get("id");
        System.out.printf("do " + appId);

    }


    private boolean isPackageInstalled(final String packageName, final PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // maps to false.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean tryOpenActivity(final Intent intent) {
        try {
            // Catching Throwable turns any launch failure, such as no matching activity, into
            // false.
            getActivity().startActivity(intent);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The margins are changed in place on the container's existing layout params. Top and
        // bottom share one dimension, and left and right share another, chosen per orientation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.topMargin = (int) getResources().getDimension(R.dimen.es_web_content_landscape_margin_top);
            params.bottomMargin = (int) getResources().getDimension(R.dimen.es_web_content_landscape_margin_top);
            params.leftMargin = (int) getResources().getDimension(R.dimen.es_web_content_landscape_margin_left);
            params.rightMargin = (int) getResources().getDimension(R.dimen.es_web_content_landscape_margin_left);
        } else {
            params.topMargin = (int) getResources().getDimension(R.dimen.es_web_content_portrait_margin_top);
            params.bottomMargin = (int) getResources().getDimension(R.dimen.es_web_content_portrait_margin_top);
            params.leftMargin = (int) getResources().getDimension(R.dimen.es_web_content_potrait_margin_left);
            params.rightMargin = (int) getResources().getDimension(R.dimen.es_web_content_potrait_margin_left);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where it is loaded in place of the intent's URL.
        outState.putString("currentUrl", currentUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the chrome client.
        client.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void paymentResult(final String orderId, final int amount) {
        Intent intent = new Intent();
        intent.putExtra(ITEM_ID, orderId);
        intent.putExtra(PRICE, amount);
        setResult(PelsaBexSDK.RESULT_WEB_PURCHASE, intent);
        finish();
    }

    /**
     * Lets code in the anonymous WebViewClient call getActivity() to get this activity as a
     * Context.
     */
    private Context getActivity() {
        return this;
    }
}
