// Stand-in for the host platform's database behind the ORM: one in-memory store, written for this build.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Entity name to records (by id). Saving stores a copy and gives new records and entry rows an id;
 * loading returns copies whose references are refreshed from the store. {@link #reset()} empties
 * it and the stand-in SQL database.
 */
public final class InMemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private InMemoryStore() {
    }

    /** Empties the store and the SQL database; the entity types, with the shipped metadata, stay. */
    public static void reset() {
        DATA.clear();
        kd.bos.db.DB.reset();
    }

    /** Puts back a record as it was before a rolled-back transaction wrote it (null: removes it). */
    public static synchronized void undo(String entity, Object key, DynamicObject before) {
        if (before == null) {
            table(entity).remove(key);
        } else {
            table(entity).put(key, before);
        }
    }

    /** A copy of all records, for {@link #restore}. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        DATA.forEach((entity, recs) -> {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            recs.forEach((pk, rec) -> t.put(pk, rec.copy()));
            copy.put(entity, t);
        });
        return copy;
    }

    /** Puts back the records of a {@link #snapshot()}. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    /** The one type object of an entity, with the fields that the shipped metadata gives it. */
    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            DynamicObjectType type = new kd.bos.entity.MainEntityType(name);
            kd.bos.metadata.dao.MetadataDao.declareFields(type);
            return type;
        });
    }

    /** A new empty object of the entity. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk == null ? null
                : pk.toString().matches("-?\\d{1,18}") ? (Object) Long.valueOf(pk.toString()) : pk.toString();
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk);
    }

    /** Saves the objects under their entity names; ids are given to new ones (set on the objects passed). */
    public static synchronized Object[] save(DynamicObject... objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject o = objs[i];
            giveIds(o);
            String entity = o.getDataEntityType().getName();
            kd.bos.db.tx.TX.journal(entity, key(o.getPkValue()), table(entity).get(key(o.getPkValue())));
            table(entity).put(key(o.getPkValue()), o.copy());
            pks[i] = o.getPkValue();
        }
        return pks;
    }

    private static void giveIds(DynamicObject o) {
        if (emptyPk(o.getPkValue())) {
            o.set("id", ID.genLongId());
        }
        for (String name : propertyNames(o)) {
            Object v = o.get(name);
            if (v instanceof DynamicObjectCollection && !(v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    private static List<String> propertyNames(DynamicObject o) {
        List<String> names = new ArrayList<>();
        o.getDataEntityType().getProperties().forEach(p -> names.add(p.getName()));
        return names;
    }

    /** Copies of the records that meet all filters. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            DynamicObject c = refresh(rec.copy(), 2);
            if (QFilter.matchesAll(c, filters)) {
                out.add(c);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public static synchronized DynamicObject loadById(String entity, Object pk) {
        DynamicObject rec = table(entity).get(key(pk));
        return rec == null ? null : refresh(rec.copy(), 2);
    }

    /** Deletes the records that meet all filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject rec : load(entity, filters, null)) {
            kd.bos.db.tx.TX.journal(entity, key(rec.getPkValue()), table(entity).get(key(rec.getPkValue())));
            n += table(entity).remove(key(rec.getPkValue())) != null ? 1 : 0;
        }
        return n;
    }

    public static synchronized int deleteByIds(String entity, Object... pks) {
        int n = 0;
        for (Object pk : pks) {
            kd.bos.db.tx.TX.journal(entity, key(pk), table(entity).get(key(pk)));
            n += table(entity).remove(key(pk)) != null ? 1 : 0;
        }
        return n;
    }

    /** Replaces references held by the object with the stored records they point at. */
    private static DynamicObject refresh(DynamicObject o, int depth) {
        if (depth <= 0) {
            return o;
        }
        for (String name : propertyNames(o)) {
            if (!o.containsProperty(name)) {
                continue;
            }
            Object v = o.get(name);
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> t = DATA.get(ref.getDataEntityType().getName());
                DynamicObject stored = t == null || ref.getPkValue() == null ? null : t.get(key(ref.getPkValue()));
                o.set(name, refresh(stored == null ? ref : stored.copy(), depth - 1));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row, depth);
                }
            } else if (v instanceof Number && o.getDataEntityType().getProperty(name) instanceof kd.bos.entity.property.BasedataProp) {
                // A base-data property saved with the id alone is loaded as the referenced object.
                String baseEntity = ((kd.bos.entity.property.BasedataProp) o.getDataEntityType().getProperty(name)).getBaseEntityId();
                DynamicObject stored = DATA.getOrDefault(baseEntity, new LinkedHashMap<>()).get(key(v));
                DynamicObject ref = stored == null ? newObject(baseEntity) : stored.copy();
                ref.set("id", v);
                o.set(name, refresh(ref, depth - 1));
            }
        }
        return o;
    }

    /**
     * Flat rows named by the selected paths ("a.b", or "a.b as x"); a reference selected by its bare
     * name gives its id, a multi-language value its current text. A path through an entry gives one
     * row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject rec : load(entity, filters, orderBy)) {
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && rec.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot).toLowerCase();
                    break;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(rec.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                if (entry != null && !QFilter.matchesAll(rec, filters, entry, er)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    String path = f[0].toLowerCase();
                    Object v;
                    if (entry != null && path.startsWith(entry + ".")) {
                        v = er == null ? null : er.get(path.substring(entry.length() + 1));
                    } else {
                        v = rec.get(path);
                    }
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof ILocaleString) {
                        v = ((ILocaleString) v).getLocaleValue();
                    }
                    row.set(f[1], v);
                }
                rows.add(row);
                if (top > 0 && rows.size() >= top) {
                    return rows;
                }
            }
        }
        return rows;
    }

    private static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compareValues(QFilter.resolve(a, w[0]).get(0),
                    QFilter.resolve(b, w[0]).get(0));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
