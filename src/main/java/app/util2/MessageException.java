/*
 * Final unchecked exception whose only constructor passes its message to RuntimeException.
 */
package app.util2;

public final class MessageException extends RuntimeException {

    public MessageException(final String message) {
        super(message);
    }
}
