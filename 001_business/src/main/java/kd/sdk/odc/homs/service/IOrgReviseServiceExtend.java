package kd.sdk.odc.homs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the admin org revision: called with the admin org versions that a revision
 * wrote, before the org team sync and the revise log.
 */
public interface IOrgReviseServiceExtend {
    void beforeSaveAdminOrg(List<DynamicObject> adminOrgList);
}
