/*
 * Final unchecked exception with only the default constructor and no message.
 */
package app.util2;

public final class UnexpectedStateException extends RuntimeException {
}
