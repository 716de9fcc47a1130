// Stand-in for the HR base platform's batch history version parameter (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class HisVersionParamListBo {
    private boolean atomicTrans = true;
    private long eventId;
    private List<HisVersionParamBo> listHisVersionParamBo;

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }
}
