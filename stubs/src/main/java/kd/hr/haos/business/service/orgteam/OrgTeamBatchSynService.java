// Stand-in for the admin-org module's org team batch sync (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgteam;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves the org team versions of the model, then brings the current team records of the new,
 * parent-changed, info-changed and status-changed orgs in line with their org's parent, struct
 * number and enable status, for the changes that have started by today.
 */
public class OrgTeamBatchSynService {
    private static final String ENTITY = "haos_adminorgteam";
    private BatchSynModel batchSynModel;

    public void setBatchSynModel(BatchSynModel batchSynModel) {
        this.batchSynModel = batchSynModel;
    }

    public void syn() {
        if (!batchSynModel.getSaveList().isEmpty()) {
            HisVersionParamBo paramBo = new HisVersionParamBo();
            paramBo.setEntityNumber(ENTITY);
            paramBo.setHisDyns(batchSynModel.getSaveList().toArray(new DynamicObject[0]));
            HisVersionParamListBo listBo = new HisVersionParamListBo();
            listBo.setEventId(batchSynModel.getEventId());
            listBo.setListHisVersionParamBo(Collections.singletonList(paramBo));
            HisModelController.getInstance().batchHisVersionChange(listBo);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        for (List<DynamicObject> list : new List[]{batchSynModel.getNewList(), batchSynModel.getChgParentList(),
                batchSynModel.getChgInfoList(), batchSynModel.getStatusChgList()}) {
            for (DynamicObject ot : list) {
                DynamicObject team = helper.queryOne(ot.getLong("boid"));
                if (team == null || ot.getDate("bsed") != null && ot.getDate("bsed").after(new Date())) {
                    continue;
                }
                team.set("parentorg", ot.get("parentid"));
                team.set("structnumber", ot.get("structnumber"));
                if (ot.get("enable") != null) {
                    team.set("enable", ot.get("enable"));
                }
                helper.save(new DynamicObject[]{team});
            }
        }
    }
}
