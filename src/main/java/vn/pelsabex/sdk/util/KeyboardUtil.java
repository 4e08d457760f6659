/*
 * Hides the soft keyboard for the window that holds the given view; a null context or view makes
 * it a no-op.
 */
package vn.pelsabex.sdk.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void hideKeyboardFrom(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the view's window token is used here.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
