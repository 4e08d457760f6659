/*
 * A compound view holding a get-code button and a countdown label button. Clicks on the get-code
 * button go to the listener set on this view, and requestGetVerifyCode asks the server to email a
 * verification code. enableRequest gates performClick on this view and new requests: it is cleared
 * while a request is in flight and while the countdown runs. It is set again on failure, when the
 * countdown ends, and on attach and detach. A Timer ticks once a second on its own thread, and
 * each tick is posted to the UI thread to update the label.
 */
package vn.pelsabex.sdk.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.login.ESMainActivity;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.Utils;

public class VerifyEmailButton extends ConstraintLayout {

    /**
     * Worked example: startTimer sets 10, and each one-second tick decrements before showing, so
     * the label reads 9 down to 1. At the tenth tick it reaches 0, the label hides and requests
     * open again.
     */
    private static final int DEFAULT_VERIFY_EMAIL_COUNTER = 10;

    private int counter;


    private boolean enableRequest = true;

    @Override
    public boolean performClick() {
        DebugLog.d(enableRequest);

        // While disabled, the click is dropped without calling any listener and reported as not
        // handled.
        if (!enableRequest) {
            return false;
        }
        return super.performClick();
    }

    private String verifyType;

    private UIImageButtonView getEmailCodeBtn;
    private UIImageButtonView getEmailCodeTimeBtn;

    public VerifyEmailButton(Context context) {
        super(context);
    }

    public VerifyEmailButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerifyEmailButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the timer so no later tick posts to a detached view.
        stopTimer();
        // A request still pending answers a view that is gone: it is dropped with the view.
        if (request != null) request.unsubscribe();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Children are looked up on every attach, so the layout must already contain getEmailCode
        // and getEmailCodeTime by then.
        init();
    }

    private void init() {
        getEmailCodeBtn = findViewById(R.id.getEmailCode);
        getEmailCodeTimeBtn = findViewById(R.id.getEmailCodeTime);

        getEmailCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d("click getEmailCodeBtn");
                // Goes to the listener given to setOnClickListener, with this view as the source.
                // That listener must be set before the first click.
                btnClickListener.onClick(VerifyEmailButton.this);

            }
        });
        getEmailCodeTimeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d("click getEmailCodeTimeBtn");
            }
        });

        // Cancels any timer left from an earlier attach and hides the label. A cancelled Timer
        // cannot schedule again, so a fresh one is made here and again in startTimer.
        stopTimer();
        timer = new Timer();

        enableRequest = true;

    }

    private View.OnClickListener btnClickListener;

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        // Kept so the inner get-code button can forward its clicks to the same listener.
        btnClickListener = l;
    }

    private VerifyEmailButtonTimerTask task;
    private Timer timer;
    private Subscription request;

    private void startTimer() {
        stopTimer();
        // Runs on the old counter before the reset below; after a finished countdown it goes from
        // 0 to -1 and simply stops again.
        onUpdateTime();
        enableRequest = false;
        counter = DEFAULT_VERIFY_EMAIL_COUNTER;

        task = new VerifyEmailButtonTimerTask(this);
        timer = new Timer();
        // First tick after one second, then one every second.
        timer.schedule(task, 1000, 1000);
    }

    private void showLoading(boolean show) {
        // Only an ESMainActivity host can show loading; with any other context the cast throws,
        // and the exception is ignored.
        try {
            ((ESMainActivity) getContext()).showLoading(show);
        } catch (Exception ignore) {
        }
    }

    public void requestGetVerifyCode(String email, String verifyType) {

        // Ignored while a request is in flight or the countdown runs.
        if (!enableRequest) {
            return;
        }

        showLoading(true);
        enableRequest = false;
        // Sends the stored access token as a bearer token and the device language. The call runs
        // on the computation scheduler and answers on the host's main looper, so the context must
        // be an Activity.
        request = RestAPI.getRestAPI2().verifyEmail("application/json", "Bearer " + Utils.getAccess_token(), email, verifyType, Locale.getDefault().getLanguage())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.from(((Activity) getContext()).getMainLooper()))
                .subscribe(register -> {
                    showLoading(false);
                    // Only a success code starts the countdown; any other code opens requests
                    // again at once.
                    if (register.getCode() == RESTCode.SUCCESS) {
                        startTimer();
                    } else {
                        enableRequest = true;
                    }
                    Log.e("Verify Mail code:", String.valueOf(register.getCode()));
                    Log.e("Verify Mail message:", String.valueOf(register.getMessage()));
                    // A non-empty server message is shown in a pop-up whatever the result code.
                    if (register.getMessage() != null && register.getMessage().length() > 0) {
                        PelsaBexSDK.getInstance().showPopUp(true, register.getMessage());
                    }
                }, e -> {

                    // A transport error shows the generic failure text and opens requests again.
                    PelsaBexSDK.getInstance().showPopUp(true, getContext().getText(R.string.upgrade_account_fail).toString());

                    Log.e("changeInfo err", "msg:" + e.getMessage());
                    e.printStackTrace();
                    enableRequest = true;


                });
    }

    private void onUpdateTime() {
        counter--;
        if (counter > 0) {
            getEmailCodeTimeBtn.setVisibility(VISIBLE);
            getEmailCodeTimeBtn.setText(counter + "");
        }

        if (counter <= 0) {
            stopTimer();
        }
    }

    /**
     * Also hides the label and opens requests, so the same method serves as countdown end and as
     * reset.
     */
    private void stopTimer() {
        if (timer != null) timer.cancel();
        task = null;
        getEmailCodeTimeBtn.setVisibility(GONE);

        enableRequest = true;
    }


    /**
     * Holds a direct reference to the button, which it keeps until the timer is cancelled.
     */
    public static final class VerifyEmailButtonTimerTask extends TimerTask {
        private VerifyEmailButton button;

        public VerifyEmailButtonTimerTask(VerifyEmailButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            // Timer ticks arrive off the UI thread; update the view on it
            this.button.post(new Runnable() {
                @Override
                public void run() {
                    button.onUpdateTime();
                }
            });
        }
    }

}
