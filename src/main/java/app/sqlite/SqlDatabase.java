/*
 * Abstracts a database connection with transactions, compiled statements, plain SQL execution and
 * cursor queries. queryWithSignal and queryStatement take a SqlQuery, which supplies both the SQL
 * text and the step that binds its arguments. Being Closeable, a connection can be managed with
 * try-with-resources.
 */
package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqlDatabase extends Closeable {
    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    @SuppressWarnings("unused")
    boolean inTransaction();


    boolean isOpen();

    SqlStatement compileStatement(String query);

    void execSql(String sql);

    void execSqlWithArgs(String sql, Object[] bindArgs);

    Cursor rawQuery(String sql);

    Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal);

    @SuppressWarnings("unused")
    Cursor queryStatement(SqlQuery query);

    @SuppressWarnings("unused")
    List getAttachedDbs();

    String getPath();
}
