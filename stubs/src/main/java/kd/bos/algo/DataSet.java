// Stand-in for the host platform's query data set (rows read at once), written for this build.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final String[] fieldNames;
    private final List<Row> rows;
    private int pos;

    public DataSet(String[] fieldNames, List<Row> rows) {
        this.fieldNames = fieldNames;
        this.rows = rows;
    }

    /** The column labels, in lower case. */
    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return rows.get(pos++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        pos = rows.size();
    }
}
