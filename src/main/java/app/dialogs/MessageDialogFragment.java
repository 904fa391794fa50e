/*
 * Shows a single-button alert with the inherited title and message. When OK is pressed it notifies
 * the registered listener, or logs an error if no listener was set. The AlertDialog closes itself
 * after the click, so this class never calls dismiss.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import log.Logger;

@SuppressWarnings("SameReturnValue")
public class MessageDialogFragment extends MessageDialogBase {
    private MessageDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // DirectorySelectDialogFragment registers itself here and ignores the
                        // callback. Any caller that skips setListener only produces the log line.
                        if (MessageDialogFragment.this.listener != null)
                            MessageDialogFragment.this.listener.onDialogClosed(MessageDialogFragment.this);
                        else
                            Logger.error("mRenameDialogListener is null");
                    }
                }).create();
    }


    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }


    public interface MessageDialogListener {
        void onDialogClosed(MessageDialogFragment dialog);
    }

}
