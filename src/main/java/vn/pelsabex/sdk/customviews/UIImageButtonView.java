/*
 * A plain AppCompat button with the usual three constructors; each instance creates a
 * UIButtonHelper given itself, in a field initialiser that runs once the superclass constructor
 * returns.
 */
package vn.pelsabex.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class UIImageButtonView extends AppCompatButton {

    private UIButtonHelper helper = new UIButtonHelper(this);

    public UIImageButtonView(Context context) {
        super(context);
    }

    public UIImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
