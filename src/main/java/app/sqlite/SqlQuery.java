/*
 * SQL text together with a step that writes its arguments into a program.
 */
package app.sqlite;

public interface SqlQuery {
    String getSql();

    void bind(SqlProgram program);
}
