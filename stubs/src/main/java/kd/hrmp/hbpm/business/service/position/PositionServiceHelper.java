// Stand-in for the position module's position service helper (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/** A position bill holds the position's fields plus its own (id, billno, hisnewversion, change notes, entries). */
public class PositionServiceHelper {
    private static final Set<String> BILL_ONLY_FIELDS = new HashSet<>(
            Arrays.asList("id", "billno", "billstatus", "hisnewversion", "changedesc", "changeexplain"));

    /** Each bill applied to a copy of the version it changes (hisnewversion); the copy keeps that version's id. */
    public static List<DynamicObject> transferPositionBillToPositionForModify(DynamicObject[] positionBills) {
        List<DynamicObject> positions = new ArrayList<>(positionBills.length);
        for (DynamicObject bill : positionBills) {
            DynamicObject position = PositionQueryRepository.getInstance().queryPositionVersionById(bill.getLong("hisnewversion"), "");
            positions.add(copyBillFields(bill, position));
        }
        return positions;
    }

    /** New positions from the bills. */
    public static List<DynamicObject> transferPositionBillToPosition(DynamicObject[] positionBills) {
        List<DynamicObject> positions = new ArrayList<>(positionBills.length);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PositionQueryRepository.ENTITY);
        for (DynamicObject bill : positionBills) {
            positions.add(copyBillFields(bill, helper.generateEmptyDynamicObject()));
        }
        return positions;
    }

    private static DynamicObject copyBillFields(DynamicObject bill, DynamicObject position) {
        bill.getDataEntityType().getProperties().forEach(property -> {
            String name = property.getName();
            if (!BILL_ONLY_FIELDS.contains(name) && bill.containsProperty(name) && !(bill.get(name) instanceof DynamicObjectCollection)) {
                position.set(name, bill.get(name));
            }
        });
        return position;
    }
}
