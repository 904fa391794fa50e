/*
 * Wraps a ProgressDialog and reports its lifecycle to a listener as integer events. onCreateDialog
 * builds the dialog from the stored title and message, and the overridden setters also push new
 * text into the dialog once it exists, so text can change while it is showing. One cancel may
 * produce two events: the Cancel button reports a cancel and the dialog then closes, which reports
 * a dismiss.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressWarnings("SameReturnValue")
public class ProgressDialogFragment extends MessageDialogBase {
    private ProgressDialogListener listener;
    /**
     * Null until onCreateDialog runs. Before then the setters only store their values, and those
     * are applied when the dialog is built.
     */
    ProgressDialog progressDialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getTitle());
        progressDialog.setMessage(getMessage());
        // The dialog can be cancelled with Back, which reaches onCancel, but touching outside it
        // does nothing.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);


        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // A button click dismisses the dialog rather than cancelling it, so the cancel
                    // event is sent here by hand. onDismiss then reports the dismissal.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onProgressChanged(ProgressDialogFragment.this, 2);
                        }
                    }
                }
        );


        // Fires each time the window is shown, so the listener learns when the dialog is actually
        // on screen, not merely when it was requested.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) {
                    listener.onProgressChanged(ProgressDialogFragment.this, 0);
                }
            }
        });


        return progressDialog;
    }

    // The fragment sets itself as the dialog's dismiss and cancel listener, so both events come here.
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onProgressChanged(ProgressDialogFragment.this, 1);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel event is sent after super handles the cancel. The dismissal that follows
        // arrives separately through onDismiss.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onProgressChanged(ProgressDialogFragment.this, 2);
        }
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        if (progressDialog != null)
            progressDialog.setMessage(message);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (progressDialog != null)
            progressDialog.setTitle(title);
    }

    public void setListener(ProgressDialogListener listener) {
        this.listener = listener;
    }


    public interface ProgressDialogListener {
        // event: 0 shown, 1 dismissed, 2 cancelled
        void onProgressChanged(ProgressDialogFragment dialog, int event);
    }

}
