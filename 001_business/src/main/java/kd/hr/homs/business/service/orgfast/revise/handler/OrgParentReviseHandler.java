/*
 * Applies a change of parent organization. It points the admin-org record at the new parent and
 * points the cooperation relation at the parent's team. If the establishment date was not revised,
 * it also copies the business dates onto that relation. If the organization had no parent before
 * the revision, it can add one more relation record. That record covers the days between the
 * organization's business end date and the start of the affiliation relation found for that end
 * date.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * <p>上级组织相关修订</p>
 */
public class OrgParentReviseHandler implements IOrgReviseHandler {
    @Override
    public boolean isChanged(OrgReviseModel model) {
        return model.isParentChanged();
    }

    @Override
    public void execute(OrgReviseModel model) {
        // The record to save is found by the revised object's own id.
        DynamicObject dy = model.getDy();
        // 获取待更新的org数据
        DynamicObject newDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), dy.getLong("id"));

        // 父组织boid
        Long parentBoId = dy.getLong("parentorg.boid");
        // 更新父组织
        DynamicObject parentOrgDy = new DynamicObject(newDy.getDynamicObjectType());
        // The parent reference is a stub holding only the key. Both id and boid are set to the
        // parent's boid.
        parentOrgDy.set("id", parentBoId);
        parentOrgDy.set("boid", parentBoId);
        newDy.set("parentorg", parentOrgDy);

        // Here the cooperation-relation history record is needed to find its new copy.
        DynamicObject newCoopRelDy = model.getNewDy("haos_orgteamcooprel",
                model.getHisDy("haos_orgteamcooprel").getLong("id"));
        // 更新协同组织为父组织
        DynamicObject coopOrgTeam = new DynamicObject(MetadataServiceHelper
                .getDataEntityType("haos_adminorgteam"));
        // The team reference uses the parent's boid as its id, the same key as the parentorg stub.
        coopOrgTeam.set("id", parentBoId);
        newCoopRelDy.set("cooporgteam", coopOrgTeam);

        // 成立日期未修订时，同步业务起止日期
        if (!model.isEstablishmentDateChanged()) {
            // 更新业务开始时间
            newCoopRelDy.set("bsed",
                    dy.getDate("bsed"));

            // 更新业务结束时间
            newCoopRelDy.set("bsled",
                    dy.getDate("bsled"));
        }

        // 修订前没有上级组织时，补回原有的归属协同关系
        if (model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).
                getLong("parentorg.boid") != 0) {
            // 修订前有上级组织，则不处理
            return;
        }
        //查询停止运营日期关联的归属协同关系
        Date endDate = HRDateTimeUtils.truncateDate(dy.getDate("bsled"));
        // Used only when there was no parent before. It fetches the affiliation relation returned
        // for this boid at the truncated business end date.
        DynamicObject coopDy = TeamCoopRelRepository.getInstance().
                queryAffiliationCoopRel(dy.getLong("boid"), endDate);
        // 业务结束日期的后一天
        endDate = HRDateTimeUtils.addDay(endDate, 1L);
        // No gap record is needed if there is no such relation, or if it already starts the day
        // after the end date.
        if (coopDy == null || coopDy.getDate("bsed").compareTo(endDate) == 0) {
            return;
        }
        // Example: if bsled is day 10 and the relation found starts on day 14, the extra record
        // covers days 11 to 13.
        DynamicObject otherRelDy =
                new DynamicObject(newCoopRelDy.getDynamicObjectType());
        // 先复制再修改开始结束日期
        HRDynamicObjectUtils.copy(newCoopRelDy, otherRelDy);
        // 开始日期为业务结束日期加一天
        otherRelDy.set("bsed", endDate);
        // 结束日期为原始组织间归属关系开始日期减一天
        otherRelDy.set("bsled",
                HRDateTimeUtils.addDay(coopDy.getDate("bsed"), -1L));
        DynamicObject orgTeam = new DynamicObject(coopOrgTeam.getDynamicObjectType());
        // The gap record keeps the cooperating team of the relation that was found, not the new
        // parent.
        orgTeam.set("id", coopDy.getLong("cooporgteam"));
        otherRelDy.set("cooporgteam", orgTeam);
        // The extra record is handed to the model as an additional result, next to the updated
        // relation.
        model.setResultDy(otherRelDy);
    }
}
