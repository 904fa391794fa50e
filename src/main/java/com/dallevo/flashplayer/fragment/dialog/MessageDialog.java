package com.dallevo.flashplayer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * メッセージダイアログ
 */
public class MessageDialog extends CommonDialogFragment implements
        DialogInterface.OnClickListener {

    private MessageDialogListener mMessageDialogListener;

    public MessageDialog() {
        // Empty constructor required for DialogFragment
    }

    /** 完了時のリスナーをセット */
    public void setMessageDialogListener(MessageDialogListener l) {
        this.mMessageDialogListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mMessageDialogListener != null) {
            mMessageDialogListener.onFinishMessageDialog(this);
        }
    }

    public interface MessageDialogListener {
        void onFinishMessageDialog(MessageDialog messageDialog);
    }
}
