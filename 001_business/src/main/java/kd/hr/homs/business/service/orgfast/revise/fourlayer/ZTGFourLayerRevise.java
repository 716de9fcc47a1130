/*
 * Revises the group layer (vision and mission) of an administrative org against the org's current
 * effective range, optionally running the company layer revision on the same model first. The org
 * record is reloaded after that step. The group record is then taken from the model, rebuilt by
 * queryHisData or created as a disabled placeholder. getClosureType decides whether the group
 * record is updated in place or split into extra records registered with model.setResultDy.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class ZTGFourLayerRevise implements IFourLayerRevise {
    private static final Log LOG = LogFactory.getLog(ZTGFourLayerRevise.class);
    /**
     * 是否先执行公司层修订
     **/
    private boolean defaultAction = true;

    public void setDefaultAction(boolean defaultAction) {
        this.defaultAction = defaultAction;
    }

    @Override
    public void revise(OrgReviseModel model) {
        // The company pass runs even when the org record is missing. It logs its own error, and
        // this method then logs again and returns.
        if (defaultAction) {
            ZTCFourLayerRevise ztcFourLayerRevise = new ZTCFourLayerRevise();
            ztcFourLayerRevise.revise(model);
        }
        // 行政组织主模型
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        if (hisDy == null) {
            LOG.error("data error");
            return;
        }
        // 实时查询最新数据
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");
        // 是否数据异常需要补偿处理
        boolean isCompensate = false;
        // Stays -1 unless a placeholder is created below; each record split off in the switch
        // receives it as boId.
        long id = NOT_EXIST_ID;
        DynamicObject group = model.getHisDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        if (group == null) {
            group = queryHisData(model, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
            // With no stored group record either, a placeholder is built from the org record with
            // the generated id, boId 0, enable "0", and empty vision and mission. It runs from the
            // establishment date to the getDate2999 date.
            if (group == null) {
                // 数据有问题, 本应该有值，但没值
                // 新增
                IdCreator idCreator = new IdCreator();
                long boId = idCreator.getId();
                id = boId;
                group = new GroupDynamicObjectBuilder()
                        .copyFrom(hisDy)
                        .effectStartDate(model.getDy().getDate(E_DATE))
                        .effectEndDate(HisEffDateCommonService.getInstance().getDate2999(null))
                        .id(boId)
                        .boId(0L)
                        .enabled("0")
                        .adminOrg(hisDy.getLong("boid"))
                        .groupVision(GroupDynamicObjectBuilder.EMPTY_GROUP_VISION)
                        .groupMission(GroupDynamicObjectBuilder.EMPTY_GROUP_MISSION)
                        .build();

                // 设置起始结构结果
                model.setFirstResultDy(group);
            } else {
                // The record from queryHisData is a newly built object, so it is registered as a
                // result once the switch has adjusted it.
                isCompensate = true;
            }
        } else {
            group = model.getNewDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), group.getLong("id"));
        }
        Date groupStartDate = group.getDate("bsed");
        Date groupEndDate = group.getDate("bsled");

        // INVALID_FULL matches no case, leaving the group record unchanged apart from the
        // compensation step after the switch.
        String closureType = getClosureType(hisDyStartDate, hisDyEndDate, groupStartDate, groupEndDate);
        switch (closureType) {
            // The ranges are identical, so only vision and mission change and the record is
            // enabled; no extra record is produced.
            case ALL_FULL: {
                // 修groupvision、groupmission，不动时间
                group.set(GROUP_VISION, model.getDy().get("groupvision"));
                group.set(GROUP_MISSION, model.getDy().get("groupmission"));
                // 启用
                group.set("enable", "1");
                break;
            }
            // Example: group days 1–30 and org days 1–10 give a new enabled record for 1–10 with
            // the new vision and mission. The existing record moves to 11–30.
            case LEFT_FULL: {
                //修groupvision、groupmission，时间，老数据开始时间=新结束时间+1天，follow
                DynamicObject newGroup = new GroupDynamicObjectBuilder()
                        .copyFrom(group)
                        .effectEndDate(hisDyEndDate)
                        .groupVision(model.getDy().get("groupvision"))
                        .groupMission(model.getDy().get("groupmission"))
                        .enabled("1")
                        .boId(id)
                        .build();
                group.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));
                model.setResultDy(newGroup);
                break;
            }
            // Example: group days 1–30 and org days 11–20 give an enabled copy for 11–20 with the
            // new values and a copy of the existing record for 1–10. The existing record is
            // shortened to 21–30.
            case ENCLOSURE: {
                // 修groupvision、groupmission，拆分老数据
                DynamicObject newGroup1 = new GroupDynamicObjectBuilder()
                        .copyFrom(group)
                        .effectStartDate(hisDyStartDate)
                        .effectEndDate(hisDyEndDate)
                        .groupVision(model.getDy().get("groupvision"))
                        .groupMission(model.getDy().get("groupmission"))
                        .enabled("1")
                        .boId(id)
                        .build();

                DynamicObject newGroup2 = new GroupDynamicObjectBuilder()
                        .copyFrom(group)
                        .boId(id)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .build();

                group.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));

                model.setResultDy(newGroup1);
                model.setResultDy(newGroup2);

                break;
            }
            // Example: group days 1–30 and org days 11–30 give a copy of the existing record for
            // 1–10. The existing record then starts at day 11, takes the new vision and mission
            // and is enabled.
            case RIGHT_FULL: {
                //修groupvision、groupmission、时间，老数据结束时间=新开始时间-1天,follow
                DynamicObject newG = new GroupDynamicObjectBuilder()
                        .copyFrom(group)
                        .boId(id)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .build();
                group.set("bsed", hisDyStartDate);
                group.set(GROUP_VISION, model.getDy().get("groupvision"));
                group.set(GROUP_MISSION, model.getDy().get("groupmission"));
                group.set("enable", "1");

                model.setResultDy(newG);

                break;
            }
        }
        if (isCompensate) {
            // 需要将算完的重新加进去
            model.setResultDy(group);
        }
    }
}
