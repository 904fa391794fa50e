/*
 * Adds a title and an integer type to the list dialog base. DirectorySelectDialogFragment reads
 * the title when it configures its dialog window, and it is null until setTitle is called.
 */
package app.dialogs;

import com.fennenia.fragment.MeenuuListDialogFragment;

public abstract class PathDialogBase extends MeenuuListDialogFragment {


    private String title;


    @SuppressWarnings("unused")
    private int type;

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public int getType() {
        return type;
    }


    @SuppressWarnings("unused")
    public void setTitle(String title) {
        this.title = title;
    }


    @SuppressWarnings("unused")
    public void setType(int type) {
        this.type = type;
    }


}
