package com.dallevo.flashplayer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 確認ダイアログ: the type and data given by the caller come back with its answer.
 */
public class ConfirmDialog extends CommonDialogFragment implements
        DialogInterface.OnClickListener {

    private int mType;
    private Object mData;

    private ConfirmDialogListener mConfirmDialogListener;

    public ConfirmDialog() {
        // Empty constructor required for DialogFragment
    }

    /** 確認・キャンセル時のリスナーをセット */
    public void setConfirmDialogListener(ConfirmDialogListener l) {
        this.mConfirmDialogListener = l;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setData(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mConfirmDialogListener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mConfirmDialogListener.onFinishConfirmDialog(this);
            } else {
                mConfirmDialogListener.onCancelConfirmDialog(this);
            }
        }
    }

    public interface ConfirmDialogListener {
        void onFinishConfirmDialog(ConfirmDialog confirmDialog);

        void onCancelConfirmDialog(ConfirmDialog confirmDialog);
    }
}
