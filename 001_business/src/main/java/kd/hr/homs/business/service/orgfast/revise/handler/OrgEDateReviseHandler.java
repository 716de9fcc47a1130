/*
 * When a revision changes the establishment date, this handler pushes the new date into the
 * revised records. isChanged only reads the model's establishment-date flag. execute then walks a
 * fixed list of seven entities: the admin organization, the structure view, the sort group, the
 * group, the company, the department and the business-info file. For each one that has a history
 * record, it writes the new date into bsed of that record's new copy. Last, setRelValue moves the
 * cooperation-relation dates, but only if the organization has a parent.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * <p>成立日期相关</p>
 */
public class OrgEDateReviseHandler implements IOrgReviseHandler {

    @Override
    public boolean isChanged(OrgReviseModel model) {
        return model.isEstablishmentDateChanged();
    }

    @Override
    public void execute(OrgReviseModel model) {
        // 组织发生修订，需要更新所有带有成立日期字段的维值的成立日期
        // 行政组织
        setResultValue(model, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // 架构视图
        setResultValue(model, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // 排序组
        setResultValue(model, AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
        // 集团
        setResultValue(model, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        // 公司
        setResultValue(model, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        // 部门
        setResultValue(model, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        // 组织业务信息
        setResultValue(model, "haos_orgbusinessfile");
        // 根据开始日期更新协同相关字段
        setRelValue(model);
    }

    /**
     * 根据开始日期更新协同相关字段
     */
    private void setRelValue(OrgReviseModel model) {
        DynamicObject dy = model.getDy();
        // 没有上级组织（集团），则不处理
        if (dy.getLong("parentorg.boid") == 0) {
            // A parent boid of 0 means there is no parent, so there is no cooperation relation to
            // move.
            return;
        }
        // 获取待更新的协同关系数据
        DynamicObject newDy = model.getNewDy("haos_orgteamcooprel",
                model.getHisDy("haos_orgteamcooprel").getLong("id"));
        // 更新结束日期
        newDy.set("bsled", dy.get("bsled"));
        // 更新开始日期
        Date startDate = dy.getDate("establishmentdate");
        // 获取父组织成立日期
        Date parentEsDate = dy.getDate("parentorg.establishmentdate");
        // 父组织成立日期比自己的开始日期晚
        if (parentEsDate.compareTo(startDate) > 0) {
            // The relation cannot start before the parent exists. For example, if the organization
            // is established on day 10 and its parent on day 15, bsed becomes day 15.
            startDate = parentEsDate;
        }
        newDy.set("bsed", startDate);
    }

    /**
     * 更新每层组织的成立日期
     */
    private void setResultValue(OrgReviseModel model, String entityName) {
        // 获取原始org数据
        DynamicObject dy = model.getHisDy(entityName);
        // Entities with no history record for this organization are skipped, so missing layers
        // such as a department on a group cause no error.
        if (dy != null) {
            // 获取待更新的数据
            DynamicObject newDy = model.getNewDy(entityName, dy.getLong("id"));
            // Only the admin organization record carries the establishmentdate field itself. Every
            // other entity gets only its business start date.
            if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(entityName)) {
                // 更新成立日期
                newDy.set("establishmentdate", model.getDy().
                        getDate("establishmentdate"));
            }
            // 更新业务开始日期
            newDy.set("bsed", model.getDy().
                    getDate("establishmentdate"));
        }
    }
}
