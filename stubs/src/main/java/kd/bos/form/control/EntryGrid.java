// Stand-in for the host platform's entry grid (kd.bos), written for this build: keeps selection, focus and column settings.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        entryState.focusRow = focusRow;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }
    }
}
