package kd.sdk.odc.homs.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the async effect: adds the ids of further orgs that the change of an admin
 * org affects.
 */
public interface IAsyncEffectingAffectSubService {

    void calculateAffectSub(DynamicObject pageData, DynamicObject adminOrgData, Set<Long> affectedBoIdSet);
}
