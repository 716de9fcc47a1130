// Stand-in for the HR base platform's entity service helper, reading/writing the in-memory store; written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes one entity's records. query/queryOne/load* give whole records (copies);
 * queryOriginal* give flat rows named by the selected fields.
 */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return InMemoryStore.newObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(InMemoryStore.type(entityName).getEntryType(entryName));
    }

    private static QFilter[] arr(QFilter f) {
        return f == null ? new QFilter[0] : new QFilter[] {f};
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    private List<DynamicObject> load(QFilter[] filters, String orderBy) {
        return InMemoryStore.load(entityName, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return load(filters, null).toArray(new DynamicObject[0]);
    }

    /**
     * The selectFields argument is ignored here and in the other query, queryOne and load
     * overloads that take it, so whole records come back; the platform's helper loads only the
     * listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return load(filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = load(filters, orderBy);
        return list.subList(0, Math.min(top, list.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return InMemoryStore.loadById(entityName, pk);
    }

    /**
     * As with query, selectFields is ignored here, and the whole record for the primary key is
     * returned.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, arr(filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = load(filters, orderBy);
        return list.isEmpty() ? null : list.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return InMemoryStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return InMemoryStore.query(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, arr(filter));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = InMemoryStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, byPk(pk));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(arr(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> list = load(filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        return InMemoryStore.loadById(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public boolean isExists(QFilter filter) {
        return isExists(arr(filter));
    }

    public boolean isExists(QFilter[] filters) {
        return !load(filters, null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return InMemoryStore.loadById(entityName, pk) != null;
    }

    public int count(QFilter[] filters) {
        return load(filters, null).size();
    }

    public Object[] save(DynamicObject[] objs) {
        return InMemoryStore.save(objs);
    }

    public Object[] save(DynamicObjectCollection objs) {
        return InMemoryStore.save(objs.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject obj) {
        return InMemoryStore.save(obj)[0];
    }

    public Object[] update(DynamicObject[] objs) {
        return InMemoryStore.save(objs);
    }

    public void updateDatas(DynamicObject[] objs) {
        InMemoryStore.save(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return InMemoryStore.save(obj)[0];
    }

    public void deleteByFilter(QFilter[] filters) {
        InMemoryStore.delete(entityName, filters);
    }

    public void deleteOne(Object pk) {
        InMemoryStore.deleteByIds(entityName, pk);
    }

    public void delete(Object[] pks) {
        InMemoryStore.deleteByIds(entityName, pks);
    }
}
