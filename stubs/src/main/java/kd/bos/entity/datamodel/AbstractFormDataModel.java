// Stand-in for the host platform's form data model (kd.bos), written for this build: works on the bill object it holds.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private boolean initializing;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The bill's type (a bill not made with a MainEntityType gets one of its name and properties). */
    public MainEntityType getDataEntityType() {
        if (dataEntity.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) dataEntity.getDataEntityType();
        }
        MainEntityType type = new MainEntityType(dataEntity.getDataEntityType().getName());
        type.getProperties().addAll(dataEntity.getDataEntityType().getProperties());
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperty(key);
        if (p == null) {
            DynamicObjectCollection entry = existingEntryOf(key);
            p = entry == null ? null : entry.getDynamicObjectType().getProperty(key);
        }
        return p;
    }

    /** A header field, or an entry field of the entry's current row. */
    public Object getValue(String key) {
        DynamicObjectCollection entry = dataEntity.getDataEntityType().getProperty(key) == null ? existingEntryOf(key) : null;
        return entry == null || entry.isEmpty() ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entryOf(key)));
    }

    public Object getValue(String key, int rowIndex) {
        if (rowIndex < 0) {
            return getValue(key);
        }
        DynamicObjectCollection entry = existingEntryOf(key);
        return entry == null || rowIndex >= entry.size() ? null : entry.get(rowIndex).get(key);
    }

    /** A header field, or an entry field of the entry's current row. */
    public void setValue(String key, Object value) {
        // Unlike the platform's model, whose setValue raises the property-changed event for form
        // plugins (held back between beginInit and endInit), this stub raises no event; beginInit
        // and endInit here only decide whether the data-changed flag is set.
        DynamicObjectCollection entry = dataEntity.getDataEntityType().getProperty(key) == null ? existingEntryOf(key) : null;
        if (entry != null && !entry.isEmpty()) {
            setValue(key, value, getEntryCurrentRowIndex(entryOf(key)));
            return;
        }
        dataEntity.set(key, referenced(dataEntity.getDataEntityType().getProperty(key), value));
        dataChanged |= !initializing;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    /** Host's part: the row the user is on. */
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    public void setValue(String key, Object value, int rowIndex) {
        if (rowIndex < 0) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection entry = existingEntryOf(key);
        if (entry == null || rowIndex >= entry.size()) {
            throw new IndexOutOfBoundsException("no entry row " + rowIndex + " for field " + key);
        }
        entry.get(rowIndex).set(key, referenced(entry.getDynamicObjectType().getProperty(key), value));
        dataChanged |= !initializing;
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection entry = getEntryEntity(entryName);
        entry.addNew().set("seq", entry.size());
        dataChanged |= !initializing;
        return entry.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        int[] rows = new int[valueSetter.getCount()];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = createNewEntryRow(entryName);
            DynamicObject row = getEntryEntity(entryName).get(rows[r]);
            for (String field : valueSetter.getFields()) {
                row.set(field, referenced(row.getDynamicObjectType().getProperty(field), valueSetter.getValue(field, r)));
            }
        }
        return rows;
    }

    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection entry = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        dataChanged |= !initializing;
    }

    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        dataChanged |= !initializing;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * For a base-data field given by id, the base data object of that id, as the host loads it; for a multi-select
     * base-data field, each item given by its "fbasedataid_id" gets that base data object under "fbasedataid".
     */
    private static Object referenced(IDataEntityProperty property, Object value) {
        if (property instanceof kd.bos.entity.property.BasedataProp && value != null && !(value instanceof DynamicObject)) {
            String entity = ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
            return kd.bos.orm.InMemoryStore.loadById(entity, value);
        }
        if (property instanceof kd.bos.entity.property.MulBasedataProp && value instanceof DynamicObjectCollection) {
            String entity = ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                if (item.get("fbasedataid") == null && item.get("fbasedataid_id") != null) {
                    item.set("fbasedataid", kd.bos.orm.InMemoryStore.loadById(entity, item.get("fbasedataid_id")));
                }
            }
        }
        return value;
    }

    private DynamicObjectCollection existingEntryOf(String key) {
        String name = entryOf(key);
        Object rows = name == null ? null : dataEntity.get(name);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : null;
    }

    /** The entry whose rows hold the field: the one whose row type knows it, else "entryentity_" + the field's prefix. */
    private String entryOf(String key) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            Object v = dataEntity.get(p.getName());
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(key) != null) {
                return p.getName();
            }
        }
        int underline = key.indexOf('_');
        return underline > 0 ? "entryentity_" + key.substring(0, underline) : null;
    }
}
