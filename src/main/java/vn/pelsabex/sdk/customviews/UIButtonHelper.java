/*
 * Installs, at construction, a touch listener on the given button that only changes its alpha and
 * never consumes the touch.
 */
package vn.pelsabex.sdk.customviews;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Gives an image button its pressed look: dimmed while a finger is on it.
 */
public class UIButtonHelper {
    private static final float PRESSED_ALPHA = 0.6f;

    @SuppressLint("ClickableViewAccessibility")
    public UIButtonHelper(Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The masked action drops the pointer-index bits, so the comparisons below match
                // the action itself.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(PRESSED_ALPHA);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                // Returning false passes the event on, so the button's own click handling still
                // runs.
                return false;
            }
        });
    }
}
