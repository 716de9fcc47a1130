/*
 * Static helpers behind the batch administrative-organization adjustment bill and its chart views.
 * They build organization lookup filters, open the modal pages for add, info, parent, split and
 * merge changes, and read and write staged rows in homs_batchorgentity. Each staged row is keyed
 * by bill id and admin org and carries a mergesplitstatus: "0" marks a change waiting to be
 * committed, "1" marks an org waiting to be dropped, and "2" marks a row already committed by
 * dealUnSaveAndDeleteData. Chart nodes and change types are resolved from staged rows first and
 * from the bill's entryentity_add/parent/info/disable rows second. dealUnSaveAndDeleteData fills
 * two org id sets, and delAndAddEntry takes sets of that shape to delete and recreate the bill's
 * entry rows.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;
import kd.hr.homs.business.service.orgbatch.strategy.AdminOrgBatchViewStrategyContext;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchBillConverter;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChgOrgInfoDto;
import kd.hr.homs.common.model.OrgCubeTreeNode;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no instance state; the only shared state is the two public static helper fields below.
 */
public class AdminOrgBatchChartBaseHelper {


    /**
     * Shared, non-final helper for the staged change table; most staged-row queries, saves and
     * deletes in this class go through it, so reassigning it would redirect them all.
     */
    public static HRBaseServiceHelper HOMS_BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");
    public static HRBaseServiceHelper HAOS_ADMINORGDETAIL_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");


    /**
     * 初始化变更场景与原因
     */
    public static void initChangeSceneAndReason(IFormView view, Long changeTypeId, Long orgId) {
        // An already chosen scene is left untouched, so the defaulting below runs only while
        // changescene is empty.
        DynamicObject changeSceneDy = view.getModel().getDataEntity().getDynamicObject("changescene");
        if (changeSceneDy != null) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_changescene");
        // Candidate scenes must be in status C, enabled, of the given change type and visible to
        // business unit orgId through the base-data filter; the enable scene is excluded
        // explicitly.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Character.valueOf('1'));
        filter.and("orgchangetype.id", "=", changeTypeId);
        filter.and(BaseDataHelper.getBaseDataFilter("haos_changescene", orgId.longValue()));
        //排除启用变更场景
        filter.and("id", "!=", OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE);

        DynamicObject[] changeSceneDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // A scene is defaulted only when exactly one candidate matches; zero or several matches
        // leave changescene empty, e.g. two scenes for the same change type mean the user has to
        // pick one.
        if (changeSceneDys.length == 1) {
            changeSceneDy = changeSceneDys[0];
        }
        // With no scene, the reason field is disabled and nothing else is written to the model.
        if (changeSceneDy == null) {
            view.setEnable(Boolean.FALSE, new String[]{"changereason"});
            return;
        }
        // The scene is written before the reason is derived from it, and both go through the same
        // view model.
        view.getModel().setValue("changescene", changeSceneDy);
        initChangeReasonByChangeScene(view.getModel(), changeSceneDy, orgId);
    }

    /**
     * Defaults changereason from the scene's multi-select reason list only when that list holds
     * exactly one entry. That entry's fbasedataid.id is re-checked against status C, enabled and
     * the base-data filter for orgId, and the field stays unchanged if the lookup finds nothing.
     * For example, a scene with reasons [r1] sets r1 if r1 is still enabled, while a scene with
     * [r1, r2] or [] sets nothing.
     */
    public static void initChangeReasonByChangeScene(IDataModel model, DynamicObject changeSceneDy, Long orgId) {
        // 变更原因
        DynamicObjectCollection col = changeSceneDy.getDynamicObjectCollection("changereason");
        if (col.size() != 1) {
            return;
        }
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Character.valueOf('1'));
        filter.and(BaseDataHelper.getBaseDataFilter("haos_orgchangereason", orgId.longValue()));
        filter.and("id", "=", Long.valueOf(col.get(0).getLong("fbasedataid.id")));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangereason");
        DynamicObject changeReasonDy = helper.queryOne(new QFilter[]{filter});
        if (changeReasonDy != null) {
            model.setValue("changereason", changeReasonDy);
        }

    }

    /**
     * 获取行政组织f7filter
     *
     * @param newOrgSet      不受状态与权限过滤限制的组织id
     * @param excludeOrgSet  需要排除的组织id
     * @param orgId         业务主体id
     */
    public static ListShowParameter getListShowParameter(Set<Long> newOrgSet, Set<Long> excludeOrgSet, Long orgId,  boolean treeFlag) {
        // Builds a modal admin-org lookup. treeFlag picks the tree-style list form over
        // haos_adminorgf7; otherwise it picks the plain list form over haos_adminorgbatch.
        // treeFlag also decides inside addOrgFilter whether a permission condition is added.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (treeFlag) {
            listShowParameter.setFormId("haos_orgbatchtreelistf7");
            listShowParameter.setBillFormId("haos_adminorgf7");
        } else {
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.setBillFormId("haos_adminorgbatch");
        }
        listShowParameter.setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        StyleCss cssValue = new StyleCss();
        // The dialog size is fixed at 1000 by 580 pixels whatever the caller passes.
        cssValue.setWidth("1000px");
        cssValue.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);

        listShowParameter.setHasRight(true);
        // The filter list is obtained from the list filter parameter and filled in place by
        // addOrgFilter, so the conditions land directly on the returned parameter.
        List<QFilter> filterList = listShowParameter.getListFilterParameter().getQFilters();
        addOrgFilter(filterList, newOrgSet, excludeOrgSet, orgId, treeFlag);
        listShowParameter.setShowApproved(false);
        //查询日期取当天
        Date date = DateUtils.truncate(new Date(), 5);
        listShowParameter.getCustomParams().put("searchdate", date);
        return listShowParameter;
    }

    /**
     * Applies the tree-variant org conditions to an F7 field about to open; treeFlag is passed as
     * true, so no permission condition is added here. The show parameter is cast to
     * ListShowParameter, so the F7 must open a list.
     */
    public static void setF7OrgFilter(BeforeF7SelectEvent event, Set<Long> newOrgSet, Set<Long> excludeOrgSet, Long orgId) {
        AdminOrgBatchChartBaseHelper.addOrgFilter(event.getCustomQFilters(), newOrgSet, excludeOrgSet, orgId, true);
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();

        Date date = DateUtils.truncate(new Date(), 5);
        formShowParameter.getCustomParams().put("searchdate", date);
        formShowParameter.setCaption(ResManager.loadKDString("行政组织", "AdminorgFastChgPlugin_9", "odc-homs-formplugin", new Object[0]));
        formShowParameter.setShowApproved(false);
    }

    /**
     * Appends the shared admin-org conditions to filterList in place, each as its own entry.
     * newOrgSet is OR-ed into the data-status, audit-status, current-version and permission
     * conditions, so orgs it names pass those four whatever their state. Enable, initstatus, the
     * effective-date window, excludeOrgSet and the base-data filter still apply to them.
     */
    private static void addOrgFilter(List<QFilter> filterList, Set<Long> newOrgSet, Set<Long> excludeOrgSet, Long orgId, boolean treeFlag) {
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("initstatus", "=", "2"));
        QFilter authFilter = null;
        if (!treeFlag) {
            // The permission lookup runs only for the non-tree list. When it returns null or the
            // user holds all-org permission, no permission condition is added. The condition
            // compares boid, not the version id, against the permitted orgs.
            AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuthByPermItemId("47156aff000000ac");
            if (permResult != null && !permResult.isHasAllOrgPerm()) {
                authFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
            }
        }

        // Excluded ids are matched by version id; a null or empty set adds no condition.
        if (!CollectionUtils.isEmpty(excludeOrgSet)) {
            QFilter disableOrgFilter = new QFilter("id", "not in", excludeOrgSet);
            filterList.add(disableOrgFilter);
        }
        // 生效、失效构建批量调整单取行政组织
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList(
                EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // Only versions whose bsed to bsled window contains today are listed; e.g. a version valid
        // until yesterday is dropped even when its datastatus is effecting, and newOrgSet does not
        // lift this rule.
        Date effDate = DateUtils.truncate(new Date(), 5);
        filterList.add(new QFilter("bsed", "<=", effDate));
        filterList.add(new QFilter("bsled", ">=", effDate));
        
        // 已审核
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 最后版本
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", "0");
        // The same id condition is OR-ed into each of the status, version and permission filters
        // before they are added, so an org in newOrgSet passes them while failing status, version
        // or permission.
        if (!CollectionUtils.isEmpty(newOrgSet)) {
            QFilter newOrgFilter = new QFilter("id", "in", newOrgSet);
            if (authFilter != null) {
                authFilter.or(newOrgFilter);
            }
            dataStatusFilter.or(newOrgFilter);
            statusFilter.or(newOrgFilter);
            isCurrentVersion.or(newOrgFilter);
        }

        filterList.add(dataStatusFilter);
        filterList.add(statusFilter);
        filterList.add(isCurrentVersion);
        if (authFilter != null) {
            filterList.add(authFilter);
        }

        // The last condition scopes results to orgs usable by business unit orgId through the
        // base-data rules for haos_adminorgdetail.
        QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", Collections.singletonList(orgId));
        filterList.add(baseDataFilter);
    }


    /**
     * 停用组装保存明细数据
     */
    public static void buildDisableEntityDy(DynamicObject dy, Long billId) {
        // dy must carry adminorg, changescene, changereason and changedescription. The adminorg
        // version id selects the basic info, and its boid keys the department, company, group and
        // cooperation lookups.
        Long adminOrgId = dy.getDynamicObject("adminorg").getLong("id");
        Long boId = dy.getDynamicObject("adminorg").getLong("boid");
        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        // A fresh row is generated and saved on every call, so calling twice for the same org
        // stores two rows.
        DynamicObject entityDy = batchOrgEntityHelper.generateEmptyDynamicObject();
        List<Long> boIdList = Collections.singletonList(boId);
        Map<Long, DynamicObject> orgBoId2DepartmentDynMap = AdminOrgBatchChgHelper.getOrgId2DepartmentDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2CompanyDynMap = AdminOrgBatchChgHelper.getOrgId2CompanyDynMap(boIdList);
        Map<Long, DynamicObject> orgBoId2GroupDynMap = AdminOrgBatchChgHelper.getOrgId2GroupDynMap(boIdList);
        Map<Long, DynamicObject> orgId2BasicInfoDynMap = AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds(Collections.singletonList(adminOrgId));
        Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(boIdList);
        OrgBatchBillSaveHelper helper = OrgBatchBillSaveHelper.getInstance();
        DynamicObject baseInfoDy = orgId2BasicInfoDynMap.get(adminOrgId);
        // adminOrgId must have a basic-info row, because its org-type standard id is read to build
        // the group map that assembleSaveEntryDyn copies into the row.
        Map<String, DynamicObject> groupInfoMap = helper.buildGroupMap4OrgType(baseInfoDy.getLong("adminorgtype.adminorgtypestd.id"),
                boId, orgBoId2CompanyDynMap, orgBoId2GroupDynMap, orgBoId2DepartmentDynMap);
        helper.assembleSaveEntryDyn(entityDy, adminOrgId, baseInfoDy, groupInfoMap, orgBoId2CoopDynsMap.get(boId));
        entityDy.set("billid", billId);
        entityDy.set("changetype", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
        entityDy.set("changescene", dy.get("changescene"));
        entityDy.set("changereason", dy.get("changereason"));
        entityDy.set("changedescription", dy.get("changedescription"));
        // Status "0" stores the row as a pending change, the same state getTeBeSaveDataByOrgId
        // reads and dealUnSaveAndDeleteData later commits to "2".
        entityDy.set("mergesplitstatus", "0");
        batchOrgEntityHelper.save(new DynamicObject[]{entityDy});
    }

    /**
     * Adds targetOrg to the list when its id is not already present, then builds nodes for all
     * entries; a null list is replaced, otherwise the caller's list is modified and must be
     * mutable. For example, ids [5, 7] with target 9 give three nodes, and with target 7 they give
     * two.
     */
    public static List<OrgCubeTreeNode> initOrgNode(List<DynamicObject> list, DynamicObject targetOrg,
                                                    IFormView view) {
        if (list == null) {
            list = new ArrayList<>();
        }
        Set<Long> orgIds = list.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        if (targetOrg != null && !orgIds.contains(targetOrg.getLong("id"))) {
            list.add(targetOrg);
        }
        return getOrgNodes(list, view);
    }

    /**
     * Builds one chart node per org version, taking text and change type from staged rows first
     * and from the bill's entry rows second. AdminOrgMagicHelper then fills further org info. A
     * null or empty input returns an empty list without touching the view.
     */
    public static List<OrgCubeTreeNode> getOrgNodes(List<DynamicObject> list, IFormView view) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        // The bill's id scopes the staged rows, and its entry collections supply the fallback
        // texts.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        Set<Long> orgIdSet = list.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] unSaveAndDeleteDataArr = AdminOrgBatchChartBaseHelper
                .getUnSaveAndDeleteData(Long.valueOf(dataEntity.getLong("id")), orgIdSet,
                        "adminorg,changetype,mergesplitstatus,name");
        // Staged rows are keyed by adminorg id as a string so they match node ids. toMap rejects
        // duplicate keys, so at most one pending ("0" or "1") row per org in the bill is expected.
        Map<String, DynamicObject> unSaveAndDeleteDataMap = Arrays.stream(unSaveAndDeleteDataArr)
                .collect(Collectors.toMap(data -> data.getString("adminorg.id"), data -> data));
        Map<String, Map<String, String>> map = convertEntryToMap(dataEntity);

        List<OrgCubeTreeNode> nodeList = list.stream().map(item -> {
            String id = item.getString("id");
            OrgCubeTreeNode node = new OrgCubeTreeNode(id, item.getString("name"));
            // Both flags are set to "1" for every node regardless of the data behind it.
            node.setMergeOrSplit("1");
            node.setHasPermission("1");
            // A staged row wins over the entries. A "0" row supplies the edited name and the
            // change type number. A "1" row, meaning pending removal, leaves the node with its
            // base name and no change type, and the entries are not consulted for it either.
            if (unSaveAndDeleteDataMap.containsKey(id)) {
                DynamicObject unSaveAndDeleteData = unSaveAndDeleteDataMap.get(id);
                String mergeSplitStatus = unSaveAndDeleteData.getString("mergesplitstatus");
                if (HRStringUtils.equals(mergeSplitStatus, "0")) {
                    node.setText(unSaveAndDeleteData.getString("name"));
                    node.setChangeType(ChangeTypeEnum.getNumberById(unSaveAndDeleteData.getLong("changetype.id")));
                }
            } else {
                // Without a staged row, the entry data from convertEntryToMap is used, including
                // the pre-change name shown as oldName.
                if (map.containsKey(id)) {
                    Map<String, String> infoMap = map.get(id);
                    node.setText(infoMap.get("name"));
                    node.setOldName(infoMap.get("beforename"));
                    node.setChangeType(infoMap.get("changetype"));
                }
            }
            return node;
        }).collect(Collectors.toList());

        Date date = new Date();
        // Further org info is resolved as of the current moment, not the bill's effective date.
        AdminOrgMagicHelper.setOrgInfo(nodeList, date);
        return nodeList;

    }

    /**
     * 用于转换直接从编辑界面获取组织数据
     */
    private static Map<String, Map<String, String>> convertEntryToMap(DynamicObject dataEntity) {
        // Flattens the four entry collections into orgId -> {name, beforename, changetype}. Add
        // rows hold the org id as a plain value and have no previous name, so beforename stays
        // empty. Disable rows have no edited name and reuse the org's current name. A later prefix
        // overwrites an earlier one for the same org; e.g. an org in both info and disable ends
        // with the disable data.
        List<String> entryNamePrefixList = Arrays.asList("add", "parent", "info", "disable");
        Map<String, Map<String, String>> map = new HashMap<>();
        entryNamePrefixList.forEach(prefix -> {
            DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity_" + prefix);
            entities.forEach(entity -> {
                String orgId;
                String oldName = "";
                if (HRStringUtils.equals(prefix, "add")) {
                    orgId = entity.getString("add_adminorg");
                } else {
                    orgId = entity.getString(prefix + "_adminorg.id");
                    oldName = entity.getString(prefix + "_adminorg.name");
                }
                String name;
                if (HRStringUtils.equals(prefix, "disable")) {
                    name = entity.getString(prefix + "_adminorg.name");
                } else {
                    name = entity.getString(prefix + "_name");
                }
                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("name", name);
                infoMap.put("beforename", oldName);
                infoMap.put("changetype", ChangeTypeEnum.getNumberById(entity.getLong(prefix + "_changetype.id")));
                map.put(orgId, infoMap);
            });
        });
        return map;
    }

    /**
     * 初始化编辑界面合并展示
     */
    public static void initOrgMerge(List<DynamicObject> list, DynamicObject targetOrg, IFormView view, String eventName) {
        // Nodes are built against the parent view's bill, while the result is pushed to the custom
        // control of this view.
        List<OrgCubeTreeNode> nodeList = getOrgNodes(list, view.getParentView());
        OrgCubeTreeNode targetOrgNode;
        if (targetOrg == null) {
            targetOrgNode = null;
        } else {
            // The target goes through the same node path so its text and change type reflect
            // staged edits; with no target, null is sent to the control.
            List<OrgCubeTreeNode> targetOrgNodes = getOrgNodes(Collections.singletonList(targetOrg), view.getParentView());
            targetOrgNode = targetOrgNodes.stream().findAny().orElse(null);
        }
        setMergeCustomData(nodeList, targetOrgNode, view, eventName);
    }

    /**
     * Splits nodes by whether their change type equals the disable number: other nodes go to
     * reservedAfterMerge and disable nodes go to disableAfterMerge. groupingBy creates only keys
     * that occur, so a side with no nodes is null in the payload.
     */
    private static void setMergeCustomData(List<OrgCubeTreeNode> nodeList, OrgCubeTreeNode targetOrgNode, IFormView view, String eventName) {
        Map<Boolean, List<OrgCubeTreeNode>> map = nodeList.stream().collect(Collectors.groupingBy(node ->
                HRStringUtils.equals(node.getChangeType(), ChangeTypeEnum.DISABLE.getNumber()), Collectors.toList()));
        List<OrgCubeTreeNode> reservedAfterMergeList = map.get(Boolean.FALSE);
        List<OrgCubeTreeNode> disableAfterMergeList = map.get(Boolean.TRUE);

        // The payload sent to customcontrolap always reports status init, code 200 and an empty
        // error message, with viewStatus EDIT or VIEW as given by getViewStatus.
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> mergeData = new HashMap<>();
        mergeData.put("reservedAfterMerge", reservedAfterMergeList);
        mergeData.put("disableAfterMerge", disableAfterMergeList);
        mergeData.put("targetOrg", targetOrgNode);
        mergeData.put("changeTypeVo", AdminOrgMagicHelper.getOrgChangeTypeVo());
        data.put("data", mergeData);
        data.put("eventName", eventName);
        data.put("eventStatus", "init");
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("viewStatus", AdminOrgBatchChartBaseHelper.getViewStatus(view));
        CustomControl customcontrol = (CustomControl) view.getControl("customcontrolap");
        customcontrol.setData(data);
    }

    /**
     * Returns the pending ("0") staged row of one org in a bill, with only the requested fields.
     */
    public static DynamicObject getTeBeSaveDataByOrgId(Long billId, Long orgId, String field) {
        return getDataByStatus(billId, orgId, field, "0");
    }


    private static DynamicObject getDataByStatus(Long billId, Long orgId, String field, String mergeSplitStatus) {
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "=", mergeSplitStatus)).and(new QFilter("adminorg", "=", orgId));
        return HOMS_BATCHORGENTITY_HELPER.queryOne(field, filter.toArray());
    }

    /**
     * Loads a bill's staged rows in the given statuses. A null or empty orgIdSet means every org
     * in the bill rather than none.
     */
    public static DynamicObjectCollection getEntryCol(Long billId, Set<Long> orgIdSet, String selectFields, List<String> statusList) {
        QFilter filter = new QFilter("billid", "=", billId);
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            filter.and("adminorg", "in", orgIdSet);
        }
        filter.and("mergesplitstatus", "in", statusList);
        return HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection(selectFields, filter.toArray());
    }

    /**
     * Pending rows ("0" and "1") for the given orgs. An empty or null id set returns an empty
     * array without a query, unlike getEntryCol, where an empty set widens the search.
     */
    public static DynamicObject[] getUnSaveAndDeleteData(Long billId, Set<Long> orgIdSet, String field) {
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return new DynamicObject[]{};
        }
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "in", Arrays.asList("0", "1")))
                .and(new QFilter("adminorg", "in", orgIdSet));
        return HOMS_BATCHORGENTITY_HELPER.query(field, filter.toArray());
    }

    /**
     * Same pending rows as above, but for every org in the bill.
     */
    public static DynamicObject[] getUnSaveAndDeleteData(Long billId, String field) {
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "in", Arrays.asList("0", "1")));
        return HOMS_BATCHORGENTITY_HELPER.query(field, filter.toArray());
    }

    /**
     * Deletes all rows not yet committed (any status other than "2") for the given orgs. An empty
     * collection returns early, so it cannot reach the whole bill.
     */
    public static void deleteUnSaveEntity(Long billId, Collection<Long> orgId) {
        if (CollectionUtils.isEmpty(orgId)) {
            return;
        }
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "!=", "2"))
                .and(new QFilter("adminorg", "in", orgId));
        HOMS_BATCHORGENTITY_HELPER.deleteByFilter(filter.toArray());
    }

    /**
     * 删除暂存临时数据，并删除不再被引用的暂存新增组织主数据
     */
    public static void deleteAllUnSaveEntity(Long billId) {
        // Each pending row is loaded with its org's datastatus so that temporary orgs can be
        // identified before the rows disappear.
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "in", Arrays.asList("0", "1")));
        DynamicObjectCollection entityCol = HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection("id,adminorg,adminorg.datastatus", filter.toArray());
        if (CollectionUtils.isEmpty(entityCol)) {
            return;
        }
        Set<Long> idSet = new HashSet<>(entityCol.size());
        Set<Long> tmpOrgIdSet = new HashSet<>(entityCol.size());
        // Every row id is collected for deletion, and the org is also remembered when its version
        // is still in TEMP status.
        for (DynamicObject entityDy : entityCol) {
            idSet.add(entityDy.getLong("id"));
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(entityDy.getString("adminorg.datastatus"))) {
                tmpOrgIdSet.add(entityDy.getLong("adminorg"));
            }
        }
        // Pending rows are removed first; the remembered temporary orgs are then checked against
        // committed rows.
        HOMS_BATCHORGENTITY_HELPER.delete(idSet.toArray(new Long[]{}));

        // A temporary org still referenced by a committed ("2") row of this bill is kept, and only
        // orgs left without such a row lose their master data. For example, TEMP orgs {11, 12}
        // with a committed row for 12 delete only 11.
        if (!CollectionUtils.isEmpty(tmpOrgIdSet)) {
            filter = new QFilter("billid", "=", billId);
            filter.and("mergesplitstatus", "=", "2");
            filter.and("adminorg", "in", tmpOrgIdSet);
            DynamicObjectCollection col = HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection("adminorg", filter.toArray());
            col.forEach(entity -> {
                tmpOrgIdSet.remove(entity.getLong("adminorg"));
            });

            if (!CollectionUtils.isEmpty(tmpOrgIdSet)) {
                AdminOrgBatchChgHelper.delAddMaster(new ArrayList<>(tmpOrgIdSet));
            }
        }
    }

    /**
     * Removes one org's pending-deletion marker ("1"), undoing addToDeleteData.
     */
    public static void deleteToDeleteEntity(Long billId, long orgId) {
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("mergesplitstatus", "=", "1"))
                .and(new QFilter("adminorg", "=", orgId));
        HOMS_BATCHORGENTITY_HELPER.deleteByFilter(filter.toArray());
    }

    /**
     * Writes one status "1" marker row with index 0 per org and saves them in a single call; an
     * org listed twice gets two markers.
     */
    public static void addToDeleteDataList(Long billId, Collection<Long> orgIdCol) {
        List<DynamicObject> dyList = new ArrayList<>(orgIdCol.size());
        for (Long orgId : orgIdCol) {
            DynamicObject deleteObj = HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            deleteObj.set("billid", billId);
            deleteObj.set("mergesplitstatus", "1");
            deleteObj.set("adminorg", orgId);
            deleteObj.set("index", 0);
            dyList.add(deleteObj);
        }
        HOMS_BATCHORGENTITY_HELPER.save(dyList.toArray(new DynamicObject[]{}));
    }

    /**
     * Single-org variant of addToDeleteDataList, written with saveOne.
     */
    public static void addToDeleteData(Long billId, long orgId) {
        DynamicObject deleteObj = HOMS_BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
        deleteObj.set("billid", billId);
        deleteObj.set("mergesplitstatus", "1");
        deleteObj.set("adminorg", orgId);
        deleteObj.set("index", 0);
        HOMS_BATCHORGENTITY_HELPER.saveOne(deleteObj);
    }

    /**
     * Turns the result of a previous dialog, whose return data is passed on as adminOrgTypeId,
     * into parameters for the add-org page. When that dialog returned nothing, it clears
     * lastTimeAddEntryId from the page cache and returns null, so callers must handle null. The
     * parameter is not shown here.
     */
    public static BillShowParameter openAddOrgPage(IFormView view, String pluginName, ClosedCallBackEvent closedCallBackEvent, String mergeSplit) {
        if (closedCallBackEvent.getReturnData() == null) {
            view.getPageCache().remove("lastTimeAddEntryId");
            return null;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_batchorgentityadd");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billid", view.getModel().getDataEntity().getLong("id"));
        formShowParameter.setCustomParam("billBsed", view.getModel().getDataEntity().getDate("effdt"));
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "add_org"));
        // The return data is forwarded as a string through String.valueOf.
        formShowParameter.setCustomParam("adminOrgTypeId", String.valueOf((Object) closedCallBackEvent.getReturnData()));
        // parentId is forwarded only when the page cache holds isList "0"; a missing isList key
        // forwards nothing.
        if (HRStringUtils.equals("0", view.getPageCache().get("isList"))) {
            formShowParameter.setCustomParam("parentId", view.getPageCache().get("parentId"));
        }
        formShowParameter.setCustomParam("org", view.getModel().getDataEntity().getLong("org.id"));
        // The sequence of the new row is derived from the bill model for the add change type.
        int sequence = AdminOrgBatchChgHelper.getEntrySeq(view.getModel(), OrgBatchChgBillConstants.CHANGE_TYPE_ADD);
        formShowParameter.setCustomParam("sequence", sequence);
        formShowParameter.setCustomParam("mergeSplit", mergeSplit);
        return formShowParameter;
    }

    /**
     * Opens the chart list with open type "0" using a plain BillShowParameter whose status is not
     * adjusted.
     */
    public static void openChartList(String page, String closeId, List<ChgOrgInfoDto> orgList,
                                     DynamicObject dataEntity, String pluginName, IFormView view) {
        openChartList(page, closeId, orgList, dataEntity, pluginName, view, "0");
    }

    /**
     * 停用场景打开列表，按单据状态决定是否只读
     */
    public static void openChartList4Disable(String page, String closeId, List<ChgOrgInfoDto> orgList,
                                     DynamicObject dataEntity, String pluginName, IFormView view) {
        // A FormShowParameter is used here and downgraded to VIEW when the bill is not editable,
        // before the shared opener fills it.
        FormShowParameter formShowParameter = new FormShowParameter();
        setEntityStatus(formShowParameter, view);
        openChartList(page, closeId, orgList, dataEntity, pluginName, view, "0", formShowParameter);
    }

    /**
     * Overload with an explicit openType; it never adjusts the page status.
     */
    public static void openChartList(String page, String closeId, List<ChgOrgInfoDto> orgList,
                                     DynamicObject dataEntity, String pluginName, IFormView view,
                                     String openType) {
        openChartList(page, closeId, orgList, dataEntity, pluginName, view, openType, new BillShowParameter());
    }

    /**
     * Shared opener. It fills the form id, modal style, selected orgs, fixed-org flag, bill id, a
     * check cache built from the current bill and the billPageId, then shows the form with closeId
     * registered for pluginName's close callback.
     */
    private static void openChartList(String page, String closeId, List<ChgOrgInfoDto> orgList,
                                     DynamicObject dataEntity, String pluginName, IFormView view,
                                     String openType, FormShowParameter formShowParameter) {
        formShowParameter.setFormId(page);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("selectOrg", orgList);
        formShowParameter.setCustomParam("orgFixed", "1");
        formShowParameter.setCustomParam("billid", dataEntity.getLong("id"));
        OrgBatchCheckCacheModel cacheModel = loadOwnCheckCache(dataEntity);

        formShowParameter.setCustomParam("cacheModel", cacheModel);
        formShowParameter.setCustomParam("openType", openType);
        // billPageId is copied from this view's own show parameter, so it is null when the view
        // was opened without one.
        String billPageId = (String) view.getFormShowParameter().getCustomParam("billPageId");
        formShowParameter.setCustomParam("billPageId", billPageId);

        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, closeId));
        view.showForm(formShowParameter);
    }

    /**
     * Builds the validation cache for the current bill: its id, its effective date (now when effdt
     * is empty), operate type 2 and its business unit. OrgBatchBillConverter then adds the bill's
     * contents to it.
     */
    private static OrgBatchCheckCacheModel loadOwnCheckCache(DynamicObject dataEntity) {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCurrentBillId(dataEntity.getLong("id"));
        Date effdt = dataEntity.getDate("effdt");
        cacheModel.setEffectDate(effdt == null ? new Date() : effdt);
        cacheModel.setOperateType(2);
        cacheModel.setOrgId(dataEntity.getLong("org.id"));
        OrgBatchBillConverter.processDynamicObject(dataEntity, cacheModel);
        return cacheModel;
    }

    /**
     * Downgrades the page to VIEW when the strategy context reports the bill as not editable for
     * its billstatus; otherwise the parameter's own status is kept.
     */
    public static void setEntityStatus(FormShowParameter formShowParameter, IFormView view) {
        if (!AdminOrgBatchViewStrategyContext.isEdit(view.getModel().getDataEntity().getString("billstatus"), view)) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Fills the common custom parameters of an org detail page; id is the entry id (0 when none)
     * and orgid is the org as a string. It ends with setEntityStatus, so a status set earlier may
     * be replaced by VIEW.
     */
    public static void setFormShowParameter(Long orgId, long id, String mergeSplit, BillShowParameter formShowParameter, IFormView view) {
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("orgFixed", "1");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = view.getModel();
        formShowParameter.setCustomParam("billid", model.getDataEntity().getLong("id"));
        formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
        formShowParameter.setCustomParam("mergeSplit", mergeSplit);
        formShowParameter.setCustomParam("org", model.getDataEntity().getLong("org.id"));
        formShowParameter.setCustomParam("billPageId", view.getPageId());
        //查看可修改的
        setEntityStatus(formShowParameter, view);
    }

    /**
     * 打开信息变更页面
     */
    public static BillShowParameter showPageWithEntry(Long orgId, IFormView view, String pluginName, String mergeSplit) {
        // The org's boid is resolved first, because existing info and parent entries are matched
        // by boid rather than version id.
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "=", orgId);
        DynamicObject org = adminOrgHelper.queryOriginalOne("boid", idFilter.toArray());
        long orgBoId = org.getLong("boid");
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection addEntryColl = dataEntity.getDynamicObjectCollection("entryentity_add");
        // An add entry matches when its stored org equals either the version id or the boid, and
        // such an org opens the add page instead of the info page.
        List<DynamicObject> addEntryList = addEntryColl.stream().filter(addEntry ->
                addEntry.getLong("add_adminorg") == orgId || addEntry.getLong("add_adminorg") == orgBoId)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(addEntryList)) {
            // The entry's seq is one-based, so seq 3 selects row index 2 of the add collection.
            int row = addEntryList.get(0).getInt("seq") - 1;
            DynamicObject addDy = addEntryColl.get(row);
            Long addDyId = addDy.getLong("id");
            return openEditAddPageForChart(addDyId, view, pluginName, mergeSplit);
        }
        DynamicObjectCollection infoEntryEntity = dataEntity.getDynamicObjectCollection("entryentity_info");
        List<DynamicObject> entryInfoList = infoEntryEntity.stream().filter(entry -> entry.getLong("info_adminorg.boid") == orgBoId).collect(Collectors.toList());
        DynamicObjectCollection parentEntryEntity = dataEntity.getDynamicObjectCollection("entryentity_parent");
        List<DynamicObject> entryParentList = parentEntryEntity.stream().filter(entry -> entry.getLong("parent_adminorg.boid") == orgBoId).collect(Collectors.toList());
        long id = 0;
        BillShowParameter formShowParameter = new BillShowParameter();
        // Info entries take priority and open the info page with that entry. A parent entry opens
        // the parent page. With neither, a blank info page opens in card mode with id 0.
        if (!CollectionUtils.isEmpty(entryInfoList)) {
            formShowParameter.setFormId("homs_batchorgentityinfo");
            id = entryInfoList.get(0).getLong("id");
            formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(entryInfoList.get(0)));
            formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "add_orgInfo"));
        } else if (!CollectionUtils.isEmpty(entryParentList)) {
            formShowParameter.setFormId("homs_batchorgentityparent");
            id = entryParentList.get(0).getLong("id");
            formShowParameter.setCustomParam("selectObject", SerializationUtils.toJsonString(entryParentList.get(0)));
            formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "entryentity_parent"));
        } else {
            formShowParameter.setFormId("homs_batchorgentityinfo");
            formShowParameter.setCustomParam("iscard", "isCardTrue");
            formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "add_orgInfo"));
        }
        // The primary key is set only when a staged row with that entry id already exists;
        // otherwise the id reaches the page only as a custom parameter.
        if (id != 0L) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_batchorgentity");
            if (hrBaseServiceHelper.isExists(Long.valueOf(id))) {
                formShowParameter.setPkId(id);
            }
        }
        setFormShowParameter(orgId, id, mergeSplit, formShowParameter, view);
        return formShowParameter;
    }

    /**
     * Opens the add page for an existing add entry with status ADDNEW. The setEntityStatus call
     * comes after it and wins, turning the status into VIEW when the bill is not editable.
     */
    public static BillShowParameter openEditAddPageForChart(Long addDyId, IFormView view, String pluginName, String mergeSplit) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("homs_batchorgentityadd");
        formShowParameter.setPkId(addDyId);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "add_org"));
        setEntityStatus(formShowParameter, view);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("mergeSplit", mergeSplit);
        formShowParameter.setCustomParam("id", addDyId);
        formShowParameter.setCustomParam("billPageId", view.getPageId());
        return formShowParameter;
    }

    /**
     * 处理待保存与待删除的暂存数据
     */
    public static void dealUnSaveAndDeleteData(long billId, Set<Long> toSaveOrgIdSet, Set<Long> deleteOrgIdSet) {
        // Both id sets are output parameters: toSaveOrgIdSet receives the orgs committed here, and
        // deleteOrgIdSet receives every org whose bill entry rows must be removed.
        QFilter billIdFilter = new QFilter("billid", "=", Long.valueOf(billId));
        QFilter unSaveDataFilter = new QFilter("mergesplitstatus", "in", Arrays.asList("0", "1"));

        DynamicObject[] objects = HOMS_BATCHORGENTITY_HELPER.loadDynamicObjectArray(new QFilter[]{billIdFilter, unSaveDataFilter});
        // Pending rows are split by status: "0" rows are changes to commit and "1" rows are orgs
        // to drop.
        Map<String, List<DynamicObject>> map = Arrays.stream(objects)
                .collect(Collectors.groupingBy(obj -> obj.getString("mergesplitstatus"), Collectors.toList()));
        List<DynamicObject> toSaveEntryList = map.get("0");
        List<DynamicObject> toDeleteEntryList = map.get("1");
        if (!CollectionUtils.isEmpty(toSaveEntryList)) {
            // Each pending row is switched to "2" in memory while its org id is collected; the
            // switch is written by updateDatas below.
            toSaveOrgIdSet.addAll(toSaveEntryList.stream().map(entry -> {
                entry.set("mergesplitstatus", "2");
                return entry.getLong("adminorg.id");
            }).collect(Collectors.toSet()));
            //暂存组织改生效
            effectTempOrg(toSaveEntryList);

            //要暂存的组织id和要删除的组织id互斥
            deleteOrgIdSet.addAll(toSaveOrgIdSet);
            //删除已暂存到主数据的id
            QFilter toSaveFilter = new QFilter("adminorg", "in", toSaveOrgIdSet).and(new QFilter("mergesplitstatus", "=", "2")).and(billIdFilter);
            // Older committed rows of the same orgs are deleted before the switched rows are
            // written; reversing the order would delete the rows just committed. The committed org
            // ids were also added to deleteOrgIdSet so their existing entry rows are replaced.
            HOMS_BATCHORGENTITY_HELPER.deleteByFilter(toSaveFilter.toArray());
            DynamicObject[] toSaveEntryArr = toSaveEntryList.toArray(new DynamicObject[]{});
            //修改暂存到主数据的mergesplitstatus
            HOMS_BATCHORGENTITY_HELPER.updateDatas(toSaveEntryArr);
        }
        if (!CollectionUtils.isEmpty(toDeleteEntryList)) {
            Set<Long> toDeleteOrgIdSet = toDeleteEntryList.stream().map(entry -> entry.getLong("adminorg.id")).collect(Collectors.toSet());
            // With deleteAllAddOrg true, TEMP master data is removed for every listed org,
            // committed or not.
            delAddMaster(billId, toDeleteOrgIdSet, true);
            //要暂存的组织id和要删除的组织id互斥
            deleteOrgIdSet.addAll(toDeleteOrgIdSet);
            // All rows of these orgs in the bill are deleted, in any status.
            QFilter toDeleteFilter = billIdFilter.and(new QFilter("adminorg", "in", toDeleteOrgIdSet));
            HOMS_BATCHORGENTITY_HELPER.deleteByFilter(toDeleteFilter.toArray());
        }
    }

    /**
     * 新增组织暂存轻主档改生效
     */
    private static void effectTempOrg(List<DynamicObject> toSaveEntryList) {
        // Only add-type rows are promoted, and each gets bsed set to its establishment date before
        // being copied.
        DynamicObject[] addEntryArr = toSaveEntryList.stream().filter(entry -> ChangeTypeEnum.ADD.getId().longValue() == entry.getLong("changetype.id"))
                .peek(entry -> entry.set("bsed", entry.getDate("establishmentdate"))).toArray(DynamicObject[]::new);
        if (addEntryArr.length > 0) {
            //轻主档改生效,暂存调整单新增组织
            int dataEntitiesLength = addEntryArr.length;
            DynamicObject[] dynArr = new DynamicObject[dataEntitiesLength];
            List<Long> orgIdList = new ArrayList<>(dataEntitiesLength);
            // infoCopyBoid fills dynArr and orgIdList from the add rows, and saveTemporary then
            // stores the copied objects with a second argument of 0.
            AdminOrgChgBillSaveService billSaveService = AdminOrgChgBillSaveService.getInstance();
            //领域对象Copy到单据实体
            billSaveService.infoCopyBoid(addEntryArr, "homs_batchorgentityadd", dynArr, orgIdList);
            AdminOrgOpService.getInstance().saveTemporary(dynArr, Long.valueOf(0L));
        }
    }

    /**
     * 处理事务内分录删除与新增
     */
    public static void delAndAddEntry(IFormView billView, Set<Long> toSaveOrgIdSet, Set<Long> deleteOrgIdSet) {
        // Each setter stays null unless some org to save has staged rows of that change type, and
        // a null setter skips its collection below.
        TableValueSetter addTableValueSetter = null;
        TableValueSetter parentTableValueSetter = null;
        TableValueSetter infoTableValueSetter = null;
        TableValueSetter disableTableValueSetter = null;

        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        if (!CollectionUtils.isEmpty(toSaveOrgIdSet)) {
            // All staged rows of those orgs in the bill are loaded whatever their status, then
            // grouped by change type id.
            QFilter filter = new QFilter("adminorg", "in", toSaveOrgIdSet).and(new QFilter("billid", "=", Long.valueOf(dataEntity.getLong("id"))));
            DynamicObject[] toSaveEntryList = HOMS_BATCHORGENTITY_HELPER.loadDynamicObjectArray(filter.toArray());
            Map<Long, List<DynamicObject>> changeTypeMap = Stream.of(toSaveEntryList)
                    .collect(Collectors.groupingBy(entry -> entry.getLong("changetype.id"), Collectors.toList()));
            addTableValueSetter = getAddTableValueSetter(changeTypeMap.get(ChangeTypeEnum.ADD.getId()));
            parentTableValueSetter = getParentTableValueSetter(changeTypeMap.get(ChangeTypeEnum.PARENT.getId()), billView);
            infoTableValueSetter = getInfoTableValueSetter(changeTypeMap.get(ChangeTypeEnum.INFO.getId()), billView);
            disableTableValueSetter = disableTableValueSetter(changeTypeMap.get(ChangeTypeEnum.DISABLE.getId()), billView);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) billView.getModel();
        // Existing entry rows of every org in deleteOrgIdSet are removed before new rows are
        // created, so an org in both sets ends with only its new row. Add entries hold the org id
        // as a plain value; the other entries hold it through the .id path.
        deleteEntryRows(deleteOrgIdSet, dataEntity, model, "entryentity_add", "add_adminorg");
        deleteEntryRows(deleteOrgIdSet, dataEntity, model, "entryentity_parent", "parent_adminorg.id");
        deleteEntryRows(deleteOrgIdSet, dataEntity, model, "entryentity_info", "info_adminorg.id");
        deleteEntryRows(deleteOrgIdSet, dataEntity, model, "entryentity_disable", "disable_adminorg.id");


        if (addTableValueSetter != null) {
            model.batchCreateNewEntryRow("entryentity_add", addTableValueSetter);
        }
        if (parentTableValueSetter != null) {
            model.batchCreateNewEntryRow("entryentity_parent", parentTableValueSetter);
        }
        if (infoTableValueSetter != null) {
            model.batchCreateNewEntryRow("entryentity_info", infoTableValueSetter);
        }
        if (disableTableValueSetter != null) {
            model.batchCreateNewEntryRow("entryentity_disable", disableTableValueSetter);
        }
    }

    /**
     * Deletes, in one call, each row whose org is in the set. seq is one-based and is turned into
     * a zero-based index, e.g. seqs 2 and 5 become indexes 1 and 4.
     */
    private static void deleteEntryRows(Set<Long> deleteOrgIdSet, DynamicObject dataEntity, AbstractFormDataModel model, String entryEntity, String propertyOrgId) {
        DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection(entryEntity);
        List<Integer> deleteRow = entity.stream().filter(entry -> deleteOrgIdSet.contains(entry.getLong(propertyOrgId))).map(entry -> entry.getInt("seq") - 1).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(deleteRow)) {
            int[] deleteRowArr = new int[deleteRow.size()];
            for (int i = 0; i < deleteRow.size(); i++) {
                deleteRowArr[i] = deleteRow.get(i);
            }
            model.deleteEntryRows(entryEntity, deleteRowArr);
        }
    }


    /**
     * 合并组织限制校验
     *
     * @return 错误信息列表
     */
    public static List<String> checkMergeOrg(DynamicObject dataEntity, Set<Long> orgIdSet, Long mergeTargetOrgId, Long oldMergeTargetOrgId) {
        // orgIdSet is modified: the target org is added to it, so every later check also covers
        // the target.
        List<String> errorMessages = new ArrayList<>();

        boolean flag = false;
        // Merging an org into itself is flagged only when the chosen set is exactly that org: {9}
        // with target 9 is flagged, while {9, 10} with target 9 passes this check.
        if (mergeTargetOrgId != null && mergeTargetOrgId != 0L) {
            if (orgIdSet.contains(mergeTargetOrgId) && orgIdSet.size() == 1) {
                flag = true;
            }
            orgIdSet.add(mergeTargetOrgId);
        }
        // Names and enable flags are fetched once for all ids and reused by every message.
        Map<Long, Map<String, String>> orgInfoMap = getOrgInfoMap(orgIdSet, dataEntity);
        if (flag) {
            errorMessages.add(ResManager.loadKDString("不允许将组织[%s]合并为组织本身，请选择更多合并前组织", "AdminOrgBatchChartBaseHelper_6", "odc-homs-business", orgInfoMap.get(mergeTargetOrgId).get("name")));
        }
        // Orgs added by this bill may not be merged away. The target itself is exempt, so a newly
        // added org can still receive a merge.
        String addOrgNameString = dataEntity.getDynamicObjectCollection("entryentity_add").stream().map(entry -> entry.getLong("add_adminorg"))
                .filter(orgId -> orgIdSet.contains(orgId) && !orgId.equals(mergeTargetOrgId))
                .map(orgId -> orgInfoMap.get(orgId).get("name")).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(addOrgNameString)) {
            errorMessages.add(ResManager.loadKDString("合并前组织%s不能为本单新增的组织，请重新选择", "AdminOrgBatchChartBaseHelper_0", "odc-homs-business", addOrgNameString));
        }
        // Orgs already used in another merge entry are rejected; the entry being edited,
        // identified by oldMergeTargetOrgId, is skipped.
        Set<Long> mergeOrgIdSet = getMergeOrgIdSet(dataEntity, oldMergeTargetOrgId, orgIdSet);
        String mergeOrgNameString = mergeOrgIdSet.stream().map(orgId -> orgInfoMap.get(orgId).get("name")).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(mergeOrgNameString)) {
            errorMessages.add(ResManager.loadKDString("%s存在合并组织记录，不可操作合并组织", "AdminOrgBatchChartBaseHelper_1", "odc-homs-business", mergeOrgNameString));
        }

        // Orgs appearing as a split source or split target anywhere in the bill are rejected.
        Set<Long> splitOrgIdSet = getSplitOrgIdSet(dataEntity, orgIdSet);

        String splitOrgNameString = splitOrgIdSet.stream().map(orgId -> orgInfoMap.get(orgId).get("name")).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(splitOrgNameString)) {
            errorMessages.add(ResManager.loadKDString("%s存在拆分组织记录，不可操作合并组织", "AdminOrgBatchChartBaseHelper_2", "odc-homs-business", splitOrgNameString));
        }
        inWayCheck(dataEntity.getLong("id"), orgIdSet, errorMessages, orgInfoMap);
        disableOrgCheck(orgIdSet, errorMessages, orgInfoMap);

        // The target may not be an org this bill disables, judged by its pending staged row first
        // and its entry rows second.
        DynamicObject orgChangeType = AdminOrgBatchChartBaseHelper.getOrgChangeType(dataEntity, mergeTargetOrgId);
        if (orgChangeType != null && orgChangeType.getLong("id") == ChangeTypeEnum.DISABLE.getId()) {
            errorMessages.add(ResManager.loadKDString("合并后组织%s不能为本单停用的组织，请重新选择", "AdminOrgBatchChartBaseHelper_5", "odc-homs-business", orgInfoMap.get(mergeTargetOrgId).get("name")));
        }
        return errorMessages;
    }

    /**
     * Lists by name each org whose enable flag is not "1".
     */
    private static void disableOrgCheck(Set<Long> orgIdSet, List<String> errorMessages, Map<Long, Map<String, String>> orgInfoMap) {
        String disableOrgNameString = orgIdSet.stream().filter(orgId -> {
            Map<String, String> orgInfo = orgInfoMap.get(orgId);
            String enable = orgInfo.get("enable");
            return !HRStringUtils.equals(enable, "1");
        }).map(orgId -> orgInfoMap.get(orgId).get("name")).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(disableOrgNameString)) {
            errorMessages.add(ResManager.loadKDString("%s业务状态不为已启用，不可操作合并组织", "AdminOrgBatchChartBaseHelper_4", "odc-homs-business", disableOrgNameString));
        }
    }

    /**
     * Orgs taking part in another bill in progress are rejected, while records of the current bill
     * are ignored.
     */
    private static void inWayCheck(Long billId, Set<Long> orgIdSet, List<String> errorMessages, Map<Long, Map<String, String>> orgInfoMap) {
        List<OrgBatchCheckDto> checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        Set<Long> processOrgSet = checkDtoList.stream().filter(check -> !billId.equals(check.getBillId())).map(OrgBatchCheckDto::getOrgId).collect(Collectors.toSet());
        String inWayOrgNameString = processOrgSet.stream().filter(orgIdSet::contains).map(orgId -> orgInfoMap.get(orgId).get("name")).collect(Collectors.joining(","));
        if (HRStringUtils.isNotEmpty(inWayOrgNameString)) {
            errorMessages.add(ResManager.loadKDString("%s存在其他在途调整，不可操作合并组织", "AdminOrgBatchChartBaseHelper_3", "odc-homs-business", inWayOrgNameString));
        }
    }

    /**
     * Collects ids from orgIdSet that appear in any split entry, either among split_target_org
     * values or as to_split_org.
     */
    private static Set<Long> getSplitOrgIdSet(DynamicObject dataEntity, Set<Long> orgIdSet) {
        DynamicObjectCollection split = dataEntity.getDynamicObjectCollection("entryentity_split");
        Set<Long> splitOrgIdSet = new HashSet<>();
        split.forEach(entry -> {
            DynamicObjectCollection splitTargetOrg = entry.getDynamicObjectCollection("split_target_org");
            DynamicObject toSplitOrg = entry.getDynamicObject("to_split_org");
            if (splitTargetOrg != null) {
                splitOrgIdSet.addAll(splitTargetOrg.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).filter(orgIdSet::contains).collect(Collectors.toSet()));
            }
            if (toSplitOrg != null) {
                long toSplitOrgId = toSplitOrg.getLong("id");
                if (orgIdSet.contains(toSplitOrgId)) {
                    splitOrgIdSet.add(toSplitOrgId);
                }
            }
        });
        return splitOrgIdSet;
    }


    /**
     * Builds version id -> {name, enable}. Names come from the selected versions. The enable flag
     * is read from the row whose id equals the version's boid, and the result is keyed back by
     * version id. For example, version 101 with boid 100 gets the name of 101 and the enable flag
     * of row 100.
     */
    private static Map<Long, Map<String, String>> getOrgInfoMap(Set<Long> orgIdSet, DynamicObject dataEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("id", "in", orgIdSet);
        DynamicObjectCollection orgs = helper.queryOriginalCollection("id,boid,name", filter.toArray());
        // This map is keyed by boid; toMap rejects duplicates, so at most one selected version per
        // boid is expected.
        Map<Long, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(org -> org.getLong("boid"), org -> org));
        Set<Long> boIdSet = orgMap.keySet();
        QFilter boIdFilter = new QFilter("id", "in", boIdSet);
        Map<Long, Map<String, String>> orgInfoMap = helper.queryOriginalCollection("id,enable", boIdFilter.toArray()).stream().collect(Collectors.toMap(org -> orgMap.get(org.getLong("id")).getLong("id"), org -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", orgMap.get(org.getLong("id")).getString("name"));
            map.put("enable", org.getString("enable"));
            return map;
        }));
        replaceNameFromEntry(orgIdSet, dataEntity, orgInfoMap);
        return orgInfoMap;
    }

    /**
     * Overrides names with unsaved edits. A pending "0" row wins. Otherwise the name typed in a
     * parent or info entry is used. Orgs with any pending row, including a "1" marker, are never
     * overwritten from entries.
     */
    private static void replaceNameFromEntry(Set<Long> orgIdSet, DynamicObject dataEntity, Map<Long, Map<String, String>> orgInfoMap) {
        DynamicObject[] unSaveAndDeleteDataArr = AdminOrgBatchChartBaseHelper.getUnSaveAndDeleteData(Long.valueOf(dataEntity.getLong("id")), orgIdSet, "adminorg,changetype,mergesplitstatus,name");
        Arrays.stream(unSaveAndDeleteDataArr).filter(data -> HRStringUtils.equals(data.getString("mergesplitstatus"), "0")).forEach(data -> {
            long orgId = data.getLong("adminorg.id");
            Map<String, String> orgInfo = orgInfoMap.get(orgId);
            orgInfo.put("name", data.getString("name"));
        });
        Map<Long, DynamicObject> unSaveAndDeleteDataMap = Arrays.stream(unSaveAndDeleteDataArr).collect(Collectors.toMap(data -> data.getLong("adminorg.id"), data -> data));

        Arrays.asList("parent", "info").forEach(prefix ->
                dataEntity.getDynamicObjectCollection("entryentity_" + prefix).stream().filter(entry -> orgIdSet.contains(entry.getLong(prefix + "_adminorg.id"))).forEach(entry -> {
                    long orgId = entry.getLong(prefix + "_adminorg.id");
                    if (!unSaveAndDeleteDataMap.containsKey(orgId)) {
                        Map<String, String> orgInfo = orgInfoMap.get(orgId);
                        orgInfo.put("name", entry.getString(prefix + "_name"));
                    }
                }));
    }

    /**
     * Collects orgs already used in merge entries, as target or as merged org. When
     * oldMergeTargetOrgId is non-zero, the entry whose merge_origin_id equals it is skipped, so
     * editing a merge does not conflict with itself; zero checks every entry.
     */
    private static Set<Long> getMergeOrgIdSet(DynamicObject dataEntity, Long oldMergeTargetOrgId, Set<Long> orgIdSet) {
        DynamicObjectCollection merge = dataEntity.getDynamicObjectCollection("entryentity_merge");
        Set<Long> mergeOrgIdSet = new HashSet<>();
        merge.forEach(entry -> {
            DynamicObject targetOrg = entry.getDynamicObject("merge_target_org");
            if (oldMergeTargetOrgId == 0 || !oldMergeTargetOrgId.equals(entry.getLong("merge_origin_id"))) {
                if (targetOrg != null) {
                    long targetOrgId = targetOrg.getLong("id");
                    if (orgIdSet.contains(targetOrgId)) {
                        mergeOrgIdSet.add(targetOrgId);
                    }
                }
                DynamicObjectCollection toMergeOrg = entry.getDynamicObjectCollection("to_merge_org");
                if (toMergeOrg != null) {
                    mergeOrgIdSet.addAll(toMergeOrg.stream().map(org ->
                            org.getDynamicObject("fbasedataid").getLong("id")).filter(orgIdSet::contains).collect(Collectors.toSet()));
                }
            }
        });
        return mergeOrgIdSet;
    }

    /**
     * Opens the split page modally for one org, passing the fixed permission item id.
     * split_origin_id is sent only when the caller supplies one.
     */
    public static void openSplit(Long splitOriginId, Long orgId, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("splitOrgId", orgId);
        formShowParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        formShowParameter.setCustomParam("billPageId", view.getPageId());
        if (splitOriginId != null) {
            formShowParameter.setCustomParam("split_origin_id", splitOriginId);
        }
        formShowParameter.setFormId("homs_batchorgentitysplit");
        formShowParameter.setCloseCallBack(closeCallBack);
        setEntityStatus(formShowParameter, view);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * Starts a new merge with the selected orgs as a list; the result returns through the
     * org_merge close callback.
     */
    public static void openNewMergePage(Set<Long> orgIdSet, IFormView view, IFormPlugin closeCallBackPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("tobemergeorg", new ArrayList<>(orgIdSet));
        formShowParameter.setCustomParam("newMerge", "true");
        formShowParameter.setCustomParam("billPageId", view.getPageId());
        formShowParameter.setFormId("homs_batchorgentitymerge");
        formShowParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "org_merge"));
        setEntityStatus(formShowParameter, view);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * Prefills the merge page from an existing merge entry. merge_origin_id is sent as
     * originTargetOrg, and the result returns through edit_merge_detail.
     */
    public static void openEditMergePage(DynamicObject mergeOrgEntry, IFormView view, IFormPlugin closeCallBackPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("targetorg", mergeOrgEntry.getLong("merge_target_org.id"));
        DynamicObjectCollection toBeMergeOrgs = mergeOrgEntry.getDynamicObjectCollection("to_merge_org");
        List<Long> toBeMergeOrgId = toBeMergeOrgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        formShowParameter.setCustomParam("tobemergeorg", toBeMergeOrgId);
        formShowParameter.setCustomParam("changescene", mergeOrgEntry.getLong("merge_changescene.id"));
        formShowParameter.setCustomParam("changereason", mergeOrgEntry.getLong("merge_changereason.id"));
        formShowParameter.setCustomParam("changedescription", mergeOrgEntry.getString("merge_changedescription"));
        formShowParameter.setCustomParam("newMerge", "false");
        formShowParameter.setCustomParam("originTargetOrg", mergeOrgEntry.getLong("merge_origin_id"));
        formShowParameter.setCustomParam("billPageId", view.getPageId());
        formShowParameter.setFormId("homs_batchorgentitymerge");
        formShowParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "edit_merge_detail"));
        setEntityStatus(formShowParameter, view);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * Returns null for a null or empty list, so delAndAddEntry skips the add collection.
     */
    public static TableValueSetter getAddTableValueSetter(List<DynamicObject> addOrgDyList) {
        if (CollectionUtils.isEmpty(addOrgDyList)) {
            return null;
        }
        return getAddTableValueSetter(addOrgDyList.toArray(new DynamicObject[]{}));
    }

    /**
     * Builds rows for entryentity_add. Column names come from BillEntryHelperEnum for the add
     * type, prefixed with "add_" except id, plus a trailing add_adminorg. The addRow values are
     * positional, so their order must match that field list exactly, with add_adminorg last.
     */
    public static TableValueSetter getAddTableValueSetter(DynamicObject[] addOrgDyArr) {
        if (addOrgDyArr == null || addOrgDyArr.length == 0) {
            return null;
        }
        Set<Long> parentIds = new HashSet<>();
        for (DynamicObject addOrgDy : addOrgDyArr) {
            if (addOrgDy.getDynamicObject("parentorg") != null) {
                parentIds.add(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg")));
            }
        }
        // Long names of all parent orgs are fetched in one call as of now; a parent missing from
        // the result leaves a null long name in its row.
        Date modifyTime = new Date();
        Map<Long, String> longNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentIds, modifyTime, null);
        TableValueSetter vs = new TableValueSetter();
        List<String> addEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(ChangeTypeEnum.ADD.getId());
        // 组装tableValueSetter
        addEntryFieldsList.forEach(field -> {
            if ("id".equals(field)) {
                vs.addField(field);
            } else {
                vs.addField(spliceTwoStringByUnderLine("add", field));
            }
        });
        // 添加新增组织的行政组织id
        vs.addField("add_adminorg");
        for (DynamicObject addOrgDy : addOrgDyArr) {
            vs.addRow(
                    addOrgDy.getLong("id"),
                    addOrgDy.getString("number"),
                    addOrgDy.get("name"),
                    addOrgDy.getString("simplename"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgtype")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg")),
                    longNameMap.get(HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("parentorg"))),
                    addOrgDy.getDate("establishmentdate"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("corporateorg")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changescene")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("changereason")),
                    addOrgDy.get("changedescription"),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorglayer")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorgfunction")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("companyarea")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("city")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("workplace")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("org")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safelevel")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("safetype")),
                    HRDyObjectPropUtil.getIdLongObject(addOrgDy.getDynamicObject("adminorg"))
            );
        }
        return vs;
    }


    /**
     * Same pattern for parent changes. The original and the new parent ids feed a single long-name
     * lookup, and the business unit comes from the bill rather than the row.
     */
    private static TableValueSetter getParentTableValueSetter(List<DynamicObject> parentEntryList, IFormView view) {
        if (CollectionUtils.isEmpty(parentEntryList)) {
            return null;
        }

        TableValueSetter vs = new TableValueSetter();
        List<String> parentEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(ChangeTypeEnum.PARENT.getId());
        parentEntryFieldsList.forEach(field -> {
            if ("id".equals(field)) {
                vs.addField(field);

            } else {
                vs.addField(spliceTwoStringByUnderLine("parent", field));
            }
        });
        Long billOrgId = HRDyObjectPropUtil.getIdLongObject(view.getModel().getDataEntity().getDynamicObject("org"));
        Date modifyTime = new Date();
        Set<Long> parentOrgIdSet = new HashSet<>();
        parentEntryList.forEach(entry1 -> {
            parentOrgIdSet.add(entry1.getLong("parentorg.id"));
            parentOrgIdSet.add(entry1.getLong("oriparentorg.id"));
        });
        Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime, null);
        for (DynamicObject entry : parentEntryList) {

            // Positional values; their order must follow the parent field list from
            // BillEntryHelperEnum.
            vs.addRow(
                    entry.getLong("id"),
                    entry.getLong("adminorg.id"),
                    entry.getString("number"),
                    entry.getLocaleString("name"),
                    entry.getLong("oriparentorg.id"),
                    id2LongNameMap.get(entry.getLong("oriparentorg.id")),
                    entry.getLong("parentorg.id"),
                    id2LongNameMap.get(entry.getLong("parentorg.id")),
                    entry.getLocaleString("simplename"),
                    entry.getLong("adminorgtype.id"),
                    entry.getDate("establishmentdate"),
                    entry.getLong("corporateorg.id"),
                    entry.getString("tobedisableflag"),
                    entry.getLong("changescene.id"),
                    entry.getLong("changereason.id"),
                    entry.getString("changedescription"),
                    entry.getLong("adminorglayer.id"),
                    entry.getLong("adminorgfunction.id"),
                    entry.getLong("companyarea.id"),
                    entry.getLong("city.id"),
                    entry.getLong("workplace.id"),
                    billOrgId,
                    entry.getLong("safelevel.id"),
                    entry.getLong("safetype.id")
            );
        }

        return vs;
    }

    /**
     * 信息变更
     */
    private static TableValueSetter getInfoTableValueSetter(List<DynamicObject> infoEntryList, IFormView view) {
        // Same pattern for info changes; only the current parent needs a long name here.
        if (CollectionUtils.isEmpty(infoEntryList)) {
            return null;
        }
        TableValueSetter vs = new TableValueSetter();
        // 组装tableValueSetter
        List<String> infoEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(ChangeTypeEnum.INFO.getId());
        infoEntryFieldsList.forEach(field -> {
            if ("id".equals(field)) {
                vs.addField(field);
            } else {

                vs.addField(spliceTwoStringByUnderLine("info", field));
            }
        });
        Date modifyTime = new Date();
        Set<Long> parentOrgIdSet = infoEntryList.stream().map(org -> org.getLong("parentorg.id")).collect(Collectors.toSet());
        Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime, null);
        Long billOrgId = HRDyObjectPropUtil.getIdLongObject(view.getModel().getDataEntity().getDynamicObject("org"));
        for (DynamicObject entry : infoEntryList) {
            vs.addRow(
                    entry.getLong("id"),
                    entry.getLong("adminorg.id"),
                    entry.getString("number"),
                    entry.getLocaleString("name"),
                    entry.getLong("parentorg.id"),
                    id2LongNameMap.get(entry.getLong("parentorg.id")),
                    entry.getLocaleString("simplename"),
                    entry.getLong("adminorgtype.id"),
                    entry.getDate("establishmentdate"),
                    entry.getLong("corporateorg.id"),
                    entry.getString("tobedisableflag"),
                    entry.getLong("changescene.id"),
                    entry.getLong("changereason.id"),
                    entry.getString("changedescription"),
                    entry.getLong("adminorglayer.id"),
                    entry.getLong("adminorgfunction.id"),
                    entry.getLong("companyarea.id"),
                    entry.getLong("city.id"),
                    entry.getLong("workplace.id"),
                    billOrgId,
                    entry.getLong("safelevel.id"),
                    entry.getLong("safetype.id")
            );
        }

        return vs;
    }

    /**
     * Joins a prefix and a field with an underscore, e.g. "info" and "name" give "info_name".
     */
    private static String spliceTwoStringByUnderLine(String oneString, String otherString) {
        return oneString + "_" + otherString;

    }

    /**
     * Disable rows carry fewer columns: the org, the parent with its long name, the type, the
     * flag, the scene, reason and description, and the bill's business unit.
     */
    private static TableValueSetter disableTableValueSetter(List<DynamicObject> disableEntryList, IFormView view) {
        if (CollectionUtils.isEmpty(disableEntryList)) {
            return null;
        }

        TableValueSetter vs = new TableValueSetter();
        List<String> disableEntryFieldsList = BillEntryHelperEnum.getEntryListByChangeType(ChangeTypeEnum.DISABLE.getId());
        disableEntryFieldsList.forEach(field -> {
            if ("id".equals(field)) {
                vs.addField(field);

            } else {
                vs.addField(spliceTwoStringByUnderLine("disable", field));
            }
        });
        Long billOrgId = HRDyObjectPropUtil.getIdLongObject(view.getModel().getDataEntity().getDynamicObject("org"));

        Date modifyTime = new Date();
        Set<Long> parentOrgIdSet = disableEntryList.stream().map(org -> org.getLong("parentorg.id")).collect(Collectors.toSet());
        Map<Long, String> id2LongNameMap = OrgBatchBillHelper.getOrgLongNameByFid(parentOrgIdSet, modifyTime, null);
        for (DynamicObject entry : disableEntryList) {
            vs.addRow(
                    entry.getLong("id"),
                    entry.getLong("adminorg.id"),
                    entry.getLong("parentorg.id"),
                    id2LongNameMap.get(entry.getLong("parentorg.id")),
                    entry.getLong("adminorgtype.id"),
                    entry.getString("tobedisableflag"),
                    entry.getLong("changescene.id"),
                    entry.getLong("changereason.id"),
                    entry.getString("changedescription"),
                    billOrgId
            );
        }
        return vs;
    }

    /**
     * Single-org convenience wrapper; null or 0 returns null without a query.
     */
    public static DynamicObject getOrgChangeType(DynamicObject dataEntity, Long orgId) {
        if (orgId == null || 0L == orgId) {
            return null;
        }
        Set<Long> orgIdSet = new HashSet<>();
        orgIdSet.add(orgId);
        Map<Long, DynamicObject> changeTypeMap = AdminOrgBatchChartBaseHelper.getOrgChangeType(dataEntity, orgIdSet);
        return changeTypeMap.get(orgId);
    }

    /**
     * Change type per org. A pending staged row ("0" or "1") is put first and never replaced.
     * Entry rows only fill orgs still missing, and among entries the first match in add, info,
     * parent, disable order wins. An org found nowhere is absent from the map.
     */
    public static Map<Long, DynamicObject> getOrgChangeType(DynamicObject dataEntity, Set<Long> orgIdSet) {
        DynamicObject[] unSaveAndDeleteData = AdminOrgBatchChartBaseHelper.getUnSaveAndDeleteData(Long.valueOf(dataEntity.getLong("id")), orgIdSet, "adminorg,changetype,mergesplitstatus");
        Map<Long, DynamicObject> changeTypeMap = new HashMap<>(orgIdSet.size());
        for (DynamicObject data : unSaveAndDeleteData) {
            changeTypeMap.put(data.getLong("adminorg.id"), data.getDynamicObject("changetype"));
        }
        List<String> prefixList = Arrays.asList("add", "info", "parent", "disable");
        for (String prefix : prefixList) {

            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity_" + prefix);
            entries.forEach(entry->{
                long orgId;
                if(HRStringUtils.equals(prefix, "add")) {
                    orgId = entry.getLong(prefix+"_adminorg");
                }else{
                    orgId = entry.getLong(prefix+"_adminorg.id");
                }
                if (orgIdSet.contains(orgId)) {
                    if (!changeTypeMap.containsKey(orgId)) {
                        changeTypeMap.put(orgId, entry.getDynamicObject(prefix + "_changetype"));
                    }
                }
            });
        }
        return changeTypeMap;
    }

    /**
     * Runs a raw query on the admin org detail entity with a new helper on every call.
     */
    public static DynamicObjectCollection queryOrgDetail(String selectFields, QFilter[] qFilters) {
        return new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalCollection(selectFields, qFilters);
    }

    /**
     * Builds a node for one org from the first collection in list whose entries contain it, in the
     * given order. With no match, the node keeps orgName, an empty change type id and type, and
     * oldName equal to orgName.
     */
    public static OrgCubeTreeNode buildOrgCube(DynamicObject billDy, long orgId, String orgName, List<String> list, boolean nameFlag) {
        String changeType = "";
        String changeTypeId = "";
        String oldName = orgName;
        for (String propertyName : list) {
            boolean newFlag = "entryentity_add".equals(propertyName);
            String prefix = propertyName.substring(propertyName.indexOf("_") + 1);
            // The prefix is the text after the first underscore, e.g. entryentity_parent gives
            // parent. Add entries store the org id directly; the others store it through .id.
            String idIdentify = prefix + "_" + (newFlag ? "adminorg" : "adminorg.id");
            Optional<DynamicObject> op = billDy.getDynamicObjectCollection(propertyName).stream()
                    .filter(dy -> dy.getLong(idIdentify) == orgId).findFirst();
            if (!op.isPresent()) {
                continue;
            }
            DynamicObject entityDy = op.get();
            // The name source depends on the entry type: add keeps the passed name, parent and
            // info use the edited name field, and the others use the org's current name.
            orgName = newFlag ? orgName
                    : ("entryentity_parent".equals(propertyName) || "entryentity_info".equals(propertyName)) ? entityDy.getString(prefix + "_" + "name") :
                            entityDy.getDynamicObject(prefix + "_" + "adminorg").getString("name");
            DynamicObject changeTypeDy = entityDy.getDynamicObject(prefix + "_" + "changetype");
            // nameFlag selects the change type's display name instead of its enum number.
            changeType = nameFlag ? changeTypeDy.getString("name") : ChangeTypeEnum.getNumberById(Long.valueOf(changeTypeDy.getLong("id")));
            oldName = newFlag ? "" : entityDy.getDynamicObject(prefix + "_" + "adminorg").getString("name");
            changeTypeId = changeTypeDy.getString("id");
            break;
        }
        OrgCubeTreeNode node = new OrgCubeTreeNode(String.valueOf(orgId), orgName, null, changeType, "1");
        node.setChangeTypeId(changeTypeId);
        node.setOldName(oldName);
        return node;
    }

    /**
     * Deletes TEMP master data of orgs in orgIdSet that have staged rows in this bill; with
     * deleteAllAddOrg false, orgs holding a committed ("2") row are kept. For example, TEMP orgs
     * {1, 2} where 2 has a committed row delete {1, 2} with true and {1} with false.
     */
    public static void delAddMaster(long billId, Set<Long> orgIdSet, boolean deleteAllAddOrg) {
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIdSet);
        QFilter changeTypeFilter = new QFilter("adminorg.datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus());
        QFilter billIdFilter = new QFilter("billid", "=", Long.valueOf(billId));
        DynamicObjectCollection entities = HOMS_BATCHORGENTITY_HELPER.queryOriginalCollection("id,adminorg.id,mergesplitstatus",
                new QFilter[]{orgIdFilter, changeTypeFilter, billIdFilter});
        Set<Long> addOrgIdSet = entities.stream().map(entity -> entity.getLong("adminorg.id")).collect(Collectors.toSet());
        if (!deleteAllAddOrg) {
            Set<Long> hasAddOrgIdSet = entities.stream().filter(entity -> HRStringUtils.equals("2", entity.getString("mergesplitstatus")))
                    .map(entity -> entity.getLong("adminorg.id")).collect(Collectors.toSet());
            addOrgIdSet.removeAll(hasAddOrgIdSet);
        }
        if (CollectionUtils.isEmpty(addOrgIdSet)) {
            return;
        }
        AdminOrgBatchChgHelper.delAddMaster(new ArrayList<>(addOrgIdSet));
    }


    /**
     * For each split entry whose source org is in orgIdSet, removes that same org from its own
     * target list. The split grid is refreshed once, only if something was removed.
     */
    public static void removeSplitTargetOrg(IFormView formView, Set<Long> orgIdSet) {
        DynamicObjectCollection splitCol = formView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_split");
        boolean flag = false;
        for (DynamicObject splitDy : splitCol) {
            DynamicObject orgDy = splitDy.getDynamicObject("to_split_org");
            if (orgDy != null && orgIdSet.contains(orgDy.getLong("id"))) {
                DynamicObjectCollection col = splitDy.getDynamicObjectCollection("split_target_org");
                if (CollectionUtils.isEmpty(col)) {
                    continue;
                }
                long orgId = orgDy.getLong("id");
                if (col.removeIf(dy -> dy.getDynamicObject("fbasedataid").getLong("id") == orgId)) {
                    flag = true;
                }
            }
        }
        if (flag) {
            formView.updateView("entryentity_split");
        }
    }

    /**
     * Removes every org in orgIdSet from all split target lists and clears the merge target of any
     * merge entry pointing at such an org. Each grid is refreshed only if it changed.
     */
    public static void removeSplitAndMergeTargetOrg(IFormView formView, Set<Long> orgIdSet) {
        DynamicObjectCollection splitCol = formView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_split");
        boolean flag = false;
        for (DynamicObject splitDy : splitCol) {
            DynamicObjectCollection col = splitDy.getDynamicObjectCollection("split_target_org");
            if (!CollectionUtils.isEmpty(col) && col.removeIf(dy -> orgIdSet.contains(dy.getLong("fbasedataid_id")))) {
                flag = true;
            }
        }
        if (flag) {
            formView.updateView("entryentity_split");
        }

        DynamicObjectCollection mergeCol = formView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_merge");
        flag = false;
        for (DynamicObject mergeDy : mergeCol) {
            long targetOrgId = mergeDy.getLong("merge_target_org_id");
            if (targetOrgId != 0 && orgIdSet.contains(targetOrgId)) {
                mergeDy.set("merge_target_org", null);
                flag = true;
            }
        }
        if (flag) {
            formView.updateView("entryentity_merge");
        }
    }

    /**
     * Maps the page status to a string: ADDNEW and EDIT give "EDIT", and anything else, including
     * a missing status, gives "VIEW".
     */
    public static String getViewStatus(IFormView view) {
        OperationStatus operationStatus = view.getFormShowParameter().getStatus();
        String status = "VIEW";
        if (operationStatus == null) {
            return status;
        }
        if (operationStatus == OperationStatus.ADDNEW || operationStatus == OperationStatus.EDIT) {
            status = "EDIT";
        }
        return status;
    }
}
