// Stand-in for the admin-org module's project team org change model (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.prj;

import java.util.Date;

import kd.hr.haos.common.util.LocalDateRange;

/** An admin org whose change the project teams under it follow. */
public class ProjectTeamOrgChangeModel {
    private long adminOrgBo;
    private Date effectDate;
    private long buId;
    private LocalDateRange effectRange;

    public long getAdminOrgBo() {
        return adminOrgBo;
    }

    public void setAdminOrgBo(long adminOrgBo) {
        this.adminOrgBo = adminOrgBo;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public long getBuId() {
        return buId;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }
}
