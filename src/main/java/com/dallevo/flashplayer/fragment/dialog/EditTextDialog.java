/*
 * Shows a dialog with one text field filled from a default string, with the soft keyboard
 * requested visible and outside touches ignored. Pressing OK or the keyboard's done action both go
 * through one finishing routine, which hands the field's current text to the registered listener,
 * if any, and then dismisses. Cancel only dismisses, so the listener never hears of it. The
 * default text is read once when the view is built, so it and the listener should be set before
 * the dialog is shown.
 */
package com.dallevo.flashplayer.fragment.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevo.flashplayer.R;

/**
 * EditTextダイアログ
 */
public class EditTextDialog extends CommonDialogFragment implements
        TextView.OnEditorActionListener {

    /**
     * Read only in onCreateView, so changing it after the field exists does not alter what is
     * shown.
     */
    private String mDefaultText;
    private EditText mEditText;

    /**
     * Optional; when null, finishing still dismisses but the entered text is dropped.
     */
    private EditTextDialogListener mEditTextDialogListener;

    public EditTextDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * 初期表示する文字列をセット
     */
    public void setDefaultText(String defaultText) {
        mDefaultText = defaultText;
    }

    /**
     * 初期表示する文字列を取得
     */
    public String getDefaultText() {
        return mDefaultText;
    }

    /** 変更（完了）時のリスナーをセット */
    public void setEditTextDialogListener(EditTextDialogListener l) {
        this.mEditTextDialogListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edittext, container);
        mEditText = (EditText) view.findViewById(R.id.text);
        mEditText.setText(mDefaultText);
        // ダイアログのタイトルを設定
        getDialog().setTitle(getTitle());

        // 外側タッチでのキャンセルを無効
        getDialog().setCanceledOnTouchOutside(false);

        // EditText を選択状態にしてフォーカスを合わせる
        mEditText.requestFocus();

        // window の softInputMode を設定して、ソフトキーボードを最初から表示する
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // IME_ACTION_DONE をリッスンし、完了する（dismiss する）
        mEditText.setOnEditorActionListener(this);

        // OKボタン
        Button okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFinishEditText();
            }
        });
        // CANCELボタン
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes without calling the listener.
                dismiss();
            }
        });
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is consumed. Other actions such as next or go return false and are
        // left to the editor's default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // 完了アクションを実行する
            onFinishEditText();
            return true;
        }
        return false;
    }

    /**
     * Shared by the OK button and the done action so both report text the same way; the listener
     * is called before dismiss().
     */
    private void onFinishEditText() {
        if (mEditTextDialogListener != null) {
            // The text is read at this moment, so it is whatever the field holds, which may be
            // empty.
            mEditTextDialogListener.onFinishEditTextDialog(this, mEditText
                    .getText().toString());
        }
        dismiss();
    }

    /**
     * Receives the reporting dialog along with the string, so one listener can tell several
     * dialogs apart.
     */
    public interface EditTextDialogListener {
        void onFinishEditTextDialog(EditTextDialog editTextDialog, String text);
    }
}
