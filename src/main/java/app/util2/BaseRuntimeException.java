/*
 * Unchecked exception type with only the default constructor and no message.
 */
package app.util2;

public class BaseRuntimeException extends RuntimeException {
}
