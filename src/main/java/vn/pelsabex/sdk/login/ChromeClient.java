/*
 * Connects a page's file input to an activity result: onShowFileChooser keeps the page's callback
 * and starts the chooser intent, and the hosting activity must forward its onActivityResult here
 * so the chosen URIs reach the page.
 */
package vn.pelsabex.sdk.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The web pages' WebChromeClient: opens the file chooser a page asks for and hands the chosen
 * files back to the page.
 */
public class ChromeClient extends WebChromeClient {
    /**
     * Request code that picks this chooser's result out from the activity's other results.
     */
    private static final int FILE_CHOOSER_REQUEST = 5173;
    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;

    public ChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A still-pending callback is answered with null, as a cancelled choice, before the new
        // one replaces it.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            // No app can handle the chooser intent: the callback is dropped and false tells the
            // WebView the request was not handled.
            filePathCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no request pending, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        // parseResult turns the result code and intent into URIs, or null when the choice was
        // cancelled; clearing the field afterwards readies the next request.
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }
}
