package kd.sdk.odc.homs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point run after the admin orgs of a bill took effect. Admin org versions it adds to
 * adminOrgList are saved as new versions with their org teams.
 */
public interface IAfterEffectAdminOrgService {

    void afterEffectAdminOrg(DynamicObject bill, List<DynamicObject> entryEntity, List<DynamicObject> adminOrgList);
}
