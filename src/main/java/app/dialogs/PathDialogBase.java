package app.dialogs;

import fragments.HostFragmentBase;

public abstract class PathDialogBase extends HostFragmentBase {


    private String path;


    @SuppressWarnings("unused")
    private int mode;

    public String getPath() {
        return path;
    }

    @SuppressWarnings("unused")
    public int getMode() {
        return mode;
    }


    @SuppressWarnings("unused")
    public void setPath(String path) {
        this.path = path;
    }


    @SuppressWarnings("unused")
    public void setMode(int mode) {
        this.mode = mode;
    }


}
