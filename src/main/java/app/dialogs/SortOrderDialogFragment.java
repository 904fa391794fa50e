/*
 * Shows the stored string array as a tappable list titled with the inherited title, and reports
 * the index tapped to the listener. setItems must be called before the dialog is created. The
 * reported index refers to that array, so for items {"Name", "Date"} tapping "Date" reports 1.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class SortOrderDialogFragment extends MessageDialogBase implements DialogInterface.OnClickListener {
    private SortOrderListener listener;
    private String[] items;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onItemSelected(this, dialog, which);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, this);
        AlertDialog dialog = builder.create();
        // The title is set on the built dialog rather than the builder, which gives the same
        // result for a list dialog.
        dialog.setTitle(getTitle());
        return dialog;
    }

    public void setItems(String[] items) {
        this.items = items;
    }


    public void setListener(SortOrderListener listener) {
        this.listener = listener;
    }


    public interface SortOrderListener {
        void onItemSelected(SortOrderDialogFragment dialog, DialogInterface dialogInterface, int which);
    }

}
