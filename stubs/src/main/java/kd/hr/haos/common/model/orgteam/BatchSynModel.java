// Stand-in for the admin-org module's org team sync model (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.orgteam;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** What an org team sync writes: the teams to save and the teams whose parent or info changed. */
public class BatchSynModel {
    private List<DynamicObject> saveList = Collections.emptyList();
    private List<DynamicObject> chgParentList = Collections.emptyList();
    private List<DynamicObject> chgInfoList = Collections.emptyList();
    private Map<Long, Date> esDateBoIdMap = Collections.emptyMap();

    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<DynamicObject> saveList) {
        this.saveList = saveList;
    }

    public List<DynamicObject> getChgParentList() {
        return chgParentList;
    }

    public void setChgParentList(List<DynamicObject> chgParentList) {
        this.chgParentList = chgParentList;
    }

    public List<DynamicObject> getChgInfoList() {
        return chgInfoList;
    }

    public void setChgInfoList(List<DynamicObject> chgInfoList) {
        this.chgInfoList = chgInfoList;
    }

    public Map<Long, Date> getEsDateBoIdMap() {
        return esDateBoIdMap;
    }

    public void setEsDateBoIdMap(Map<Long, Date> esDateBoIdMap) {
        this.esDateBoIdMap = esDateBoIdMap;
    }

    private List<DynamicObject> newList = Collections.emptyList();
    private List<DynamicObject> statusChgList = Collections.emptyList();
    private long strucrProjectId;
    private long eventId;
    private Map<Long, Long> firstVersionMap = Collections.emptyMap();
    private Map<Long, Long> newOtBoVsStructBo = Collections.emptyMap();
    private kd.hr.haos.common.model.ChangeRootData changeRootData;

    public List<DynamicObject> getNewList() {
        return newList;
    }

    public void setNewList(List<DynamicObject> newList) {
        this.newList = newList;
    }

    public List<DynamicObject> getStatusChgList() {
        return statusChgList;
    }

    public void setStatusChgList(List<DynamicObject> statusChgList) {
        this.statusChgList = statusChgList;
    }

    public void setStrucrProjectId(long strucrProjectId) {
        this.strucrProjectId = strucrProjectId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setFirstVersionMap(Map<Long, Long> firstVersionMap) {
        this.firstVersionMap = firstVersionMap;
    }

    public void setNewOtBoVsStructBo(Map<Long, Long> newOtBoVsStructBo) {
        this.newOtBoVsStructBo = newOtBoVsStructBo;
    }

    public void setChangeRootData(kd.hr.haos.common.model.ChangeRootData changeRootData) {
        this.changeRootData = changeRootData;
    }
}
