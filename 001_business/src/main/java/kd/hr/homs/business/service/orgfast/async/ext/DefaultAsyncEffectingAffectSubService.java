/*
 * Default affected sub calculation: it takes page data, admin org data and the affected bo id set
 * and leaves the set unchanged.
 */
package kd.hr.homs.business.service.orgfast.async.ext;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.odc.homs.service.IAsyncEffectingAffectSubService;

public class DefaultAsyncEffectingAffectSubService implements IAsyncEffectingAffectSubService {
    @Override
    public void calculateAffectSub(DynamicObject pageData, DynamicObject adminOrgData, Set<Long> affectedBoIdSet) {

    }
}
