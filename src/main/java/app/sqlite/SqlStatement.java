/*
 * A bindable program that can also run as a long query or an update/delete returning an int.
 */
package app.sqlite;

public interface SqlStatement extends SqlProgram {
    long simpleQueryForLong();

    int executeUpdateDelete();
}
