/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends " expr IN (?, ...)" with one parameter a value.
     */
    public SqlBuilder appendIn(String expr, Object[] values) {
        sql.append(' ').append(expr).append(" IN (")
                .append(String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
