/*
 * Checks that the base-data records referenced on bill rows are usable in one business unit, and
 * collects a CalibratorBean message for each record that is not. The nested builder fills the
 * private fields of a single instance. check() then walks every property in metaPropToEntityType
 * and gathers the referenced ids and names for it. For each property it queries which of those ids
 * pass the unit's base-data filter, then flags the ids that are missing from the answer. getResult
 * hands back the list that check() appends to, so results add up across calls.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 与业务单元有依赖的基础资料授权校验：行上引用的基础资料须在业务单元的可用范围内。
 * 属性标识形如 "分录.字段" 的，取协作分录行（coopRelEntry 的该分录）上的字段。
 */
public class BaseDataWithBusinessUnitCheck {

    private String orgName;
    private long orgId;
    private DynamicObject[] coopRelEntry;
    private String systemType;
    private String entryEntityName;
    /**
     * Rows scanned for properties whose key has no entry prefix; filled only by
     * addAllCheckDynamicCollectionObject.
     */
    private final List<DynamicObjectCollection> checkCollections = new ArrayList<>();
    private Map<String, String> metaPropToDescription;
    /**
     * Drives check(): each key is a property to verify and its value is the base-data entity
     * queried for it. The description and resource-id maps are read with the same key.
     */
    private Map<String, String> metaPropToEntityType;
    private Map<String, String> metaPropToResourceId;
    private final List<CalibratorBean> result = new ArrayList<>();

    public BaseDataWithBusinessUnitCheck check() {
        // Example: with entryEntityName "entry", the key "entry.project" yields the field
        // "project". That field is read from the "entry" collection of every coopRelEntry row, not
        // from checkCollections.
        String entryPrefix = entryEntityName + ".";
        for (Map.Entry<String, String> prop : metaPropToEntityType.entrySet()) {
            String key = prop.getKey();
            // Keyed by id, so a record referenced on several rows is checked and reported once, in
            // first-seen order; a later row only replaces the stored name.
            Map<Long, String> refs = new LinkedHashMap<>();
            if (key.startsWith(entryPrefix)) {
                String field = key.substring(entryPrefix.length());
                // With no coopRelEntry rows, entry-prefixed properties collect nothing and are
                // skipped by the empty check below.
                if (coopRelEntry != null) {
                    for (DynamicObject row : coopRelEntry) {
                        collectRefs(row.getDynamicObjectCollection(entryEntityName), field, refs);
                    }
                }
            } else {
                checkCollections.forEach(coll -> collectRefs(coll, key, refs));
            }
            // Skips the query when nothing is referenced, so no "in" filter is built with an empty
            // id set.
            if (refs.isEmpty()) {
                continue;
            }
            String entityType = prop.getValue();
            QFilter filter = new QFilter("id", "in", refs.keySet());
            // The id filter is narrowed by the unit's base-data filter for this entity type and
            // orgId. Only ids usable in that unit come back.
            filter.and(BaseDataHelper.getBaseDataFilter(entityType, orgId));
            Set<Long> usable = new HRBaseServiceHelper(entityType).queryOriginalCollection("id", new QFilter[]{filter})
                    .stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            // Loads the localized field label shown as the first argument of each message for this
            // property.
            String description = ResManager.loadKDString(metaPropToDescription.get(key), metaPropToResourceId.get(key), systemType);
            // One message per referenced id absent from the query result, for example description
            // "Project", name "P1" and the unit name.
            refs.forEach((id, name) -> {
                if (!usable.contains(id)) {
                    result.add(new CalibratorBean("BaseDataWithBusinessUnitCheck_0",
                            "%1$s[%2$s]不在业务单元[%3$s]的可用范围内，请修改", description, name, orgName));
                }
            });
        }
        return this;
    }

    /**
     * Only values that are DynamicObjects with a non-zero id are recorded; null, zero-id or
     * non-object values are ignored.
     */
    private static void collectRefs(Collection<DynamicObject> rows, String field, Map<Long, String> refs) {
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            if (value instanceof DynamicObject && ((DynamicObject) value).getLong("id") != 0L) {
                refs.put(((DynamicObject) value).getLong("id"), ((DynamicObject) value).getString("name"));
            }
        }
    }

    public List<CalibratorBean> getResult() {
        return result;
    }

    /**
     * Every setter writes straight into the one instance created here, and build() returns that
     * same instance. Calls made on the builder after build() therefore still change the built
     * check.
     */
    public static class BaseDataWithBusinessUnitCheckBuilder {

        private final BaseDataWithBusinessUnitCheck check = new BaseDataWithBusinessUnitCheck();

        public BaseDataWithBusinessUnitCheckBuilder orgName(String orgName) {
            check.orgName = orgName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder orgId(long orgId) {
            check.orgId = orgId;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder coopRelEntry(DynamicObject[] coopRelEntry) {
            check.coopRelEntry = coopRelEntry;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder systemType(String systemType) {
            check.systemType = systemType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder entryEntityName(String entryEntityName) {
            check.entryEntityName = entryEntityName;
            return this;
        }

        /**
         * Appends to the existing list, so repeated calls add more collections rather than
         * replacing them.
         */
        public BaseDataWithBusinessUnitCheckBuilder addAllCheckDynamicCollectionObject(List<DynamicObjectCollection> collections) {
            check.checkCollections.addAll(collections);
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToDescription(Map<String, String> map) {
            check.metaPropToDescription = map;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToEntityType(Map<String, String> map) {
            check.metaPropToEntityType = map;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToResourceId(Map<String, String> map) {
            check.metaPropToResourceId = map;
            return this;
        }

        public BaseDataWithBusinessUnitCheck build() {
            return check;
        }
    }
}
