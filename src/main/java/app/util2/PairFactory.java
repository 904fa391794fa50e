/*
 * Static helper that wraps two objects in a new Pair, left first.
 */
package app.util2;

public abstract class PairFactory {

    public static Pair pairOf(Object left, Object right) {
        return new Pair(left, right);
    }
}
