/*
 * Default after-effect hook for admin orgs: it takes the bill, its entry list and the admin org
 * list, and does nothing with them.
 */
package kd.hr.homs.business.service.orgfast.async.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;

public class DefaultAfterEffectAdminOrgService implements IAfterEffectAdminOrgService {
    @Override
    public void afterEffectAdminOrg(DynamicObject bill, List<DynamicObject> entryEntity, List<DynamicObject> adminOrgList) {

    }
}
