/*
 * Applies a change of an organisation version's pending-disable flag and derives its
 * pending-disable date, either from the latest run of flagged versions in its history or from the
 * stored version's start date.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class OrgTobeDisableFlagReviseHandler implements IOrgReviseHandler {
    @Override
    public boolean isChanged(OrgReviseModel model) {
        // Compares the current object with the stored admin-org history row, so a change in either
        // direction triggers execute.
        return model.getDy().getBoolean("tobedisableflag") != model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).getBoolean("tobedisableflag");
    }

    @Override
    public void execute(OrgReviseModel model) {
        DynamicObject dy = model.getDy();
        DynamicObject newDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), dy.getLong("id"));
        newDy.set("tobedisableflag", dy.get("tobedisableflag"));
        // 选中
        if (dy.getBoolean("tobedisableflag")) {
            // All versions of the organisation, sorted by bsed ascending, are scanned for the
            // earliest row of the latest run of flagged versions.
            DynamicObject[] allHisAdminOrg = AdOrgRepository.getInstance()
                    .load(new QFilter("boid", "=", model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).getLong("boid")));
            Arrays.sort(allHisAdminOrg, Comparator.comparing(dyn -> dyn.getDate("bsed")));
            // 查询逻辑：从后往前遍历，如果是true，则置index为当前位置，如果是false，判断是否是最后一行，如果是则进入下一循环，不是最后一行，跳出循环并且终止遍历
            int index = -1;
            // Scanning from the last row back, each flagged row moves index earlier and the first
            // unflagged row stops the scan, except that an unflagged last row is skipped. Flags
            // F,T,T,F give index 1, and F,F leave it at -1.
            for (int i = allHisAdminOrg.length - 1; i >= 0; i--) {
                if (allHisAdminOrg[i].getBoolean("tobedisableflag")) {
                    index = i;
                } else if (!allHisAdminOrg[i].getBoolean("tobedisableflag") && i != allHisAdminOrg.length - 1) {
                    break;
                }
            }
            // index不是初始值，使用该行的待停用日期
            if (index >= 0 && index < allHisAdminOrg.length) {
                // index stays -1 when no row qualifies, including when no rows load, and the else
                // branch then falls back to the stored version's bsed.
                newDy.set("tobedisabledate", allHisAdminOrg[index].getDate("tobedisabledate"));
            } else {
                // 未找到待停用行，使用历史行的生效日期
                newDy.set("tobedisabledate", model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).getDate("bsed"));
            }
        } else {
            // Clearing the flag also clears the date.
            newDy.set("tobedisabledate", null);
        }

    }
}
