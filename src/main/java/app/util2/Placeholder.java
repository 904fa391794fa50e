/*
 * Holds one shared instance; the private constructor prevents creating any other.
 */
package app.util2;

public final class Placeholder {

    public static final Placeholder instance = new Placeholder();

    private Placeholder() {
    }
}
