package kd.hr.homs.opplugin.web.position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Report relations changed by position bills: each bill's "entryentity" rows (reportingtype, parent
 * work role) become hbpm_reportingrelation records of the position's work role.
 */
public class PositionBillServiceApplication {
    private final HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hbpm_reportingrelation");

    /** Each bill's relation rows, under the id of the position version it changes. */
    public Map<String, DynamicObjectCollection> reportRelationEntryEntity(DynamicObject[] positionBills) {
        Map<String, DynamicObjectCollection> entryEntityMap = new HashMap<>(positionBills.length);
        for (DynamicObject positionBill : positionBills) {
            entryEntityMap.put(positionBill.getString("hisnewversion"), positionBill.getDynamicObjectCollection("entryentity"));
        }
        return entryEntityMap;
    }

    /** With replace, the work role's former relations are deleted before its rows are written. */
    public void batchChangePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelationEntryEntityMap,
            boolean replace) {
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject position : positions) {
            DynamicObjectCollection rows = reportRelationEntryEntityMap.get(position.getString("id"));
            if (rows == null) {
                continue;
            }
            long role = position.getLong("workrole");
            if (replace) {
                relationHelper.deleteByFilter(new QFilter[] {new QFilter("role", QCP.equals, role)});
            }
            for (DynamicObject row : rows) {
                DynamicObject relation = relationHelper.generateEmptyDynamicObject();
                relation.set("role", role);
                relation.set("parent", row.getLong("parent"));
                relation.set("reportingtype", row.getLong("reportingtype"));
                relations.add(relation);
            }
        }
        relationHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
