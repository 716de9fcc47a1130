/*
 * Holds the state that the org batch change checks share, as one serializable bean of plain
 * getters and setters. OrgBatchBillConverter writes the bill's own disabled, to-be-disabled,
 * to-enable and parent-entry organizations into it and reads operateType and effectDate when it
 * builds check objects. The collection setters store the given instance rather than a copy, so
 * later changes made by the converter remain visible through the getters. The disabled-org map has
 * two accessor pairs, one named "Set" and one named "Map", and both read and write the same field.
 */
package kd.hr.homs.business.service.validcommon;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 功能描述:组织异动缓存模型
 */
public class OrgBatchCheckCacheModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -6583090389764760231L;

    /**
     * 操作类型
     */
    private int operateType;

    /**
     * 校验类型
     */
    private String checkType;

    /**
     * 变更类型
     */
    private String changeType;

    /**
     * 当前单据id
     */
    private Long currentBillId;

    /**
     * 变更日期
     */
    private Date effectDate;

    /**
     * 单据组织数据集合
     */
    private List<OrgBatchCheckDto> billOrgList;

    /**
     * 当前组织数据集合
     */
    private DynamicObjectCollection currentOrgColl;

    /**
     * 操作任务数据
     */
    private DynamicObject[] operateTaskArr;

    /**
     * 自己的失效单位
     */
    private Map<Long, String> ownDisableOrgIdMap;

    /**
     * 自己的待失效单位
     */
    private Map<Long, String> ownTobeDisableOrgIMap;

    /**
     * 自己的待启用单位
     */
    private List<OrgBatchCheckDto> ownEnableOrgList;

    /**
     * 异动组织(父级)
     */
    private Set<Long> parentEntryIds;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 原始单据数据
     */
    private DynamicObject originalDynamicObject;

    /**
     * 是否合并拆分
     */
    private boolean isMergeSplitFlag;


    /**
     * The boolean field is named isMergeSplitFlag, so its accessors are isMergeSplitFlag and
     * setMergeSplitFlag.
     */
    public boolean isMergeSplitFlag() {
        return isMergeSplitFlag;
    }

    public void setMergeSplitFlag(boolean mergeSplitFlag) {
        isMergeSplitFlag = mergeSplitFlag;
    }

    public Map<Long, String> getOwnDisableOrgIdMap() {
        return ownDisableOrgIdMap;
    }

    public void setOwnDisableOrgIdMap(Map<Long, String> ownDisableOrgIdMap) {
        this.ownDisableOrgIdMap = ownDisableOrgIdMap;
    }

    public DynamicObject getOriginalDynamicObject() {
        return originalDynamicObject;
    }

    public void setOriginalDynamicObject(DynamicObject originalDynamicObject) {
        this.originalDynamicObject = originalDynamicObject;
    }

    public Set<Long> getParentEntryIds() {
        return parentEntryIds;
    }

    public void setParentEntryIds(Set<Long> parentEntryIds) {
        this.parentEntryIds = parentEntryIds;
    }

    /**
     * With this constructor operateType stays 0, so putOwnEnableFieldMap never takes its new-org
     * branch, which needs 2.
     */
    public OrgBatchCheckCacheModel() {
    }

    /**
     * Sets operateType at construction, the value putOwnEnableFieldMap compares with 2.
     */
    public OrgBatchCheckCacheModel(int operateType) {
        this.operateType = operateType;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * For new-org rows under operateType 2 this date becomes the row's bsed instead of the org's
     * own date.
     */
    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * Alias of getOwnDisableOrgIdMap; both return the same field.
     */
    public Map<Long, String> getOwnDisableOrgIdSet() {
        return ownDisableOrgIdMap;
    }

    /**
     * Alias of setOwnDisableOrgIdMap; OrgBatchBillConverter writes the disabled map through this
     * setter.
     */
    public void setOwnDisableOrgIdSet(Map<Long, String> ownDisableOrgIdMap) {
        this.ownDisableOrgIdMap = ownDisableOrgIdMap;
    }

    public Map<Long, String> getOwnTobeDisableOrgIMap() {
        return ownTobeDisableOrgIMap;
    }

    public void setOwnTobeDisableOrgIMap(Map<Long, String> ownTobeDisableOrgIMap) {
        this.ownTobeDisableOrgIMap = ownTobeDisableOrgIMap;
    }

    public Long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(Long currentBillId) {
        this.currentBillId = currentBillId;
    }

    public DynamicObjectCollection getCurrentOrgColl() {
        return currentOrgColl;
    }

    public void setCurrentOrgColl(DynamicObjectCollection currentOrgColl) {
        this.currentOrgColl = currentOrgColl;
    }

    /**
     * The converter appends to the returned list, so callers holding it see those additions.
     */
    public List<OrgBatchCheckDto> getOwnEnableOrgList() {
        return ownEnableOrgList;
    }

    public void setOwnEnableOrgList(List<OrgBatchCheckDto> ownEnableOrgList) {
        this.ownEnableOrgList = ownEnableOrgList;
    }

    public List<OrgBatchCheckDto> getBillOrgList() {
        return billOrgList;
    }

    public void setBillOrgList(List<OrgBatchCheckDto> billOrgList) {
        this.billOrgList = billOrgList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public DynamicObject[] getOperateTaskArr() {
        return operateTaskArr;
    }

    public void setOperateTaskArr(DynamicObject[] operateTaskArr) {
        this.operateTaskArr = operateTaskArr;
    }
}
