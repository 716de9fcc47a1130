// Stand-in for the host platform's SQL builder (SQL text plus its parameters), written for this build.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends " field in (?,?,...)" binding the values; with no values the condition is false. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" in (");
        if (values == null || values.isEmpty()) {
            sql.append("null");
        } else {
            String sep = "";
            for (Object v : values) {
                sql.append(sep).append('?');
                sep = ",";
                params.add(v);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? null : Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
