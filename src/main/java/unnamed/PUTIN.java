/*
 * Declares an empty abstract class; it has no members at all.
 */
package unnamed;

public abstract class PUTIN {
}
