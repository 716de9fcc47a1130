// Stand-in for the host platform's query filter (kd.bos), evaluated on in-memory records; written for this build.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A condition "property cp value" with further conditions joined by and/or. AND binds tighter
 * than OR, as in SQL. A path "a.b" follows references; a path through an entry matches when any
 * row does.
 */
public class QFilter implements Serializable {
    /**
     * In this stub a filter is tested against in-memory records by the methods below, not turned
     * into a SQL query as the platform does.
     */
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** Full-text like: the field holds any (or, if not anyValue, every) one of the values. */
    public static QFilter ftlike(boolean anyValue, String[] values, String[] fields) {
        return new QFilter(String.join(",", fields), "ftlike", new Object[] {anyValue, values});
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record meets this filter with its and/or parts. */
    public boolean matches(DynamicObject record) {
        return matchesAll(record, new QFilter[] {this});
    }

    private boolean matches(DynamicObject record, Map<String, DynamicObject> rows) {
        boolean group = test(record, rows);
        boolean any = false;
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("or".equals(nest[0])) {
                any |= group;
                group = f.matches(record, rows);
            } else {
                group = group && f.matches(record, rows);
            }
        }
        return any || group;
    }

    private void paths(List<String> out) {
        out.addAll(Arrays.asList(property.split(",")));
        nests.forEach(n -> ((QFilter) n[1]).paths(out));
    }

    /**
     * Whether the record meets every filter given (null filters are skipped). Conditions on an
     * entry's fields must hold on one and the same entry row, as with a join.
     */
    public static boolean matchesAll(DynamicObject record, QFilter[] filters) {
        return matchesAll(record, filters, null, null);
    }

    /** As {@link #matchesAll(DynamicObject, QFilter[])} with the entry's conditions taken on the given row. */
    public static boolean matchesAll(DynamicObject record, QFilter[] filters, String entry, DynamicObject row) {
        List<QFilter> fs = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                f.paths(paths);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String p : paths) {
            int dot = p.trim().indexOf('.');
            String head = dot > 0 ? p.trim().substring(0, dot).toLowerCase() : null;
            if (head != null && !entries.contains(head) && !record.containsProperty(p.trim())
                    && record.get(head) instanceof DynamicObjectCollection) {
                entries.add(head);
            }
        }
        Map<String, DynamicObject> rows = new HashMap<>();
        if (entry != null) {
            entries.remove(entry.toLowerCase());
            rows.put(entry.toLowerCase(), row);
        }
        return bind(record, fs, entries, 0, rows);
    }

    private static boolean bind(DynamicObject record, List<QFilter> fs, List<String> entries, int i,
            Map<String, DynamicObject> rows) {
        if (i == entries.size()) {
            return fs.stream().allMatch(f -> f.matches(record, rows));
        }
        List<DynamicObject> candidates = new ArrayList<>((DynamicObjectCollection) record.get(entries.get(i)));
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (DynamicObject row : candidates) {
            rows.put(entries.get(i), row);
            if (bind(record, fs, entries, i + 1, rows)) {
                return true;
            }
        }
        rows.remove(entries.get(i));
        return false;
    }

    private boolean test(DynamicObject record, Map<String, DynamicObject> rows) {
        // Full-text search is imitated here by a plain substring test on each field's value, so
        // case and word boundaries count as written and no search index is used.
        if ("ftlike".equals(cp)) {
            Object[] v = value instanceof Object[] ? (Object[]) value : new Object[] {true, new String[] {String.valueOf(value)}};
            boolean anyValue = (Boolean) v[0];
            for (String field : property.split(",")) {
                for (Object fv : resolve(record, field.trim(), rows)) {
                    String s = fv == null ? null : String.valueOf(norm(fv));
                    int hits = 0;
                    for (String word : (String[]) v[1]) {
                        hits += s != null && s.contains(word) ? 1 : 0;
                    }
                    if (anyValue ? hits > 0 : hits == ((String[]) v[1]).length) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (property.matches("\\d+")) {
            return testOne(norm(Integer.valueOf(property)));
        }
        for (Object fv : resolve(record, property, rows)) {
            if (testOne(norm(fv))) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object fv) {
        fv = fv == null && value instanceof Number ? 0L : fv; // an empty reference or number is stored as 0
        switch (cp) {
            case "=":
                return value == null ? fv == null : compare(fv, value) == 0;
            case "!=":
            case "<>":
                return value == null ? fv != null : compare(fv, value) != 0;
            case ">":
                return fv != null && compare(fv, value) > 0;
            case ">=":
                return fv != null && compare(fv, value) >= 0;
            case "<":
                return fv != null && compare(fv, value) < 0;
            case "<=":
                return fv != null && compare(fv, value) <= 0;
            case "in":
                return in(fv);
            case "not in":
                return !in(fv);
            case "like":
                return fv != null && like(fv);
            case "not like":
                return fv == null || !like(fv);
            case "is null":
                return fv == null || "".equals(fv);
            case "is not null":
                return fv != null && !"".equals(fv);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object fv) {
        for (Object v : values(value)) {
            if (fv == null ? v == null : compare(fv, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object fv) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(fv)).matches();
    }

    private static Collection<?> values(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    /** The values found at the path: one, or one per entry row passed through. */
    public static List<Object> resolve(DynamicObject obj, String path) {
        return resolve(obj, path, Collections.emptyMap());
    }

    private static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        if (obj == null) {
            out.add(null);
            return out;
        }
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return out;
        }
        String headName = path.substring(0, dot).toLowerCase();
        Object head = obj.get(headName);
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection && rows.containsKey(headName)) {
            out.addAll(resolve(rows.get(headName), rest));
        } else if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(resolve(row, rest));
            }
            if (out.isEmpty()) {
                out.add(null);
            }
        } else if (head instanceof DynamicObject) {
            out.addAll(resolve((DynamicObject) head, rest));
        } else {
            out.add(head != null && "id".equalsIgnoreCase(rest) ? head : null);
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        return v;
    }

    static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null && !(a instanceof String && b instanceof String)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
                + (value != null && value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}) : value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
