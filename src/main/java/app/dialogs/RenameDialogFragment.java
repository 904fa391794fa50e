/*
 * Shows an editable text field, pre-filled from setText, with OK and Cancel buttons. OK and the
 * keyboard's Done action both go through submit, which passes the typed text to the listener and
 * closes the dialog. Cancel closes it without calling the listener. setText must be called before
 * the view is created, because the field is filled only once in onCreateView.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevo.flashplayer.R;

public class RenameDialogFragment extends MessageDialogBase implements TextView.OnEditorActionListener {
    private RenameListener listener;
    private EditText editor;
    private String text;

    /**
     * The text is passed exactly as typed: it is not trimmed or checked and may be empty. The
     * listener runs before dismiss, so it can still use the dialog.
     */
    private void submit() {
        if (listener != null) {
            listener.onTextEntered(this, editor.getText().toString());
        }
        dismiss();
    }


    @SuppressWarnings("SameReturnValue")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edittext, container);
        editor = (EditText) view.findViewById(R.id.text);
        editor.setText(text);
        // A custom view is used instead of onCreateDialog, so the title and outside-touch
        // behaviour are set on the dialog created by the fragment.
        getDialog().setTitle(getTitle());
        getDialog().setCanceledOnTouchOutside(false);
        editor.requestFocus();
        // With the field focused first, this asks for the soft keyboard to open as soon as the
        // dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editor.setOnEditorActionListener(this);
        view.findViewById(R.id.ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submit();
                    }
                }
        );

        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits and is consumed. Other actions return false and keep their
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submit();
            return true;
        }
        return false;
    }


    @SuppressWarnings("unused")
    public void setText(String text) {
        this.text = text;
    }


    public void setListener(RenameListener listener) {
        this.listener = listener;
    }


    public interface RenameListener {
        void onTextEntered(RenameDialogFragment dialog, String text);
    }
}
