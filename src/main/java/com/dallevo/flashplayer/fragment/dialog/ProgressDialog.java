/*
 * Wraps a platform progress dialog in a dialog fragment and reports its life cycle to one optional
 * listener as integer action codes. Title and message set on the fragment are stored by the parent
 * class; once the platform dialog exists they are also pushed to it, and onCreateDialog copies the
 * stored values in. Showing reports ACTION_SHOW, while the Cancel button and the back key report
 * ACTION_CANCEL. Every close reports ACTION_DISMISS, so a listener may see cancel followed by
 * dismiss for a single close.
 */
package com.dallevo.flashplayer.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * プログレスダイアログ
 */
public class ProgressDialog extends CommonDialogFragment {

    /**
     * Optional; every report is skipped while it is null.
     */
    private ProgressDialogListener mProgressDialogListener;

    /**
     * Codes passed to the listener: 0 once shown, 1 on any dismissal, 2 on cancel.
     */
    public static final int ACTION_SHOW = 0;
    public static final int ACTION_DISMISS = 1;
    public static final int ACTION_CANCEL = 2;

    /**
     * Null until onCreateDialog runs, which is why setTitle and setMessage check it before
     * forwarding.
     */
    android.app.ProgressDialog progressDialog;

    public ProgressDialog() {
        // Empty constructor required for DialogFragment
    }

    /** 変更（完了）時のリスナーをセット */
    public void setProgressDialogListener(ProgressDialogListener l) {
        this.mProgressDialogListener = l;
    }

    @Override
    public void setTitle(String title) {
        // The value is stored in the parent first so a later onCreateDialog still picks it up. For
        // example, setTitle before show only stores the title; after show it also changes the
        // visible one.
        super.setTitle(title);
        if (progressDialog != null) {
            progressDialog.setTitle(title);
        }
    }

    @Override
    public void setMessage(String message) {
        // Same two-step update as setTitle, for the message text.
        super.setMessage(message);
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new android.app.ProgressDialog(getActivity());
        progressDialog.setTitle(getTitle());
        progressDialog.setMessage(getMessage());
        // Back key cancels the dialog, which reaches onCancel below. Touches outside
        // are ignored.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // キャンセルボタン
        progressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button does not call cancel(), so onCancel is not reached from
                        // here. The listener is told ACTION_CANCEL directly, and the button's
                        // closing of the dialog then brings ACTION_DISMISS through onDismiss.
                        if (mProgressDialogListener != null) {
                            mProgressDialogListener.onFinishProgressDialog(
                                    ProgressDialog.this, ACTION_CANCEL);
                        }
                    }
                });
        progressDialog
                .setOnShowListener(new android.content.DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Reported when the dialog window is shown, which is after onCreateDialog
                        // has returned it.
                        if (mProgressDialogListener != null) {
                            mProgressDialogListener.onFinishProgressDialog(
                                    ProgressDialog.this, ACTION_SHOW);
                        }
                    }
                });
        return progressDialog;
    }

    /**
     * The fragment sets itself as the dialog's dismiss and cancel listener, so both events come
     * here. Fires on every dismissal, including after a cancel, so ACTION_DISMISS can arrive after
     * ACTION_CANCEL.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parent's dismiss handling runs before the listener is told.
        super.onDismiss(dialog);
        if (mProgressDialogListener != null) {
            mProgressDialogListener.onFinishProgressDialog(
                    ProgressDialog.this, ACTION_DISMISS);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on the back key; the listener gets ACTION_CANCEL here and then ACTION_DISMISS
        // from onDismiss.
        super.onCancel(dialog);
        if (mProgressDialogListener != null) {
            mProgressDialogListener.onFinishProgressDialog(
                    ProgressDialog.this, ACTION_CANCEL);
        }
    }

    public interface ProgressDialogListener {
        void onFinishProgressDialog(ProgressDialog progressDialog, int action);
    }
}
