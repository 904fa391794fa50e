/*
 * Typed parameter binding for a compiled program. SimpleSqlQuery binds to it starting at index 1,
 * and the program is Closeable.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqlProgram extends Closeable {
    void bindNull(int index);

    void bindString(int index, String value);

    @SuppressWarnings("unused")
    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);
}
