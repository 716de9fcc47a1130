package kd.hr.homs.business.service.batcheffect.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The bill being effected and, once the history params are built, the new current versions of its
 * entry orgs.
 */
public class EffectBillBo {

    public BillData billData;
    public AdminOrgDataEntryBO adminOrgDataEntryBO;

    public static EffectBillBo createEffectBillBo(DynamicObject bill, DynamicObject[] entryOrg) {
        EffectBillBo effectBillBo = new EffectBillBo();
        effectBillBo.billData = BillData.createBillBo(bill, entryOrg);
        return effectBillBo;
    }

    public List<AdminOrgData> getBillEntryEffectingHisData() {
        return adminOrgDataEntryBO.getAll();
    }
}
