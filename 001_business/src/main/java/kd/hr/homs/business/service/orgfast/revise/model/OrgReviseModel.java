/*
 * Wraps the admin-org row being revised, loads and caches the version each related entity had on
 * that row's bsed, and collects the rows to write back. The constructor compares the revised row
 * with the stored admin-org version and fixes the name, parent and establishment-date change flags
 * once; callers set the org-type flag later. Result rows are grouped by entity type name in three
 * maps: first-level, sub-level and final. getNewDy lazily seeds the final map from the cached
 * history versions.
 */
package kd.hr.homs.business.service.orgfast.revise.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.adorg.OtherRepository;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseCompareService;

/**
 * 组织修订用到的数据模型
 */
public class OrgReviseModel {

    /**
     * 当前修订的行政组织数据
     */
    private final DynamicObject dy;

    /**
     * 对应不同的dy 的原始版本
     * key实体名称
     */
    private final Map<String, DynamicObject> dyHisMap = new HashMap<>(8);
    

    /**
     * 成立日期是否有更改
     */
    private final boolean isEstablishmentDateChanged;
    /**
     * 上级组织是否有更改
     */
    private final boolean isParentChanged;

    /**
     * 名称是否发生变化
     */
    private final boolean isNameChanged;

    /**
     * 组织类型是否发生变化
     */
    private boolean isOrgTypeStdChanged;

    /**
     * 子级需要更新的实体的集合
     */
    private final Map<String, List<DynamicObject>> subResultMap = new HashMap<>(8);
    /**
     * 最终需要更新的实体的集合
     */
    private final Map<String, List<DynamicObject>> resultMap = new HashMap<>(8);
    /**
     * 第一级(当前修改的组织的相关的)需要更新的实体的集合
     */
    private final Map<String, List<DynamicObject>> resultFirstMap = new HashMap<>(8);

    public OrgReviseModel(DynamicObject dy) {
        // 无上级组织，确定无上级组织的格式处理
        if ("1".equals(dy.getString("isfirstversionnoparent"))) {
            // This is done before the comparisons below run, so the parent check sees the cleared
            // parent.
            dy.set("parentorg", null);
        }
        // dy must be assigned before getHisDy is called, because getHisDy reads boid and bsed from
        // this field.
        this.dy = dy;
        DynamicObject hisOrgDy =  getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Both dates are cut to the day, so only a change of calendar day counts as a change, not
        // a change of time of day.
        Date hisEsDate = HRDateTimeUtils.truncateDate(hisOrgDy.getDate("establishmentdate"));
        Date currentEsDate = HRDateTimeUtils.truncateDate(dy.getDate("establishmentdate"));
        isEstablishmentDateChanged = currentEsDate.compareTo(hisEsDate) != 0;
        isParentChanged = dy.getLong("parentorg.boid") != hisOrgDy.getLong("parentorg.boid");
        // 显示名称变化判断
        List<String> name = AdminOrgReviseCompareService.compare(dy, hisOrgDy, Collections.singletonList("name"));
        // compare returns the listed fields that differ, so any entry means the name changed.
        isNameChanged = name.size()!=0;
    }

    public boolean isNameChanged() {
        return isNameChanged;
    }

    public boolean isOrgTypeStdChanged() {
        return isOrgTypeStdChanged;
    }

    public void setOrgTypeStdChanged(boolean orgTypeStdChanged) {
        isOrgTypeStdChanged = orgTypeStdChanged;
    }

    public boolean isEstablishmentDateChanged() {
        return isEstablishmentDateChanged;
    }

    public boolean isParentChanged() {
        return isParentChanged;
    }

    public DynamicObject getDy() {
        return this.dy;
    }

    /**
     * The method is final, so the constructor's call cannot reach a subclass override. Each entity
     * name is loaded at most once. A null result is cached too, because containsKey is checked
     * rather than the value.
     */
    public final DynamicObject getHisDy(String entityName) {
        if (dyHisMap.containsKey(entityName)) {
            return dyHisMap.get(entityName);
        }
        // Every branch looks up by the business id and bsed of the revised row, so each history
        // row is the version in force on that date.
        Long boId = dy.getLong("boid");
        Date date = dy.getDate("bsed");
        DynamicObject hisDy;
        if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(entityName)) {
            hisDy = AdOrgRepository.getInstance().loadByBoIdAndDate(boId, date);
        } else if ("haos_orgteamcooprel".equals(entityName)) {
            // Like the other entities, the affiliation relation is the one in force on dy's bsed.
            hisDy = TeamCoopRelRepository.getInstance().getAffiliationCoopRelBySourceOrg(boId, date);
        } else if (AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey().equals(entityName)) {
            hisDy = AdminOrgStructRepository.getInstance().loadByAdminOrgAndDate(boId, date);
        } else {
            // Any other entity name falls through to the generic repository, keyed by the entity
            // name.
            hisDy = OtherRepository.getInstance().loadByAdminOrgAndDate(entityName, boId, date);
        }
        dyHisMap.put(entityName, hisDy);
        return hisDy;
    }


    public void setFirstResultDy(DynamicObject dy) {
        addDy(resultFirstMap, dy);
    }

    public void setResultDy(DynamicObject dy) {
        addDy(resultMap, dy);
    }

    public void setSubResultDy(DynamicObject dy) {
        addDy(subResultMap, dy);
    }

    public Map<String, List<DynamicObject>> getResultMap() {
        return resultMap;
    }

    public Map<String, List<DynamicObject>> getSubResultMap() {
        return subResultMap;
    }

    public DynamicObject getResultDy(String entityName, Long id) {
        List<DynamicObject> list = resultMap.get(entityName);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // Matches on the id field; if several rows share an id, the first one added wins. A null
        // id fails on unboxing.
        return list.stream().filter(resultDy -> resultDy.getLong("id") == id).findFirst().orElse(null);
    }

    /**
     * 获取结果实体，不存在时从历史版本复制创建并加入结果集合
     *
     * @param entityName 实体名
     * @param id 实体id
     * @return 结果
     */
    public DynamicObject getNewDy(String entityName, Long id) {
        DynamicObject newDy = getResultDy(entityName, id);
        if (newDy == null) {
            // A history version must exist for this entity, since its type and values seed the new
            // row.
            DynamicObject hisOrgDy = getHisDy(entityName);
            newDy = new DynamicObject(hisOrgDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(hisOrgDy, newDy);
            if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(entityName)) {
                newDy.set("sourcevid", hisOrgDy.getLong("id"));
            }
            // The new row takes the history row's id, so later calls find it in resultMap instead
            // of copying again. The admin-org row also records that id as sourcevid.
            newDy.set("id", hisOrgDy.getLong("id"));
            setResultDy(newDy);
        }
        return newDy;
    }

    private void addDy(Map<String, List<DynamicObject>> map, DynamicObject dy) {
        // Rows are grouped by their entity type name, so the maps are keyed the same way as
        // getHisDy and getNewDy.
        List<DynamicObject> list = map.computeIfAbsent(dy.getDynamicObjectType().getName(), v -> new ArrayList<>(16));
        list.add(dy);
    }

    public Map<String, List<DynamicObject>> getResultFirstMap() {
        return resultFirstMap;
    }

    public Map<String, DynamicObject> getDyHisMap() {
        return dyHisMap;
    }
}
