package app.dialogs;

import com.fennenia.fragment.MeenuuListDialogFragment;

public abstract class PathDialogBase extends MeenuuListDialogFragment {


    private String path;


    @SuppressWarnings("unused")
    private int mode;

    public String getPath() {
        return path;
    }

    @SuppressWarnings("unused")
    public int getType() {
        return mode;
    }


    @SuppressWarnings("unused")
    public void setTitle(String path) {
        this.path = path;
    }


    @SuppressWarnings("unused")
    public void setType(int mode) {
        this.mode = mode;
    }


}
