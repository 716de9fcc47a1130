/*
 * Turns administrative-org rows from bulk-change bills or single edits into headcount-strategy
 * requests on the OrgStrategyService singleton: add, change, disable or enable. The add path reads
 * the current-version structure rows of the bill's orgs ordered by level and reduces each to an
 * empty haos_adminorghr object holding only its id and a parent id. The change paths compare the
 * parent and the standard org type before and after the change, and only orgs where one of them
 * differs reach changeOrgStrategy. Disable and enable just forward the bill rows' org bo ids.
 */
package kd.hr.homs.business.service.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.bean.StrategyChangeBo;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织编制策略辅助类
 */
public class OrgStrategyHelper {

    public static final String ADMIN_ORG_BO_ID_TAG_FROM_BILL = "adminorg.boid";
    public static final String PARENT_ORG_BO_ID_TAG_FROM_BILL = "parentorg.boid";

    /**
     * 批量异动基础添加编制策略
     *
     * @param orgList 请求参数
     */
    public static void addStrategy4BatchModify(List<DynamicObject> orgList) {
        // Bill rows carry the org's bo id under adminorg.boid; the structure query below filters
        // on those values.
        List<Long> adminOrgBoIdList = orgList.stream().map(dyn -> dyn.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))
                .collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Restricts the structure rows to the current version, so each org should yield one row
        // with its present parent.
        QFilter adminBoIdOrgFilter = new QFilter("adminorg", "in", adminOrgBoIdList),
                currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // The parent bo id is selected under the alias parentorg.boid, which is the key the
        // single-argument convert4BatchModify reads back; rows come back sorted by level, and that
        // order is kept in the list handed to addOrgStrategy.
        DynamicObjectCollection sortAdminOrgColl =
                serviceHelper.queryOriginalCollection(ADMIN_ORG_BO_ID_TAG_FROM_BILL + ","
                                + "adminorg.parentorg.boid" + " " + PARENT_ORG_BO_ID_TAG_FROM_BILL,
                        new QFilter[]{adminBoIdOrgFilter, currentVersionFilter}, "level");
        List<DynamicObject> collect = sortAdminOrgColl.stream()
                .map(OrgStrategyHelper::convert4BatchModify).collect(Collectors.toList());
        OrgStrategyService.getInstance().addOrgStrategy(collect);
    }

    /**
     * 批量异动基础变更编制策略
     *
     * @param orgList 请求参数
     */
    public static void changeStrategy4BatchModify(List<DynamicObject> orgList) {
        // Looks up the pre-change detail rows by version id (adminorg.id), while the bill rows are
        // later matched to them by bo id.
        QFilter idFilter = new QFilter(
                "id",
                "in",
                orgList.stream()
                        .map(dy -> dy.getLong("adminorg.id"))
                        .collect(Collectors.toList())
        );
        final String entityAndField = "id, boid, parentorg.id, adminorgtype.adminorgtypestd.id";
        DynamicObjectCollection preDynamicObjectCollection = QueryServiceHelper.query(
                "haos_adminorgdetail",
                entityAndField,
                new QFilter[] {idFilter}
        );
        // Collectors.toMap throws IllegalStateException if two fetched rows share a boid.
        Map<Long, DynamicObject> idVsDy = preDynamicObjectCollection.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // A bill row whose bo id has no fetched detail row maps to null and is dropped. For
        // example, with parent 100 both before and after and type 5 changing to 7, only
        // isOrgTypeChange is true, so the org is still sent.
        List<StrategyChangeBo> strategyChangeBoList = orgList.stream()
                .map(
                        newAdminOrg -> convert4BatchModify(
                                newAdminOrg,
                                idVsDy.get(newAdminOrg.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))
                        )
                )
                .filter(Objects::nonNull)
                .filter(
                        model -> model.isParentChange() || model.isOrgTypeChange()
                )
                .collect(Collectors.toList());
        OrgStrategyService.getInstance().changeOrgStrategy(strategyChangeBoList);
    }

    /**
     * 修改组织-变更行政组织编制策略
     *
     * @param oldDy 修改前组织信息
     * @param newDy 修改组织信息
     */
    public static void changeStrategyModify(DynamicObject oldDy, DynamicObject newDy) {
        StrategyChangeBo bo = convertModify(oldDy, newDy);
        // An edit that changes neither parent nor org type sends nothing to the strategy service.
        if (bo.isParentChange() || bo.isOrgTypeChange()) {
            OrgStrategyService.getInstance().changeOrgStrategy(Collections.singletonList(bo));
        }
    }

    /**
     * 变更编制策略,取消编制
     *
     * @param orgList 请求参数
     */
    public static void disableStrategy4BatchModify(List<DynamicObject> orgList) {
        OrgStrategyService.getInstance()
                .disableOrgStrategy(orgList.stream().map(dy -> dy.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))
                        .collect(Collectors.toList()));
    }

    /**
     * 变更编制策略,设置编制
     *
     * @param orgList 请求参数
     */
    public static void enableStrategy4BatchModify(List<DynamicObject> orgList) {
        OrgStrategyService.getInstance()
                .enableOrgStrategy(orgList.stream().map(dy -> dy.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL))
                        .collect(Collectors.toList()));
    }

    /**
     * 转换动态对象, 该对象只包括一个父行政组织, 其他默认
     *
     * @param newAdminOrg 批量新增异动对象
     * @return DynamicObject 新增行政组织人力模型动态对象
     */
    private static DynamicObject convert4BatchModify(DynamicObject newAdminOrg) {
        // Both objects come from the haos_adminorghr model; the parent object gets only its id
        // set, and every other field keeps the empty object's value.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject adminOrg = hrBaseServiceHelper.generateEmptyDynamicObject();
        DynamicObject parentOrg = hrBaseServiceHelper.generateEmptyDynamicObject();
        parentOrg.set("id", newAdminOrg.get("parentorg.boid"));
        adminOrg.set("id", newAdminOrg.getLong(ADMIN_ORG_BO_ID_TAG_FROM_BILL));
        adminOrg.set("parent", parentOrg);
        return adminOrg;
    }

    /**
     * 转换为变更行政组织的模型
     *
     * @param newAdminOrg 变更后行政组织
     * @param oldAdminOrg 变更前行政组织
     * @return 变更行政组织的模型
     */
    private static StrategyChangeBo convert4BatchModify(DynamicObject newAdminOrg, DynamicObject oldAdminOrg) {
        // Returning null lets the stream caller drop unmatched orgs through its nonNull filter.
        if (newAdminOrg == null || oldAdminOrg == null) {
            return null;
        }
        StrategyChangeBo strategyChangeBo = new StrategyChangeBo();
        strategyChangeBo.setOrgTeamId(newAdminOrg.getLong("adminorg.boid"));
        // Both flags start false, so the caller's filter keeps the model only if one of the checks
        // below sets a flag.
        strategyChangeBo.setParentChange(false);
        strategyChangeBo.setOrgTypeChange(false);

        // The new parent comes from the bill's parentorg.boid and the old one from the detail
        // row's parentorg.id. If new is 200 and old is 100, parentChange becomes true and the
        // parent org team id becomes 200.
        long newParent = newAdminOrg.getLong("parentorg.boid");
        long oldParent = oldAdminOrg.getLong("parentorg.id");
        if (newParent != oldParent) {
            strategyChangeBo.setParentChange(true);
            strategyChangeBo.setParentOrgTeamId(newParent);
        }
        long newOrgType = newAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        long oldOrgType = oldAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        // Both the old and new type ids are recorded, but only when they differ, e.g. old 5 and
        // new 7.
        if (newOrgType != oldOrgType) {
            strategyChangeBo.setOrgTypeChange(true);
            strategyChangeBo.setOldOrgTypeId(oldOrgType);
            strategyChangeBo.setOrgTypeId(newOrgType);
        }
        return strategyChangeBo;
    }

    /**
     * 组织修改，要判断组织类型和父行政组织是否有变化
     *
     * @param oldAdminOrg 修改前的组织
     * @param newAdminOrg 修改后的组织
     * @return 变更请求
     */
    private static StrategyChangeBo convertModify(DynamicObject oldAdminOrg, DynamicObject newAdminOrg) {
        StrategyChangeBo bo = new StrategyChangeBo();
        // Unlike the batch version, both rows read the parent under parentorg.boid, and the org id
        // is taken from the old row's boid.
        bo.setOrgTeamId(oldAdminOrg.getLong("boid"));
        long newParent = newAdminOrg.getLong(PARENT_ORG_BO_ID_TAG_FROM_BILL);
        if (newParent != oldAdminOrg.getLong(PARENT_ORG_BO_ID_TAG_FROM_BILL)) {
            bo.setParentChange(true);
            bo.setParentOrgTeamId(newParent);
        }
        long newOrgType = newAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        long oldOrgType = oldAdminOrg.getLong("adminorgtype.adminorgtypestd.id");
        if (newOrgType != oldOrgType) {
            bo.setOrgTypeChange(true);
            bo.setOldOrgTypeId(oldOrgType);
            bo.setOrgTypeId(newOrgType);
        }
        return bo;
    }
}
