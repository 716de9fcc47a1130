/*
 * Builds one change detail row per bill entry from the bill's id and number and the entry's org,
 * change type, change scene and effective date, then saves all of them in one call.
 */
package kd.hr.homs.business.service.chgbill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records the change detail of admin orgs changed by a bill: one row per changed org.
 */
public class AdminChgDetailService {

    private static final HRBaseServiceHelper DETAIL_HELPER = new HRBaseServiceHelper("homs_adminorgchgdetail");

    public void saveAdminOrgChgDetail(DynamicObject bill, DynamicObject[] entries) {
        // Rows are made per entry, not per distinct org, so an org that appears on two entries
        // gets two rows. An empty entry array saves an empty array.
        DynamicObject[] details = Arrays.stream(entries).map(entry -> {
            DynamicObject detail = DETAIL_HELPER.generateEmptyDynamicObject();
            detail.set("billid", bill.getLong("id"));
            detail.set("billno", bill.getString("billno"));
            detail.set("adminorgboid", entry.getLong("adminorg.boid"));
            detail.set("adminorgid", entry.getLong("adminorg.id"));
            detail.set("changetype", entry.getLong("changetype.id"));
            detail.set("changescene", entry.getLong("changescene.id"));
            detail.set("effdt", entry.getDate("effdt"));
            return detail;
        }).toArray(DynamicObject[]::new);
        DETAIL_HELPER.save(details);
    }
}
