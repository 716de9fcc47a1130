/*
 * Builds a group business object by starting from an empty object of the group entity, copying an
 * optional source object into it, then writing only the fields that were set on the builder. The
 * setters return the builder so calls can be chained, and build() applies the stored values in a
 * fixed order, so explicit values always win over copied ones. Each build() call makes a new
 * object, so one builder can yield several objects.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class GroupDynamicObjectBuilder {
    /**
     * One helper shared by all builders, bound to the group entity key, and used only to create
     * empty objects.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
    /**
     * Sentinel objects compared by identity: since null means "leave as is", passing one of these
     * is the only way to have build() write null into the field.
     */
    public static Object EMPTY_GROUP_VISION = new Object();
    public static Object EMPTY_GROUP_MISSION = new Object();
    private DynamicObject copyFrom;
    private Date effectStartDate;
    private Date effectEndDate;
    private long id;
    /**
     * -1 marks boId as unset, so 0 can still be written; id and adminOrg use 0 as unset, so a 0
     * passed to them is never written.
     */
    private long boId = -1;
    private String enabled;
    private long adminOrg;
    private Object groupVision;
    private Object groupMission;

    public GroupDynamicObjectBuilder effectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
        return this;
    }
    public GroupDynamicObjectBuilder effectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
        return this;
    }
    public GroupDynamicObjectBuilder id(long id) {
        this.id = id;
        return this;
    }
    public GroupDynamicObjectBuilder boId(long boId) {
        this.boId = boId;
        return this;
    }
    public GroupDynamicObjectBuilder adminOrg(long adminOrg) {
        this.adminOrg = adminOrg;
        return this;
    }
    public GroupDynamicObjectBuilder enabled(String enabled) {
        this.enabled = enabled;
        return this;
    }
    public GroupDynamicObjectBuilder copyFrom(DynamicObject copyFrom) {
        this.copyFrom = copyFrom;
        return this;
    }
    public GroupDynamicObjectBuilder groupVision(Object groupVision) {
        this.groupVision = groupVision;
        return this;
    }
    public GroupDynamicObjectBuilder groupMission(Object groupMission) {
        this.groupMission = groupMission;
        return this;
    }

    /**
     * Order matters: the copy comes first and the set fields overwrite it; without copyFrom, unset
     * fields keep the empty object's values.
     */
    public DynamicObject build() {
        DynamicObject company = serviceHelper.generateEmptyDynamicObject();
        if(copyFrom != null) {
            HRDynamicObjectUtils.copy(copyFrom, company);
        }
        if(id != 0) {
            company.set("id", id);
        }
        if(boId != -1) {
            company.set("boid", boId);
        }
        if(adminOrg != 0) {
            company.set("adminorg", adminOrg);
        }
        if(enabled != null) {
            company.set("enable", enabled);
        }
        if(effectStartDate != null) {
            company.set("bsed", effectStartDate);
        }
        if(effectEndDate != null) {
            company.set("bsled", effectEndDate);
        }
        // 传入空标记对象时清空字段，否则写入传入值
        if(groupVision != null) {
            // == is used so only the sentinel itself clears the field; any other object, even an
            // equal one, is written as given.
            if(groupVision == EMPTY_GROUP_VISION) {
                company.set("groupvision", null);
            }else {
                company.set("groupvision", groupVision);
            }
        }
        if(groupMission != null) {
            if(groupMission == EMPTY_GROUP_MISSION) {
                company.set("groupmission", null);
            }else {
                company.set("groupmission", groupMission);
            }
        }
        return company;

    }


}
