/*
 * Holds one shared instance, made by a private constructor, with a fixed string form.
 */
package app.util2;

public final class UnitValue {

    public static final UnitValue instance = new UnitValue();

    private UnitValue() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
