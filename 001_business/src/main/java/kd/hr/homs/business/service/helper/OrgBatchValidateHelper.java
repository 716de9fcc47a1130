/*
 * Holds one shared service helper for the batch org entity; the private constructor keeps the
 * class from being instantiated.
 */
package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量变更单校验用的实体访问。
 */
public class OrgBatchValidateHelper {

    /**
     * 批量组织实体（单据分录的中间表）。
     */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    private OrgBatchValidateHelper() {
    }
}
