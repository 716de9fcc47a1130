// Stand-in for the admin-org module's other structure changes of one project (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.otherstruct.model;

import java.util.Date;
import java.util.List;

public class OtherStructEntity {
    private final List<OtherStructVO> otherStructVOList;
    private long structProjectId;
    private String enable;
    private Date effectDate;
    private boolean includeVirtual;
    private Boolean deleteFlag;

    public OtherStructEntity(List<OtherStructVO> otherStructVOList) {
        this.otherStructVOList = otherStructVOList;
    }

    public List<OtherStructVO> getOtherStructVOList() {
        return otherStructVOList;
    }

    public long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setIncludeVirtual(boolean includeVirtual) {
        this.includeVirtual = includeVirtual;
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
