/*
 * Checks enablement before an admin-org history record is revised. The record itself must be
 * enabled. Unless it is a root, its parent must not be disabled, or being disabled in a pending
 * bill. When the org's system parameter forbids it, the parent also must not be marked
 * to-be-disabled, or being so marked in a pending bill. Each failure appends a CalibratorBean to
 * the shared list instead of throwing.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgBillRepository;
import kd.hr.homs.common.model.CalibratorBean;

public class EnableReviseValidator extends ReviseValidator{



    @Override
    public void valid(ReviseValidateData reviseValidateData){
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        String orgName = needRevisedHisOrg.getString("name");

        // Adding a message does not stop the method, so the parent checks below still run.
        if(!needRevisedHisOrg.getBoolean("enable")){
            reviseValidateData.getCalibratorBeans().add( new CalibratorBean("EnableReviseValidator_0", "%s已停用，不允许修订", orgName) );
        }

        DynamicObject parentDy = needRevisedHisOrg.getDynamicObject("parentorg");
        // With no parent there is nothing left to check, so the method ends here.
        if(parentDy == null){//根组织
            return;
        }

        long parentOrgBoId = parentDy.getLong("boid");
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryBaseFieldAdminOrgByIdList(Collections.singletonList(parentOrgBoId));
        // The parent is reloaded by its boid so its current enable value is used; an empty result
        // skips this check.
        if( dynamicObjects != null && dynamicObjects.length > 0){
            DynamicObject dynamicObject = dynamicObjects[0];

            if("0".equals(dynamicObject.getString("enable"))) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("EnableReviseValidator_2", "上级行政组织已停用，请修改。"));
            }
        }

        //上级行政组织在在途单据中做了停用操作，不能调整到该组织下
        DynamicObject billDy = HOMSAdminOrgBillRepository.getInstance().getOrgEnableBill(parentDy.getLong("boid"));
        if(billDy != null){
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("EnableReviseValidator_1", "上级行政组织在在途单据[%s]中做了停用操作，不能调整到该组织下，请修改。", billDy.getString("billno")));
        }

        if(!SystemParamHelper.getAllowTobeDisableChg(needRevisedHisOrg.getLong("org.id"))) {
            if (parentDy.getBoolean("tobedisableflag")) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("EnableReviseValidator_4", "上级行政组织已待停用，请修改。"));
            }
            //上级行政组织在在途单据中做了待停用操作，不能调整到该组织下
            DynamicObject tobeDisableFlagDy = HOMSAdminOrgBillRepository.getInstance().getOrgWillEnableBill(parentDy.getLong("boid"));
            // The to-be-disabled bill only counts for the current version and only when it carries
            // a non-empty bill number.
            if (reviseValidateData.isCurrentVersion() && tobeDisableFlagDy != null && !HRStringUtils.isEmpty(tobeDisableFlagDy.getString("billno"))) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("EnableReviseValidator_3", "上级行政组在在途单据[%s]中做了待停用操作，不能调整到该组织下，请修改。", tobeDisableFlagDy.getString("billno")));
            }
        }

    }


}
