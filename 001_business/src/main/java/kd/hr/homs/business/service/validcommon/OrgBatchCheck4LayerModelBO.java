/*
 * Holds one org's current four-layer values: group mission and vision, plus company, industry and
 * department type. The id is fixed at construction, and mission and vision come only through the
 * second constructor. The three types are filled by setters, and getPropValue reads all five back
 * by field key, so any value never set reads as null.
 */
package kd.hr.homs.business.service.validcommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 组织在四层模型（集团/公司/部门）维度上的当前信息，按字段标识取值。
 */
public class OrgBatchCheck4LayerModelBO {

    private final Long orgId;
    private ILocaleString groupMission;
    private ILocaleString groupVision;
    private DynamicObject companyType;
    private DynamicObject industryType;
    private DynamicObject departmentType;

    public OrgBatchCheck4LayerModelBO(Long orgId) {
        this.orgId = orgId;
    }

    public OrgBatchCheck4LayerModelBO(Long orgId, ILocaleString groupMission, ILocaleString groupVision) {
        this.orgId = orgId;
        this.groupMission = groupMission;
        this.groupVision = groupVision;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setCompanyType(DynamicObject companyType) {
        this.companyType = companyType;
    }

    public void setIndustryType(DynamicObject industryType) {
        this.industryType = industryType;
    }

    public void setDepartmentType(DynamicObject departmentType) {
        this.departmentType = departmentType;
    }

    /**
     * 未知字段或未取到的维度返回 null。
     */
    public Object getPropValue(String fieldKey) {
        // Keys match exactly and case-sensitively, so "GroupMission" falls to the default and
        // returns null. A null key throws NullPointerException, as with any switch on a String.
        switch (fieldKey) {
            case "groupmission":
                return groupMission;
            case "groupvision":
                return groupVision;
            case "companytype":
                return companyType;
            case "industrytype":
                return industryType;
            case "departmenttype":
                return departmentType;
            default:
                return null;
        }
    }
}
