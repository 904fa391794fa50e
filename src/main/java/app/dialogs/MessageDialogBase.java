/*
 * Stores a title and message that subclasses read when they build their dialog, so both setters
 * must be called before the dialog is created. The values live only in fields and are never placed
 * in the fragment's arguments.
 */
package app.dialogs;

import androidx.fragment.app.DialogFragment;

public abstract class MessageDialogBase extends DialogFragment {
    @SuppressWarnings("unused")
    private int dialogStyle = -1;


    @SuppressWarnings("unused")
    private String title;


    @SuppressWarnings("unused")
    private String message;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }


    @SuppressWarnings("unused")
    public void setMessage(String message) {
        this.message = message;
    }


    @SuppressWarnings("unused")
    public void setTitle(String title) {
        this.title = title;
    }


}
