/*
 * Shows a web page inside a dialog that nearly fills the screen. showDialog puts the URL into the
 * fragment arguments, and onCreateDialog reads it back from there. onCreateDialog inflates the
 * layout, sets up the WebView with JavaScript and a cache-first policy, loads the URL, and wraps
 * the view in an AlertDialog with a transparent background whose close button dismisses it.
 * onStart then sizes the window to 99% of the screen's width and height.
 */
package vn.pelsabex.sdk.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import vn.pelsabex.sdk.R;

public class DialogLoadWebView extends DialogFragment{
    WebView wvEvent;
    ImageView btnClose;

    /**
     * The URL travels in the arguments bundle rather than a field, so a fragment the framework
     * recreates still finds it when onCreateDialog calls getArguments.
     */
    public static void showDialog(FragmentManager fragmentManager, String url, int number) {
        DialogLoadWebView dialogLoadWebView = new DialogLoadWebView();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        dialogLoadWebView.setArguments(bundle);
        dialogLoadWebView.show(fragmentManager, "DialogLoadWebView");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_webview, null);
        btnClose = view.findViewById(R.id.btnClose);
        wvEvent = view.findViewById(R.id.wvEvent);
        wvEvent.setWebViewClient(new WebClient());
        WebSettings webviewSettings = wvEvent.getSettings();

        webviewSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        webviewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Returning null from shouldInterceptRequest leaves every resource to the WebView's normal
        // loading; this client only logs each request's headers.
        wvEvent.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("", "request.getRequestHeaders()::" + request.getRequestHeaders());
                return null;
            }
        });

        // Arguments exist only when the fragment came through showDialog; getArguments() on a
        // fragment built another way returns null and this line throws.
        String url = getArguments().getString("url");
        Log.e("Webview url", "url:" + url);
        wvEvent.loadUrl(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        final Dialog dialog = builder.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sizing happens in onStart because the dialog window exists only after onCreateDialog
            // has run. For example, a 1080x2340 screen gives 1080*0.99 = 1069.2, cut to 1069, and
            // 2340*0.99 = 2316.6, cut to 2316.
            int width = (int)(getResources().getDisplayMetrics().widthPixels*0.99);
            int height = (int)(getResources().getDisplayMetrics().heightPixels*0.99);
            dialog.getWindow().setLayout(width, height);
        }
    }


    /**
     * Keeps link navigation inside the dialog's WebView.
     */
    class WebClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url)
        {
            Log.e("Webview url 2", "url:" + url);
            webview.loadUrl(url);
            return true;
        }
    }

}
