/*
 * One-method interface whose getValue returns an Object of any type.
 */
package app.util2;

public interface ValueHolder {

    Object getValue();
}
