/*
 * Shows an OK/Cancel alert with the inherited title and message, and on OK passes the stored file
 * entry back to the registered listener. setEntry and setListener must be called before OK is
 * pressed, because the click handler reads both fields only at that moment.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import filelist.FileEntry;

public class DeleteConfirmDialogFragment extends MessageDialogBase {
    private DeleteConfirmListener listener;
    /**
     * Held only so it can be passed to the listener unchanged; this class never reads or changes
     * it.
     */
    private FileEntry entry;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is optional: with none set, OK closes the dialog and
                        // nothing else happens.
                        if (listener != null) {
                            listener.onConfirm(DeleteConfirmDialogFragment.this, entry);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }


    public void setListener(DeleteConfirmListener listener) {
        this.listener = listener;
    }


    public void setEntry(FileEntry entry) {
        this.entry = entry;
    }


    public interface DeleteConfirmListener {
        void onConfirm(DeleteConfirmDialogFragment dialog, FileEntry entry);
    }
}
