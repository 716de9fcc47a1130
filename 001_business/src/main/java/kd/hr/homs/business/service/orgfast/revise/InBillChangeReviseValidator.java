/*
 * Blocks revising an org that already sits in a pending batch bill of certain change types. It
 * loads the change-type id-to-name map and scans the bill rows carried by ReviseValidateData. It
 * adds one message per row for this org whose change type is in the blocking set, naming the bill
 * and the change type.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillChangeReviseValidator extends ReviseValidator{

    /**
     * Change-type ids that block revision are disable, info, parent, merge and split; any id
     * outside this set is ignored.
     */
    private static Set<Long> changeScenes = new HashSet<>(Arrays.asList(
            OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE,
            OrgBatchChgBillConstants.CHANGE_SCENE_INFO,
            OrgBatchChgBillConstants.CHANGE_SCENE_PARENT,
            OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
            OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT));



    @Override
    public void valid(ReviseValidateData reviseValidateData){

        Map<Long, String> changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");

        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        String orgName = needRevisedHisOrg.getString("name");
        long orgId = needRevisedHisOrg.getLong("id");

        for(OrgBatchCheckDto dto : reviseValidateData.getCheckDtoList()){
            long billOrgId = dto.getOrgId();
            // Rows are matched on the record's id, not on its boid.
            if(billOrgId != orgId){
                continue;
            }


            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            if(changeScenes.contains(changeTypeId)){
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillChangeReviseValidator_0", "[%s]已存在单据[%s] 的[%s]中，需等单据生效后再进行修订。", orgName, billNo, changeTypeIdNameMap.get(changeTypeId)));
            }
        }
    }

}
