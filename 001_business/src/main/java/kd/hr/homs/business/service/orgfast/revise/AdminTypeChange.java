/*
 * Names every transition between the four type standards (group, zone, company and department),
 * one constant per before/after pair, as looked up by AdminOrgTypeRecognized.
 */
package kd.hr.homs.business.service.orgfast.revise;

/**
 * 行政组织递推关系
 */
public enum AdminTypeChange {

    GROUP_TO_GROUP,
    GROUP_TO_COMPANY,
    GROUP_TO_DEPARTMENT,
    GROUP_TO_ZONE,
    ZONE_TO_GROUP,
    ZONE_TO_COMPANY,
    ZONE_TO_DEPARTMENT,
    ZONE_TO_ZONE,
    COMPANY_TO_GROUP,
    COMPANY_TO_COMPANY,
    COMPANY_TO_DEPARTMENT,
    COMPANY_TO_ZONE,
    DEPARTMENT_TO_GROUP,
    DEPARTMENT_TO_COMPANY,
    DEPARTMENT_TO_DEPARTMENT,
    DEPARTMENT_TO_ZONE

}
