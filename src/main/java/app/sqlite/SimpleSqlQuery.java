/*
 * Pairs SQL text with positional arguments and, when bind is called, writes each argument into a
 * program through the typed bind call that matches its Java type. bindAll is public and static so
 * that other code can bind an argument array without creating a query object.
 */
package app.sqlite;

public final class SimpleSqlQuery implements SqlQuery {
    private final String mQuery;
    /**
     * Kept by reference. If the caller changes the array after construction, those changes show up
     * at bind time, and a null array binds nothing.
     */
    private final Object[] mBindArgs;

    @SuppressWarnings("unused")
    public SimpleSqlQuery(String query) {
        this(query, null);
    }


    public SimpleSqlQuery(String query, Object[] bindArgs) {
        this.mQuery = query;
        this.mBindArgs = bindArgs;
    }

    /**
     * Floats are widened to double and Integer, Short and Byte are widened to long. Booleans
     * become 1 or 0, so true at index 2 becomes bindLong(2, 1). Any other type, such as a
     * Character, throws IllegalArgumentException.
     */
    private static void bindArgument(SqlProgram program, int index, Object arg) {
        if (arg == null) {
            program.bindNull(index);
        } else if (arg instanceof byte[]) {
            program.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            program.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            program.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            program.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            program.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            program.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            program.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            program.bindString(index, (String) arg);
        } else {
            if (!(arg instanceof Boolean)) {
                throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
            }

            boolean boolValue = (Boolean) arg;
            long longValue = 1L;
            if (!boolValue) {
                longValue = 0L;
            }

            program.bindLong(index, longValue);
        }

    }

    /**
     * Binds the arguments in array order. For {"a", 5} this calls bindString(1, "a") and then
     * bindLong(2, 5).
     */
    public static void bindAll(SqlProgram program, Object[] bindArgs) {
        if (bindArgs != null) {
            int length = bindArgs.length;
            int i = 0;

            while (i < length) {
                Object arg = bindArgs[i];
                ++i;
                // bind indexes start at 1
                bindArgument(program, i, arg);
            }
        }
    }

    @Override
    public void bind(SqlProgram program) {
        bindAll(program, this.mBindArgs);
    }

    @Override
    public String getSql() {
        return this.mQuery;
    }
}
