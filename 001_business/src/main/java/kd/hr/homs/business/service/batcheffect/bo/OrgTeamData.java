package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The stored org team of an admin org and its structure row.
 */
public class OrgTeamData {

    public DynamicObject orgTeamDy;
    public DynamicObject structDy;
}
