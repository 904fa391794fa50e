/*
 * Shows a titled list of strings and reports a tap on any row to an optional listener, with the
 * row's index. The fragment itself is the click listener for the list. Items and title are read
 * when the dialog is built, so they must be set before it is shown.
 */
package com.dallevo.flashplayer.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 単一選択ダイアログ
 */
public class SelectDialog extends CommonDialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * Passed straight to the builder; its order decides the index reported as which.
     */
    private String[] mItems;

    private SingleSelectDialogListener mSingleSelectDialogListener;

    public SelectDialog() {
        // Empty constructor required for DialogFragment
    }

    /** 変更（完了）時のリスナーをセット */
    public void setSingleSelectDialogListener(SingleSelectDialogListener l) {
        this.mSingleSelectDialogListener = l;
    }

    public void setItems(String[] items) {
        this.mItems = items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(mItems, this);
        AlertDialog dialog = builder.create();
        // ダイアログのタイトルを設定
        dialog.setTitle(getTitle());
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mSingleSelectDialogListener != null) {
            // which is the zero-based index into mItems, so tapping the second item reports 1.
            mSingleSelectDialogListener.onSelectSingleItem(this, dialog, which);
        }
    }

    public interface SingleSelectDialogListener {
        void onSelectSingleItem(SelectDialog selectDialog,
                DialogInterface dialog, int which);
    }
}
