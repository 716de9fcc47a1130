// Stand-in for the host platform's batch entry row values (kd.bos), written for this build.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Field names and, per row, the values in field order. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    public List<String> getFields() {
        return fields;
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public void set(String field, Object value, int rowIndex) {
        int col = fields.indexOf(field);
        if (col < 0) {
            fields.add(field);
            col = fields.size() - 1;
        }
        while (rows.size() <= rowIndex) {
            rows.add(new ArrayList<>());
        }
        List<Object> row = rows.get(rowIndex);
        while (row.size() <= col) {
            row.add(null);
        }
        row.set(col, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int rowIndex) {
        int col = fields.indexOf(field);
        List<Object> row = rows.get(rowIndex);
        return col < 0 || col >= row.size() ? null : row.get(col);
    }
}
