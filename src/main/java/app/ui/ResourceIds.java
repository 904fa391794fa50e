package app.ui;

public abstract class ResourceIds {

    // Android resource id
    public static final int resId;

    static {
        // Assigned in a static block, so the value is fixed once the class loads.
        resId = 2131296589;
    }
}
