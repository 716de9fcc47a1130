/*
 * Checks that the admin orgs directly below a revised company or department have a type standard
 * allowed under it. valid takes the subordinates from the full overlap array, keeping only those
 * whose parent boid is this org, or else uses the type-specific overlap array as returned.
 * validDownLayer adds one CalibratorBean for the first disallowed child, and checking then stops.
 */
package kd.hr.homs.business.service.orgfast.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织下四颗树拦截校验
 */
public class DownFourLayerReviseValidator extends ReviseValidator{


    @Override
    protected void valid(ReviseValidateData reviseValidateData){
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject adminOrgType = needRevisedHisOrg.getDynamicObject("adminorgtype");
        // Without a type there is nothing to check the children against.
        if(adminOrgType == null){
            return;
        }

        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        long orgBoId = needRevisedHisOrg.getLong("boid");

        if(overLapAdminArray != null){
            for (DynamicObject dyn : overLapAdminArray) {

                // The full array holds every overlapping org, so only the direct children of this
                // org are checked.
                if(dyn.getLong("parentorg.boid") == orgBoId){
                    // Checking stops at the first violation, so at most one message is added per
                    // run.
                    if(validDownLayer(dyn, orgtypeStdId, reviseValidateData, orgTypeName)) return;
                }
            }
        }else {
            DynamicObject[] overLapAdminOrgTypeArray = reviseValidateData.getOverLapAdminOrgTypeArray();
            if(overLapAdminOrgTypeArray == null || overLapAdminOrgTypeArray.length == 0) {
                return;
            }
            for (DynamicObject dyn : overLapAdminOrgTypeArray) {
                if(validDownLayer(dyn, orgtypeStdId, reviseValidateData, orgTypeName)) return;
            }
        }
    }

    private boolean validDownLayer(DynamicObject dyn, long orgtypeStdId, ReviseValidateData reviseValidateData, String orgTypeName) {
        String orgType = null;
        long orgTypeStd = dyn.getLong("adminorgtype.adminorgtypestd.id");
        // Only company and department parents restrict their children; for example, a company
        // child whose type standard is outside LEVEL4_LOWER_COMPANY sets orgType to the name of
        // the allowed types.
        if(AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(orgTypeStd)){
            // Without a name map the text "null" is used, which is non-empty, so the violation is
            // still reported.
            orgType = reviseValidateData.getAdminOrgTypeNameMap() == null ? "null" :
                    reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_company");
        }else if(AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(orgTypeStd)){
            orgType = reviseValidateData.getAdminOrgTypeNameMap() == null ? "null" :
                    reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_dept");
        }

        // orgType stays null for allowed children and for parents that are neither company nor
        // department, so no message is added in those cases.
        if(HRStringUtils.isNotEmpty(orgType)){

            reviseValidateData.getCalibratorBeans().add(
                    new CalibratorBean("DownFourLayerReviseValidator_0",
                            "行政组织类型[%1$s]的下级行政组织类型只能为%2$s ,请修改", new Object[]{orgTypeName, orgType}));
            return true;
        }
        return false;
    }


}
