/*
 * Builds one check cache model per bill from its id, effect date, org and change type, runs
 * OrgBatchBillCheckContext, and adds each returned message as an error on that bill. The change
 * type is either fixed by the constructor or taken from the bill's change type through
 * EntryEntityEnum.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Runs the checks of a check type on each saved fast-change or batch change bill; every finding
 * is an error on that bill.
 */
public class AdmingorgFastChgBillSaveValidator extends HRCoreBaseBillValidator {

    /**
     * Change type of the rows (EntryEntityEnum); null takes it from each row's change type.
     */
    private final String changeType;

    /**
     * Check type handed to the cache model, such as "orgFastChg" or
     * OrgBatchCheckConstants.CHECK_BILL_BATCH.
     */
    private final String checkType;

    /**
     * No fixed change type, so validate takes one from each bill.
     */
    public AdmingorgFastChgBillSaveValidator(String checkType) {
        this(null, checkType);
    }

    public AdmingorgFastChgBillSaveValidator(String changeType, String checkType) {
        this.changeType = changeType;
        this.checkType = checkType;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Operate type 2 is the one the batch check fixtures also use.
            OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel(2);
            cacheModel.setCheckType(checkType);
            cacheModel.setChangeType(changeType != null ? changeType : changeTypeOf(bill));
            cacheModel.setCurrentBillId(bill.getLong("id"));
            cacheModel.setEffectDate(bill.getDate("effdt"));
            // org.id reads the id of the bill's org reference.
            cacheModel.setOrgId(bill.getLong("org.id"));
            List<CalibratorBean> beans = new OrgBatchBillCheckContext(bill, cacheModel).handle();
            beans.forEach(bean -> addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
        }
    }

    private static String changeTypeOf(DynamicObject bill) {
        // Returns the change type of the first EntryEntityEnum entry whose id matches, and null if
        // none matches.
        long changeTypeId = bill.getLong("changetype.id");
        return Arrays.stream(EntryEntityEnum.values())
                .filter(entry -> entry.getChangeTypeId() == changeTypeId)
                .map(EntryEntityEnum::getChangeType)
                .findFirst().orElse(null);
    }
}
