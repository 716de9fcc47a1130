// Stand-in for the host platform's data entity (kd.bos), written for this build.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values by property name (case-insensitive). Accepts any property; "a.b" follows the reference
 * held under "a". A collection property is created on first use. The primary key is "id".
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return name != null && values.containsKey(name.toLowerCase());
    }

    /**
     * A name that is neither stored nor reachable through a reference gives null in this stub,
     * whereas the platform's DynamicObject throws for a property its entity type does not define.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && "id".equals(rest) && !(head instanceof DynamicObjectCollection)) {
                return head;
            }
        }
        if (dot < 0 && key.endsWith("_id") && key.length() > 3) {
            // "<reference>_id" is the id of the referenced object, as the host's ORM gives it.
            return get(key.substring(0, key.length() - 3) + ".id");
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * This stub stores any name and registers it on the type; the platform's DynamicObject throws
     * when the property is not defined on its entity type.
     */
    public void set(String name, Object value) {
        String key = name.toLowerCase();
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(key.substring(dot + 1), value);
                return;
            }
        }
        if (value != null && !(value instanceof OrmLocaleValue) && type.getProperty(key) instanceof kd.bos.entity.property.MuliLangTextProp) {
            // A multilingual field holds its stored value; a plain text is the current language's.
            OrmLocaleValue stored = new OrmLocaleValue();
            if (value instanceof Map) {
                stored.putAll((Map<String, String>) value);
            } else {
                stored.setLocaleValue(value.toString());
            }
            value = stored;
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        Object old = values.put(key, value);
        IDataEntityProperty p = type.registerProperty(key, value == null ? null : value.getClass());
        if (!java.util.Objects.equals(old, value) && !sameReference(old, value)) {
            state.changed(p);
        }
    }

    /** A reference set again to the same record (or to the record of the id it held) is no change. */
    private static boolean sameReference(Object old, Object value) {
        if (!(value instanceof DynamicObject) || ((DynamicObject) value).getPkValue() == null || old == null) {
            return false;
        }
        Object oldPk = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old;
        return String.valueOf(oldPk).equals(String.valueOf(((DynamicObject) value).getPkValue()));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return (Date) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type.getEntryType(name), this);
        set(name, col);
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = v instanceof ILocaleString ? LocaleString.fromMap(((ILocaleString) v))
                : new LocaleString(v == null ? null : v.toString());
        set(name, ls);
        return ls;
    }

    /** A copy of this object: values copied, entries and locale strings copied, references shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    col.add(row == null ? null : row.copy());
                }
                v = col;
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue ov = new OrmLocaleValue();
                ov.putAll((OrmLocaleValue) v);
                v = ov;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
