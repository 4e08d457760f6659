/*
 * Popup dialog showing a title, a message, up to two buttons and the app version. Setters store
 * their values in fields and apply them to the views only once these are inflated; onCreateDialog
 * then applies the stored values again, so setters work both before and after the dialog exists.
 * OK runs okListener and then dismisses; Cancel runs closePopUpListener and then dismisses.
 * Dismiss and cancel both forward to the single OnDismissListener.
 */
package vn.pelsabex.sdk.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;

/**
 * Popup dialog showing a message with optional actions
 */

public class MessagePopUp extends DialogFragment {
    private String message;
    private String title;
    private String cancelBtn;
    private String okBtn;
    private boolean showCancel;

    public MessagePopUp() {
        // A retained instance keeps the stored text and listeners when the activity is recreated.
        this.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(PelsaBexLocaleHelper.setLocale(context, PelsaBexSDK.lang));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment flag is what DialogFragment applies to its dialog. The builder's
        // setCancelable(true) does not decide whether back or an outside tap closes the popup.
        setCancelable(false);
        return view;
    }

    public interface OnClosePopUp{
        void onClose(MessagePopUp popUp);
    }

    private OnClosePopUp closePopUpListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent because AlertDialog hosts it through setView.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.es_mesage_popup, null);
        tvMessage = view.findViewById(R.id.message);
        tvTitle = view.findViewById(R.id.es_title);
        tvCancel = view.findViewById(R.id.cancelTxt);
        tvOK = view.findViewById(R.id.okTxt);
        cancelView = view.findViewById(R.id.btnCancel);
        okView = view.findViewById(R.id.btnOK);
        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dismiss callback sees any state it
                // sets. Example: MainFragment's Continue sets accepted before its dismiss listener
                // reads it.
                if (okListener != null) okListener.onClick(v);
                dismiss();
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closePopUpListener!=null)closePopUpListener.onClose(MessagePopUp.this);
                dismiss();
            }
        });
        // setMessageAndAction runs after setShowCancel and decides cancel visibility from the
        // cancelBtn text. For example, showCancel true with a null cancelBtn ends with the cancel
        // button hidden.
        setShowCancel(showCancel);
        setMessageAndAction(title, message, cancelBtn, okBtn, okListener);

        // Shown only if the package lookup fails.
        String versionName = "1.0.0";
        try {
            PackageInfo pInfo = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.version) + " " + versionName);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .create();
        // A transparent window background lets the layout's own background shape show without the
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return dialog;
    }

    public OnClosePopUp getClosePopUpListener() {
        return closePopUpListener;
    }

    public void setClosePopUpListener(OnClosePopUp closePopUpListener) {
        this.closePopUpListener = closePopUpListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissCallback != null) onDismissCallback.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onDismissCallback != null) onDismissCallback.onDismiss(dialog);
    }

    private TextView tvMessage;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvOK;
    private View cancelView;
    private View okView;

    private View.OnClickListener okListener;


    /**
     * Takes the title from a context localized to PelsaBexSDK.lang, passes no cancel text so the
     * cancel button is hidden, and uses the ok string as the OK label.
     */
    public MessagePopUp setMessageAndAction(Context context, String message, View.OnClickListener okListener) {
        Context localizedContext = PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang);
        return setMessageAndAction(localizedContext.getString(R.string.notify_title), message, null, context.getString(R.string.ok), okListener);
    }

    public MessagePopUp setMessageAndAction(String title, String message, String cancelBtn, String okBtn, View.OnClickListener okListener) {
        this.message = message;
        this.title = title;
        this.cancelBtn = cancelBtn;
        this.okBtn = okBtn;
        this.okListener = okListener;
        // A null or empty message or title leaves the view's current text as it is instead of
        // clearing it.
        if (tvMessage != null && !TextUtils.isEmpty(message)) {
            tvMessage.setText(message);
        }
        if (tvTitle != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        // A null view means the dialog has not been built yet. The values stay in the fields until
        // onCreateDialog applies them.
        if (tvCancel != null) {
            if (!TextUtils.isEmpty(cancelBtn)) {
                cancelView.setVisibility(View.VISIBLE);
                tvCancel.setText(cancelBtn);
            } else {
                cancelView.setVisibility(View.GONE);
            }
        }
        // An empty OK label hides the OK button entirely, leaving only cancel or no button.
        if (tvOK != null) {
            if (!TextUtils.isEmpty(okBtn)) {
                okView.setVisibility(View.VISIBLE);
                tvOK.setText(okBtn);
            } else {
                okView.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public MessagePopUp setShowCancel(boolean showCancel) {
        // Stored so that onCreateDialog can apply it once the views exist.
        this.showCancel = showCancel;
        if (cancelView!=null){
            cancelView.setVisibility(showCancel?View.VISIBLE:View.GONE);
        }
        return this;
    }

    /**
     * One listener serves both onDismiss and onCancel, and setting a new one replaces the previous
     * one.
     */
    private DialogInterface.OnDismissListener onDismissCallback;
    public void setOnDismissListener(DialogInterface.OnDismissListener listener){
        this.onDismissCallback = listener;
    }
}
