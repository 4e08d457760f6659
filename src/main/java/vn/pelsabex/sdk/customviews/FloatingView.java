package vn.pelsabex.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import vn.pelsabex.sdk.PelsaBexSDK;

/**
 * The button that floats over the game and opens the in-game account screen.
 * PelsaBexSDK.setEnableFloatingView shows or hides it.
 */
public class FloatingView extends TextView {

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PelsaBexSDK.getInstance().startInGameMain();
            }
        });
    }
}
