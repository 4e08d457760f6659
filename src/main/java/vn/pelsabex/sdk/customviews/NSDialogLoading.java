/*
 * Shows a non-cancelable loading spinner as a dialog fragment, with an optional message line. The
 * message must be set with setMessage before the dialog is built, because onCreateDialog reads it
 * only then. The background and spinner are themed from the night-mode bits of the current
 * configuration, once when the dialog is built and again on every resume. showView adds the dialog
 * under a tag only if nothing is added under that tag, and hideView runs pending transactions
 * before dismissing, so a show followed at once by a hide still pairs up.
 */
package vn.pelsabex.sdk.customviews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.util.DebugLog;

public class NSDialogLoading extends DialogFragment {

    /**
     * Must not be null: onCreateDialog calls isEmpty on it. Empty means the message line is
     * hidden.
     */
    String msg = "";
    private ProgressBar rotateloading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment applies this to its dialog, overriding the true flags set on the
        // AlertDialog in onCreateDialog, so a back press cannot dismiss the loading dialog.
        setCancelable(false);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_loading, null);
        rotateloading = dialogView.findViewById(R.id.rotateloading);
        TextView message = dialogView.findViewById(R.id.tvMessage);
        // The message line is shown only for a non-empty message; otherwise it takes no space.
        if (!msg.isEmpty()) {
            message.setText(msg);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }

        // Masking leaves only the night bits of uiMode, so the switch sees YES, NO or UNDEFINED.
        int nightModeFlags =
                getActivity().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        DebugLog.d("nightModeFlags " + nightModeFlags);

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                // getDrawable with a theme argument exists from API 21; older versions fall back
                // to the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_white_border, null));
                } else {
                    dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_white_border));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_dark_circle, null));
                } else {
                    rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_dark_circle));
                }
                break;

            // Anything but an explicit night mode gets the black-border background and the normal
            // spinner.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_black_border, null));
                } else {
                    dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_black_border));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_circle, null));
                } else {
                    rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_circle));
                }
                break;

        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A transparent window background keeps the window's default backdrop from showing around
        // loading_bg.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        int nightModeFlags =
                getActivity().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        DebugLog.d("nightModeFlags " + nightModeFlags);

        // The dialog is built in onCreateDialog, so its views are in the dialog, not in getView().
        View dialogView = getDialog() == null ? null : getDialog().getWindow().getDecorView();

        // Nothing to theme when the fragment has no dialog, so the method stops here.
        if (dialogView == null) return;

        // Same choice as in onCreateDialog, repeated on every resume using the one-argument
        // getDrawable.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_white_border));
                rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_dark_circle));

                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                dialogView.findViewById(R.id.loading_bg).setBackground(getActivity().getResources().getDrawable(R.drawable.shape_black_border));
                rotateloading.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.progress_circle));

                break;
        }
    }


    public void showView(FragmentManager fm, String tag) {

        // Fragment manager errors, such as showing after state was saved, are printed and
        // swallowed, so a failed show passes silently.
        try {

            // Looked up before pending transactions run, so a show still queued under this tag is
            // not found here. The isAdded check below catches that case for this instance.
            Fragment exists = fm.findFragmentByTag(tag);
            fm.executePendingTransactions();
            if (exists != null && exists.isAdded()) {
                return;
            }

            // Shows only when the tag is free and this instance is neither added nor visible.
            // Another fragment under the tag, even one not yet added, also stops the show.
            if (exists == null && !this.isAdded() && !isVisible()) {
                show(fm, tag);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A show still waiting in fm is carried out first, so that an answer that comes at once still
     * hides the dialog.
     */
    public void hideView(FragmentManager fm) {
        fm.executePendingTransactions();
        if (isAdded()) dismiss();
    }

    public void setMessage(String message) {
        this.msg = message;
    }

}
