package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The stored business file of an admin org.
 */
public class OtherData {

    public DynamicObject businessFileDy;
}
