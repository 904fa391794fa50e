/*
 * Package-private singleton whose getCurrent builds a new Version from three fixed numbers on
 * every call.
 */
package app.util2;

final class VersionInfo {

    public static final VersionInfo instance = new VersionInfo();

    private VersionInfo() {
    }

    public static final Version getCurrent() {
        return new Version(1, 8, 22);
    }
}
