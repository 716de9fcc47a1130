// Stand-in for the admin-org module's staffing service (kd.hr.haos), reading the store (haos_staffinfo); written for this build.
package kd.hr.haos.business.service.staff.occupy.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;

/** Staffing rows: "useorg" (an org or a position id), staffnum, remainstaffnum, valid bsed..bsled. */
public class StaffOccupyServiceImpl implements IStaffOccupyService {
    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date date, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : InMemoryStore.load("haos_staffinfo", new QFilter[] {new QFilter("useorg", "in", orgIds),
                new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)}, null)) {
            Map<String, Object> staff = new HashMap<>();
            staff.put("staffNum", row.getInt("staffnum"));
            staff.put("remainStaffNum", row.getInt("remainstaffnum"));
            result.put(row.getString("useorg"), staff);
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryPositionStaffInfo(Date date, List<Long> positionIds) {
        return queryUseStaffInfo(date, positionIds);
    }
}
