/*
 * Builds the data for an organisation chart control that previews a batch organisation-change
 * bill. Rows of each change tab become OrgCubeTreeNode objects, which are matched against the
 * admin-org history versions effective on the bill's reference date, merged with the surrounding
 * unchanged orgs, and linked into one tree under a given or computed common root. showOrgCubeView
 * does the full build and stores the root id, the serialized root, the flat node list and the
 * display level in the page cache. refreshPartOfView later reads those entries to send only the
 * changed nodes, and may climb one level up through setNewRootNode. setOrgInfo adds position
 * counts, head counts and primary managers, setChangeTypeList fills each node's change type list,
 * and setDataForCustomControl sends the result to the custom control.
 */
package kd.hr.homs.business.service.helper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.haos.business.domain.repository.adorg.ChangeTypeRepository;
import kd.hr.haos.business.rpc.HRPIRPCServiceHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.ChangeTypeVo;
import kd.hr.homs.common.model.OrgCubeTreeNode;

/**
 * Holds no mutable static state; everything that must survive between calls for one form is kept
 * in that form's page cache under the keys declared below.
 */
public class AdminOrgMagicHelper {

    private static final Log logger = LogFactory.getLog(AdminOrgMagicHelper.class);

    /**
     * Property path of a record's parent org id, used both in query results and when building
     * nodes.
     */
    private static final String PARENT_ORG_ID = "parentorg.id";
    /**
     * Key in the control payload telling the front end whether interactive buttons are enabled.
     */
    private static final String IS_EDIT = "isEdit";
    // 是否只显示变更组织
    private static final String DISPLAY_CHGORG = "display_chgorg";
    // 更新数据
    public static final String EVENT_STATUS_UPDATE = "update";
    // 页面加载数据
    public static final String EVENT_STATUS_INIT = "init";
    // 最大循环查找次数
    private static final int MAX_CYCLE_TIME = 15;
    // 当前控件显示的所有组织list
    private static final String CHART_TREE_NODE_LIST = "chartTreeNodeList";
    // 当前显示层级
    private static final String SHOW_LEVEL = "showLevel";
    // 当前正在显示的根节点id
    private static final String ROOT_NODE_ID = "rootNodeId";

    /**
     * Page cache key for the JSON of the current root node with its whole subtree, written by
     * showOrgCubeView and setNewRootNode and read when the chart must climb one level.
     */
    private static final String ROOT_NODE = "rootNode";


    /**
     * Switches the form back to the list layout: shows the change-info panel, hides the chart
     * panel, marks the cache with isList and expands the base info section. Every early stop of
     * the chart build ends here.
     */
    public static void returnToList(IFormView view) {
        view.setVisible(true, "chg_info");
        view.setVisible(false, "org_magic");
        view.getPageCache().put("isList", "1");
        Container baseInfo = view.getControl("fs_baseinfo");
        baseInfo.setCollapse(false);
    }

    /**
     * Incremental refresh after rows of one tab change. Rebuilds entry nodes from the bill, picks
     * the nodes for the given row ids of the named tab, and sends only those nodes to the control
     * instead of the whole tree. Depends on the page cache entries written earlier by
     * showOrgCubeView; an unknown event name sends an empty list.
     */
    public static void refreshPartOfView(final IFormView view, List<Long> entryIdList, String eventName, String eventStatus) {
        boolean onlyChangeOrg = (boolean) view.getModel().getValue(DISPLAY_CHGORG);
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        IPageCache pageCache = view.getPageCache();
        // Level shown so far; 0 when the cache has no value, for example if the chart has not been
        // built on this page.
        Integer showLevel = Optional.ofNullable(pageCache.get(SHOW_LEVEL))
            .map(Integer::valueOf).orElse(0);
        List<OrgCubeTreeNode> treeNodes;
        // Keyed by org id; Collectors.toMap without a merge function throws IllegalStateException
        // if two entry nodes share an id.
        Map<String, OrgCubeTreeNode> entryNodeMap = buildEntryNode(dataEntity).stream()
            .collect(Collectors.toMap(OrgCubeTreeNode::getId, node -> node));
        switch (eventName) {
            case "info_chg":
                DynamicObjectCollection info = dataEntity.getDynamicObjectCollection("entryentity_info");
                // Rows are selected by their own row id and then mapped to nodes through the org
                // id field; a row whose org has no node yields null in the list.
                treeNodes = info.stream()
                        .filter(item -> entryIdList.contains(item.getLong("id")))
                        .map(item -> entryNodeMap.get(item.getString("info_adminorg.id")))
                        .collect(Collectors.toList());
                // When the changed org is the chart's current root, the view is rebuilt one level
                // higher and this partial refresh stops here.
                if (setNewRootNode(view, onlyChangeOrg, treeNodes, pageCache, showLevel)) return;
                break;
            case "add_org":
                DynamicObjectCollection add = dataEntity.getDynamicObjectCollection("entryentity_add");
                treeNodes = add.stream()
                        .filter(item -> entryIdList.contains(item.getLong("id")))
                        .map(item -> entryNodeMap.get(item.getString("add_adminorg")))
                        .collect(Collectors.toList());
                // A newly added org may sit deeper than anything shown so far, so the level can
                // only grow here.
                showLevel = getAddOrgLevel(treeNodes, pageCache, showLevel);
                break;
            case "disable_org":
                DynamicObjectCollection disable = dataEntity.getDynamicObjectCollection("entryentity_disable");
                treeNodes = disable.stream()
                        .filter(item -> entryIdList.contains(item.getLong("id")))
                        .map(item -> entryNodeMap.get(item.getString("disable_adminorg.id")))
                        .collect(Collectors.toList());
                break;
            default:
                treeNodes = new ArrayList<>();
                break;
        }
        // Fills changeTypeList on the selected nodes and all their descendants before they are
        // sent.
        setChangeTypeList(treeNodes);
        setDataForCustomControl(treeNodes, view, onlyChangeOrg, showLevel, eventName, eventStatus);

    }

    /**
     * Handles an info change on the org that is the chart's current root and has a real parent
     * (not empty, not "0"), and only when a root is cached. It builds a node for the parent, hangs
     * the cached root beneath it, stores the new root and a level one higher, then re-sends the
     * whole tree with init status. Returns true only in that case, so the caller skips the partial
     * refresh; every other case returns false and changes nothing.
     */
    private static boolean setNewRootNode(IFormView view, boolean onlyChangeOrg, List<OrgCubeTreeNode> treeNodes, IPageCache pageCache, Integer showLevel) {
        OrgCubeTreeNode orgCubeTreeNode = treeNodes.get(0);
        String id = orgCubeTreeNode.getId();
        String parentId = orgCubeTreeNode.getParentid();
        if (HRStringUtils.equals(pageCache.get(ROOT_NODE_ID),id) && HRStringUtils.isNotEmpty(parentId) && !HRStringUtils.equals(parentId, "0")) {
            Date date = getDate(view.getModel().getDataEntity());
            List<Long> permOrgId = getPermOrgs(view, date);
            DynamicObject parentOrg = AdminOrgBatchChgHelper.getOrgDyById(Long.valueOf(parentId));
            Long parentBoId = parentOrg.getLong("boid");
            // The permission flag is "1" when the parent's boid is among the orgs the user may
            // see, otherwise "0".
            OrgCubeTreeNode parentOrgCubeTreeNode = new OrgCubeTreeNode(parentId, parentOrg.getString("name"),
                    parentOrg.getString(PARENT_ORG_ID), "",permOrgId.contains(parentBoId) ? "1" : "0");
            String rootNode = pageCache.get(ROOT_NODE);
            if (rootNode != null) {
                List<OrgCubeTreeNode> treeNodeList = new ArrayList<>();
                // The cached root still carries its children, so the whole shown subtree moves
                // under the new parent; only its text and change type are taken from the changed
                // entry.
                OrgCubeTreeNode orgRootNode = JSON.parseObject(rootNode, OrgCubeTreeNode.class);
                orgRootNode.setChangeType(ChangeTypeEnum.INFO.getNumber());
                orgRootNode.setText(orgCubeTreeNode.getText());
                treeNodeList.add(orgRootNode);
                parentOrgCubeTreeNode.setChildren(treeNodeList);
                List<OrgCubeTreeNode> orgList = new ArrayList<>();
                orgList.add(parentOrgCubeTreeNode);
                // Only the new parent is queried for positions, people and manager; the rest of
                // the tree keeps whatever values the cached JSON carried.
                setOrgInfo(orgList, date);
                try {
                    pageCache.put(ROOT_NODE, JSONUtils.toString(parentOrgCubeTreeNode));
                } catch (IOException e) {
                    logger.error("JSONUtils.toString(chartTreeNodeList) error");
                }
                // The added parent adds one level, e.g. a cached level of 3 becomes 4 both in the
                // cache and in the payload.
                pageCache.put(SHOW_LEVEL, (showLevel + 1) + "");
                pageCache.put(ROOT_NODE_ID, parentId);
                setChangeTypeList(Collections.singletonList(parentOrgCubeTreeNode));
                setDataForCustomControl(parentOrgCubeTreeNode, view, onlyChangeOrg, showLevel + 1, EVENT_STATUS_INIT,EVENT_STATUS_INIT);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a newly added org in the cached flat node list when its id is not yet there,
     * rewrites the cache and measures the org's depth below the current root. Returns the larger
     * of the old level and that depth, also storing it; returns the old level untouched when no
     * list is cached or the org was already present.
     */
    private static Integer getAddOrgLevel(List<OrgCubeTreeNode> treeNodes, IPageCache pageCache, Integer showLevel) {
        String chartTreeNodeListString = pageCache.get(CHART_TREE_NODE_LIST);
        if (chartTreeNodeListString != null) {
            List<OrgCubeTreeNode> chartTreeNodeList = JSON.parseArray(chartTreeNodeListString, OrgCubeTreeNode.class);
            OrgCubeTreeNode orgCubeTreeNode = treeNodes.get(0);
            boolean noneMatch = chartTreeNodeList.stream().noneMatch(node -> HRStringUtils.equals(node.getId(), orgCubeTreeNode.getId()));

            if (noneMatch) {
                chartTreeNodeList.add(orgCubeTreeNode);
                try {
                    pageCache.put(CHART_TREE_NODE_LIST, JSONUtils.toString(chartTreeNodeList));
                } catch (IOException e) {
                    logger.error("JSONUtils.toString(chartTreeNodeList) error");
                }
                // Id to parent id map for the depth walk; duplicate ids keep the first parent
                // seen.
                Map<String, String> collect = chartTreeNodeList.stream().collect(Collectors.toMap(OrgCubeTreeNode::getId, OrgCubeTreeNode::getParentid, (v1, v2) -> v1));
                // Example: added org X under P under root R gives 3, counting X as level 1, P as 2
                // and R as 3.
                int addOrgLevel = countLevel(orgCubeTreeNode.getId(), collect, pageCache.get(ROOT_NODE_ID), 1);
                if (addOrgLevel > showLevel) {
                    showLevel = addOrgLevel;
                    pageCache.put(SHOW_LEVEL, showLevel + "");
                }
            }
        }
        return showLevel;
    }

    /**
     * Rebuilds the whole chart with the root org stored earlier under the exchange_root cache key;
     * an empty value becomes 0, which makes showOrgCubeView compute a common root itself.
     */
    public static void refreshOrgCubeView(IFormView view, String eventName, String eventStatus) {
        String rootOrgId = view.getPageCache().get("exchange_root");
        if (HRStringUtils.isEmpty( rootOrgId )) {
            rootOrgId = "0";
        }
        showOrgCubeView(view, Long.parseLong(rootOrgId), eventName, eventStatus);
    }

    /**
     * Full build of the chart. It collects entry nodes and stops with a tip when there are none;
     * maps outdated version ids to the effective ones and, in edit status, stops if an entry is
     * outdated; finds the root; loads unchanged orgs below the root; merges the entry nodes in,
     * links the tree, adds counts and managers, caches the state, computes the display level and
     * sends everything to the control.
     */
    public static void showOrgCubeView(IFormView view, long rootOrgId, String eventName, String eventStatus) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        boolean onlyChangeOrg = dataEntity.getBoolean(DISPLAY_CHGORG);
        List<OrgCubeTreeNode> entryNodeList = buildEntryNode(dataEntity);
        if (CollectionUtils.isEmpty(entryNodeList)) {
            view.showTipNotification( ResManager.loadKDString("\u56fe\u5f62\u5316\u68c0\u67e5\u9700\u8981\u81f3\u5c11\u6dfb\u52a0\u4e00\u6761\u7ec4\u7ec7\u8c03\u6574\u8bb0\u5f55\uff0c\u8bf7\u4fee\u6539", "AdminOrgMagicHelper_0", "odc-homs-business",
                    new Object[0]));
            returnToList(view);
            return;
        }
        Map<String, List<OrgCubeTreeNode>> entryNodeMap = entryNodeList.stream().collect(Collectors.groupingBy(OrgCubeTreeNode::getChangeType));
        Date date = getDate(dataEntity);
        // Entry ids are history version ids; rows whose org id was "0" arrive here as -1 from
        // wrapEntryToTreeNode.
        List<Long> changeIdSet = entryNodeList.stream().map(node -> Long.valueOf(node.getId())).collect(Collectors.toList());
        List<Long> parentOrgIdList = getParentOrgIdList(entryNodeMap);

        // 旧版本id与当前生效版本id的映射，两者相同的不存入
        Map<String, String> latestHisIdMap = getLatestHisIdMap(changeIdSet, parentOrgIdList, date);

        // The form must have been opened as a bill, since the show parameter is cast to
        // BillShowParameter.
        BillOperationStatus billStatus = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
        // 编辑状态下校验分录中的组织是否为最新版本
        if (BillOperationStatus.EDIT.equals(billStatus) && checkLatestVersion(view, entryNodeList, latestHisIdMap)) {
            return;
        }

        List<OrgCubeTreeNode> parentNodeList = entryNodeMap.getOrDefault(ChangeTypeEnum.PARENT.getNumber(), new ArrayList<>());
        // 调整上级的组织的boid
        List<Long> parentChangeBoIdList = getBoIdList(parentNodeList.stream().map(node ->Long.valueOf(node.getId())).collect(Collectors.toList()));

        /*
         * 合并组织和拆分组织的上级组织id，上级为根组织时取平台根组织id
         */
        List<Long> mergeSplitParentOrgIdList = entryNodeList.stream().filter(node -> {
            String changeType = node.getChangeType();
            return HRStringUtils.equals(ChangeTypeEnum.MERGE.getNumber(), changeType) || HRStringUtils.equals(ChangeTypeEnum.SPLIT.getNumber(), changeType);
        }).map(node -> {
            String parentId = node.getParentid();
            if (HRStringUtils.equals("0", parentId)) {
                return PlatformRootUtils.getLongRootIdOfPlatform();
            } else {
                return Long.valueOf(parentId);
            }
        }).collect(Collectors.toList());

        // Parent ids of merge and split nodes are treated as boids here: the query matches them on
        // boid and maps each to the version effective on the date, which addEntryNode later swaps
        // in. Two effective versions of one boid would make toMap throw.
        Map<Long, Long> mergeSplitParentOrgIdMap = getHisIdList(mergeSplitParentOrgIdList, date).stream()
                .collect(Collectors.toMap(org -> org.getLong("boid"), org -> org.getLong("id")));
        // The effective parent versions join the ids that decide the common root.
        parentOrgIdList.addAll(mergeSplitParentOrgIdMap.values());
        List<Long> orgIdList = getBoIdList(parentOrgIdList);
        // 调整上级的组织的结构长编码，计算公共根节点时排除
        Set<String> parentChangeOrgStruct = getParentChangeOrgStruct(parentChangeBoIdList, date);
        // With rootOrgId 0 the root is the common ancestor of these orgs in the structure tree;
        // otherwise it is the given org.
        OrgCubeTreeNode orgRootNode = getRootNode(rootOrgId, orgIdList, parentChangeOrgStruct, date);
        if (orgRootNode == null) {
            view.showTipNotification( ResManager.loadKDString("\u6570\u636e\u5f02\u5e38\uff0c\u627e\u4e0d\u5230\u6839\u8282\u70b9\uff01", "AdminOrgMagicHelper_1", "odc-homs-business", new Object[0]));
            returnToList(view);
            return;
        }
        List<Long> permOrgId = getPermOrgs(view, date);
        List<OrgCubeTreeNode> chartTreeNodeList;
        // Showing only changed orgs loads just these orgs and the intermediate orgs on their paths
        // below the root; otherwise every org the user may see is loaded.
        if (onlyChangeOrg) {
            chartTreeNodeList = getTreeViewCollection(orgIdList, orgRootNode.getLongStructNumber(), date);
        } else {
            chartTreeNodeList = getTreeViewCollection(permOrgId, orgRootNode.getLongStructNumber(), date);
        }
        // 有权限组织的历史版本id
        List<Long> permOrgHisId = getHisIdList(permOrgId, date).stream().map(org -> org.getLong("id")).collect(Collectors.toList());
        String rootNodeId = orgRootNode.getId();
        // 去掉分录中的组织，并设置权限标识
        chartTreeNodeList = filter(changeIdSet, chartTreeNodeList, permOrgHisId);

        // Entry nodes get their effective version ids and parent ids before joining the list, so
        // they link to the loaded orgs by the same kind of id.
        addEntryNode(entryNodeList, mergeSplitParentOrgIdMap, chartTreeNodeList, latestHisIdMap);
        // If the root itself was loaded, that loaded node becomes the root and is taken out of the
        // list so it is not linked twice.
        orgRootNode = getOrgCubeTreeNode(orgRootNode, chartTreeNodeList, permOrgHisId, rootNodeId);
        // Pruning of unchanged leaves only runs when parents are being changed and only changed
        // orgs are shown.
        if (onlyChangeOrg && !CollectionUtils.isEmpty(parentNodeList)) {
            removeOldParentNode(chartTreeNodeList);
        }
        // Nodes whose parent is neither in the list nor the root are not attached anywhere in the
        // tree.
        addChildNodes(orgRootNode, chartTreeNodeList);
        // The root is appended so that setOrgInfo and the cached list cover it too.
        chartTreeNodeList.add(orgRootNode);
        setOrgInfo(chartTreeNodeList, date);
        IPageCache pageCache = view.getPageCache();
        // These cache entries are what refreshPartOfView, setNewRootNode and getAddOrgLevel read
        // on later events.
        pageCache.put(ROOT_NODE_ID, rootNodeId);
        try {
            pageCache.put(ROOT_NODE, JSONUtils.toString(orgRootNode));
            pageCache.put(CHART_TREE_NODE_LIST, JSONUtils.toString(chartTreeNodeList));
        } catch (IOException e) {
            logger.error("JSONUtils.toString(chartTreeNodeList) error");
        }
        // 计算显示层级
        Map<String, String> collect = chartTreeNodeList.stream().collect(Collectors.toMap(OrgCubeTreeNode::getId, OrgCubeTreeNode::getParentid, (v1, v2) -> v1));
        // Depth of the deepest changed org, with the root as level 1; outdated ids are swapped for
        // effective ones first. E.g. changed orgs at depths 2 and 4 give 4.
        int showLevel = changeIdSet.stream().map(id -> countLevel(latestHisIdMap.getOrDefault(id.toString(), id.toString()), collect, rootNodeId, 1))
                .max(Comparator.comparing(item -> item)).orElse(1);
        pageCache.put(SHOW_LEVEL, showLevel + "");
        setChangeTypeList(Collections.singletonList(orgRootNode));
        // The whole tree is sent from the root, with the caller's event name and status.
        setDataForCustomControl(orgRootNode, view, onlyChangeOrg, showLevel, eventName, eventStatus);
    }

    /**
     * Loads every enabled change type and maps its number to its name inside a ChangeTypeVo; on
     * duplicate numbers the first name wins. Only init payloads carry it.
     */
    public static ChangeTypeVo getOrgChangeTypeVo(){
        DynamicObject[] dynamicObjects = ChangeTypeRepository.getInstance().queryOriginalArrayAllByEnabled("number, name");
        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(
                        dy -> dy.getString("number"),
                        dy -> dy.getString("name"),
                        (val, val2) -> val,
                        ChangeTypeVo::new
                ));
    }


    /**
     * Returns true, after showing one tip per outdated entry and switching back to the list, when
     * any parent, info, merge or split entry points at a version that is no longer the one
     * effective on the bill date. A saved bill whose stored status is "C" skips the check and
     * returns false; add and disable entries never produce a tip.
     */
    private static boolean checkLatestVersion(IFormView view, List<OrgCubeTreeNode> entryNodeList, Map<String, String> latestHisIdMap) {
        long billid = view.getModel().getDataEntity().getLong("id");
        // An unsaved bill has id 0 and always goes through the version check.
        if (billid != 0){
            HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
            DynamicObject billDy = billHelper.queryOne("id,billstatus",billid);
            if (billDy != null && HRStringUtils.equals(billDy.getString("billstatus"),"C")){
                return false;
            }
        }
        // An entry is outdated when its id is a key of latestHisIdMap, which holds only ids whose
        // effective version differs from them.
        List<String> latestVersionErrorList = entryNodeList.stream().filter(node -> latestHisIdMap.containsKey(node.getId())).map(node -> {
            if (HRStringUtils.equals(ChangeTypeEnum.PARENT.getNumber(), node.getChangeType())) {
                return ResManager.loadKDString("[\u8c03\u6574\u4e0a\u7ea7]\u9875\u7b7e\u4e0b[%s]\uff1a\u5f53\u524d\u7ec4\u7ec7\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u57fa\u4e8e\u6700\u65b0\u7684\u4fe1\u606f\u8fdb\u884c\u8c03\u6574", "OrgBatchChgFeasibleCheckServiceImpl_10", "odc-homs-business",
                        new Object[]{node.getText()});
            } else if (HRStringUtils.equals(ChangeTypeEnum.INFO.getNumber(), node.getChangeType())) {
                return ResManager.loadKDString("[\u53d8\u66f4\u4fe1\u606f]\u9875\u7b7e\u4e0b[%s]\uff1a\u5f53\u524d\u7ec4\u7ec7\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u57fa\u4e8e\u6700\u65b0\u7684\u4fe1\u606f\u8fdb\u884c\u8c03\u6574", "OrgBatchChgFeasibleCheckServiceImpl_11", "odc-homs-business",
                        new Object[]{node.getText()});
            } else if (HRStringUtils.equals(ChangeTypeEnum.MERGE.getNumber(), node.getChangeType())) {
                return ResManager.loadKDString("[\u5408\u5e76\u7ec4\u7ec7]\u9875\u7b7e\u4e0b[%s]\uff1a\u5f53\u524d\u7ec4\u7ec7\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u57fa\u4e8e\u6700\u65b0\u7684\u4fe1\u606f\u8fdb\u884c\u8c03\u6574", "OrgBatchChgFeasibleCheckServiceImpl_12", "odc-homs-business",
                        new Object[]{node.getText()});
            } else if (HRStringUtils.equals(ChangeTypeEnum.SPLIT.getNumber(), node.getChangeType())) {
                return ResManager.loadKDString("[\u62c6\u5206\u7ec4\u7ec7]\u9875\u7b7e\u4e0b[%s]\uff1a\u5f53\u524d\u7ec4\u7ec7\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u57fa\u4e8e\u6700\u65b0\u7684\u4fe1\u606f\u8fdb\u884c\u8c03\u6574", "OrgBatchChgFeasibleCheckServiceImpl_16", "odc-homs-business",
                        new Object[]{node.getText()});
            }
            // Change types without a message give null, which the isNotEmpty filter drops.
            return null;
        }).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(latestVersionErrorList)) {
            latestVersionErrorList.forEach(view::showTipNotification);
            returnToList(view);
            return true;
        }
        return false;
    }

    /**
     * Rewrites entry nodes in place before adding them to the chart list. The id becomes the
     * effective version id when it differs; the parent id first passes through the merge/split
     * boid map and then the version map. Example: parent 100 mapped to 200 by
     * mergeSplitParentOrgIdMap and 200 to 300 by latestHisIdMap ends as "300". Parent ids must be
     * numeric strings for Long.valueOf.
     */
    private static void addEntryNode(List<OrgCubeTreeNode> entryNodeList, Map<Long, Long> mergeSplitParentOrgIdMap, List<OrgCubeTreeNode> chartTreeNodeList, Map<String, String> latestHisIdMap) {
        entryNodeList.forEach(node -> {
            node.setId(latestHisIdMap.getOrDefault(node.getId(), node.getId()));
            String parentId = mergeSplitParentOrgIdMap.getOrDefault(Long.valueOf(node.getParentid()), Long.valueOf(node.getParentid())).toString();
            node.setParentid(latestHisIdMap.getOrDefault(parentId, parentId));
            // 合并组织和拆分组织的变更类型清空，通过mergeOrSplit标识
            String changeType = node.getChangeType();
            // The type then lives only in the mergeOrSplit mark; changeTypeListSetter turns the
            // mark back into a type number for display, and removeOldParentNode keeps marked
            // nodes.
            if (HRStringUtils.equals(changeType, ChangeTypeEnum.MERGE.getNumber()) || HRStringUtils.equals(changeType, ChangeTypeEnum.SPLIT.getNumber())) {
                node.setChangeType(null);
            }
        });

        chartTreeNodeList.addAll(entryNodeList);
    }

    /**
     * Drops loaded orgs that are themselves entries, matching either the version id or the boid,
     * and nodes without id, so each changed org appears once, as its entry node. The remaining
     * nodes receive a permission flag and lose their boid and long structure number.
     */
    private static List<OrgCubeTreeNode> filter(List<Long> changeIdSet, List<OrgCubeTreeNode> chartTreeNodeList, List<Long> permOrgHisId) {
        List<Long> changeBoIdList = getBoIdList(changeIdSet);
        chartTreeNodeList = chartTreeNodeList.stream()
                .filter(item -> HRStringUtils.isNotEmpty(item.getId()) && !changeIdSet.contains(Long.parseLong( item.getId())))
                .filter(item -> !changeBoIdList.contains(item.getBoId())).collect(Collectors.toList());
        for (OrgCubeTreeNode item : chartTreeNodeList) {
            getOrgCubeTreeNode(permOrgHisId, item);
        }
        return chartTreeNodeList;
    }

    /**
     * Reference date for every version query here: today for bill status A or G, otherwise the
     * bill's modify time. Formatting and re-parsing with yyyy-MM-dd cuts the time of day, e.g.
     * 14:35 on a day becomes midnight of that day; if parsing fails the current time is used
     * untruncated.
     */
    private static Date getDate(DynamicObject dataEntity) {
        // 单据状态为A、G时取当前日期，其余状态取修改时间
        String billStatus = dataEntity.getString("billstatus");
        Date date;
        if (!((billStatus.equals("A")) || (billStatus.equals("G")))) {
            date = dataEntity.getDate("modifytime");
        } else {
            date = new Date();
        }
        try {
            String dateString = HRDateTimeUtils.format(date, "yyyy-MM-dd");
            date = HRDateTimeUtils.parseDate(dateString, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error(MessageFormat.format("date:{0}", date));
            date = new Date();
        }
        return date;
    }

    /**
     * Turns every row of each change tab into a tree node. The part after the first "_" of a tab
     * key is the field prefix, e.g. entryentity_add gives add. Merge and split tabs reuse a node
     * from the id map when the org id matches, so an org that is also changed on another tab
     * yields one node. The map is filled from the collected nodes once, when it is still empty at
     * a merge or split tab and nodes exist; toMap there throws on duplicate ids.
     */
    private static List<OrgCubeTreeNode> buildEntryNode(DynamicObject dataEntity) {
        List<String> entryKeys = EntryEntityEnum.getEntryKeysWithExt();
        List<OrgCubeTreeNode> entryNodeList = new ArrayList<>();
        Map<String, OrgCubeTreeNode> orgNodeMap = new HashMap<>();
        for (String entryName : entryKeys) {
            DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection(entryName);
            String prefix = entryName.split("_")[1];
            if (!(HRStringUtils.equals(prefix, "merge") || HRStringUtils.equals(prefix, "split"))) {
                entryNodeList.addAll(
                        entities.stream().map(item -> wrapEntryToTreeNode(item, prefix)).collect(Collectors.toList()));
                continue;
            }
            if (!CollectionUtils.isEmpty(entryNodeList) && orgNodeMap.size() == 0) {
                orgNodeMap = entryNodeList.stream().collect(Collectors.toMap(OrgCubeTreeNode::getId, node -> node));
            }
            buildMergeSplitNode(entryNodeList, orgNodeMap, entities, prefix);
        }
        return entryNodeList;
    }

    /**
     * For each merge or split row the change type number comes from the row's change scene; every
     * org in the multi-value field and the single org field each become or reuse a node.
     */
    private static void buildMergeSplitNode(List<OrgCubeTreeNode> entryNodeList, Map<String, OrgCubeTreeNode> orgNodeMap, DynamicObjectCollection entities, String prefix) {
        // 合并组织
        boolean isMerge = HRStringUtils.equals("merge", prefix);
        String mulOrgFiledName = isMerge ? "to_merge_org" : "split_target_org";
        String singleOrgFiledName = isMerge ? "merge_target_org" : "to_split_org";
        for (DynamicObject entry : entities) {
            String changeType = ChangeTypeEnum.getNumberById(entry.getLong(prefix + "_changescene.orgchangetype.id"));
            // 设置被合并的组织和拆分后的组织
            for (DynamicObject toMergeOrg : entry.getDynamicObjectCollection(mulOrgFiledName)) {
                // Multi-value basedata rows hold the referenced org under fbasedataid.
                DynamicObject org = toMergeOrg.getDynamicObject("fbasedataid");
                buildMergeSplitNode(entryNodeList, orgNodeMap, changeType, org);
            }
            // 设置合并后的组织和被拆分的组织
            DynamicObject singleOrg = entry.getDynamicObject(singleOrgFiledName);
            buildMergeSplitNode(entryNodeList, orgNodeMap,changeType, singleOrg);
        }
    }

    /**
     * Finds or creates the node for one org and marks it with mergeOrSplit "1" for the merge type
     * number and "2" for any other type; a null org is skipped. New nodes get permission "1" and
     * are added to both the list and the map, so an org met twice keeps one node and the last mark
     * wins.
     */
    private static void buildMergeSplitNode(List<OrgCubeTreeNode> entryNodeList,
        Map<String, OrgCubeTreeNode> orgNodeMap, String changeType,
        DynamicObject org) {
        if (org == null) {
            return;
        }
        String orgId = org.getString("id");
        OrgCubeTreeNode node;
        if (orgNodeMap.containsKey(orgId)) {
            node = orgNodeMap.get(orgId);
        } else {
            node = new OrgCubeTreeNode(orgId, org.getString("name"), org.getString("parentorg.id"),
                    changeType, "1");
            entryNodeList.add(node);
            orgNodeMap.put(orgId, node);
        }
        if (HRStringUtils.equals(ChangeTypeEnum.MERGE.getNumber(), changeType)) {
            node.setMergeOrSplit("1");
        } else {
            node.setMergeOrSplit("2");
        }
    }

    /**
     * Prunes leaves that carry no change: each pass removes nodes with no change type, no
     * merge/split mark and no child in the list. Passes repeat while something was removed, up to
     * 16 passes (count 0 to 15). Example: unchanged A over unchanged B with no children; pass one
     * removes B, pass two removes A, pass three removes nothing and stops.
     */
    private static void removeOldParentNode(List<OrgCubeTreeNode> chartTreeNodeList) {
        if (CollectionUtils.isEmpty(chartTreeNodeList)) {
            return;
        }
        boolean flag;
        int count = 0;
        do {
            Map<String, List<OrgCubeTreeNode>> parentNodeMap =
                chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgCubeTreeNode::getParentid));
            flag = chartTreeNodeList.removeIf(
                node -> HRStringUtils.isEmpty(node.getChangeType())
                    && !parentNodeMap.containsKey(node.getId())
                    // 合并、拆分组织不删除
                    && HRStringUtils.isEmpty(node.getMergeOrSplit())
            );
            count++;
        } while (flag && count <= MAX_CYCLE_TIME);
    }

    /**
     * Prefers the loaded node whose id equals the root id, removing every copy from the list;
     * otherwise the computed root gets its permission flag, which also clears its boid and long
     * structure number.
     */
    private static OrgCubeTreeNode getOrgCubeTreeNode(OrgCubeTreeNode orgRootNode,
        List<OrgCubeTreeNode> chartTreeNodeList, List<Long> permOrgHisId, String rootNodeId) {
        Optional<OrgCubeTreeNode> treeNodeOptional = chartTreeNodeList.stream()
                .filter(node -> HRStringUtils.equals(node.getId(), rootNodeId)).findFirst();
        if (treeNodeOptional.isPresent()) {
            orgRootNode = treeNodeOptional.get();
            chartTreeNodeList.removeIf(node -> HRStringUtils.equals(node.getId(), rootNodeId));
        } else {
            getOrgCubeTreeNode(permOrgHisId, orgRootNode);
        }
        return orgRootNode;
    }

    /**
     * Collects for every entry except merge and split its parent id, or its own id when the parent
     * is "0". A collected id equal to an added org's id is dropped. Example: add entry 5 under 2
     * and info entry 7 under 5 give [2], since 5 is an added org.
     */
    private static List<Long> getParentOrgIdList(Map<String, List<OrgCubeTreeNode>> entryNodeMap) {
        List<OrgCubeTreeNode> addAdminOrgNodeList =
                entryNodeMap.getOrDefault(ChangeTypeEnum.ADD.getNumber(), new ArrayList<>());
        List<Long> addAdminOrgIdList =
                addAdminOrgNodeList.stream().map(node -> Long.valueOf(node.getId())).collect(Collectors.toList());

        List<Long> orgIdList = new ArrayList<>();
        entryNodeMap.forEach((changeType, list) -> {
            if (!(HRStringUtils.equals(ChangeTypeEnum.MERGE.getNumber(), changeType)
                    || HRStringUtils.equals(ChangeTypeEnum.SPLIT.getNumber(), changeType))) {
                orgIdList.addAll(list.stream().map(node -> {
                    if (HRStringUtils.equals("0", node.getParentid())) {
                        return Long.valueOf(node.getId());
                    } else {
                        return Long.valueOf(node.getParentid());
                    }
                }).filter(item -> !addAdminOrgIdList.contains(item)).collect(Collectors.toList()));
            }
        });
        return orgIdList;
    }

    /**
     * Maps version id to boid with one query, then boid to the version effective on the date with
     * a second, and keeps only ids whose effective version differs. Example: id 10 with boid 1
     * whose effective version is 12 gives "10" to "12"; an id whose boid has no effective version
     * is left out. Duplicate keys keep the later value.
     */
    private static Map<String, String> getLatestHisIdMap(List<Long> changeIdSet, List<Long> parentOrgIdList, Date date) {
        List<Long> changeAndParentOrgIdList = new ArrayList<>(changeIdSet.size() + parentOrgIdList.size());
        changeAndParentOrgIdList.addAll(changeIdSet);
        changeAndParentOrgIdList.addAll(parentOrgIdList);
        DynamicObjectCollection boIdObj = getBoIdObj(changeAndParentOrgIdList);

        Map<Long, Long> boIdMap = boIdObj.stream().collect(Collectors.toMap(fid -> fid.getLong("id"), boId -> boId.getLong("boid"),
                (v1, v2) -> v2));
        DynamicObjectCollection hisIdList = getHisIdList(new ArrayList<>(boIdMap.values()), date);
        Map<Long, Long> hisIdMap = hisIdList.stream()
                .collect(Collectors.toMap(boId -> boId.getLong("boid"), fid -> fid.getLong("id"), (v1, v2) -> v2));
        Map<String, String> latestFidMap = new HashMap<>(boIdMap.size());
        boIdMap.forEach((k, v) -> {
            if (hisIdMap.containsKey(v)) {
                Long value = hisIdMap.get(v);
                if (!k.equals(value)) {
                    latestFidMap.put(String.valueOf(k), String.valueOf(value));
                }
            }
        });
        return latestFidMap;
    }

    /**
     * Treats the given ids as boids and returns the history rows effective on the date with id,
     * boid, name and parent id.
     */
    public static DynamicObjectCollection getHisIdList(List<Long> orgIdList, Date date) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("boid", QCP.in, orgIdList).and(getHisVersionFilter(date));
        return adminOrgHelper.queryOriginalCollection("id,boid,name,parentorg.id", idFilter.toArray());
    }

    /**
     * Returns the boids of the given version ids, in query order rather than input order; empty
     * input returns an empty list without a query.
     */
    private static List<Long> getBoIdList(List<Long> orgIdList) {
        if (CollectionUtils.isEmpty(orgIdList)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection org = getBoIdObj(orgIdList);
        return org.stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * Loads detail rows by version id with boid, name and the parent reference, without any date
     * filter.
     */
    private static DynamicObjectCollection getBoIdObj(List<Long> orgIdList) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", QCP.in, orgIdList);
        return adminOrgHelper.queryOriginalCollection("id,boid,name,parentorg", idFilter.toArray());
    }

    /**
     * Depth of id below rootId, the starting node counting as the given level. Walks the parent
     * map upward, adding one per step; stops at the root or at level 15, and returns 1 when a
     * parent is missing or "0" before the root is reached. Example: C under B under root R gives
     * 3; if B had no parent entry it gives 1.
     */
    private static int countLevel(String id, Map<String, String> collect, String rootId, int level) {
        if (HRStringUtils.equals(id, rootId)) {
            return level;
        }
        String parentId = collect.get(id);
        if (parentId == null || HRStringUtils.equals(parentId, "0")) {
            return 1;
        }
        level = level + 1;
        if (HRStringUtils.equals(parentId, rootId)) {
            return level;
        }
        if (level >= MAX_CYCLE_TIME) {
            return level;
        }
        level = countLevel(parentId, collect, rootId, level);
        return level;
    }

    /**
     * With rootOrgId 0 the root is computed from the given orgs. Otherwise the given version id is
     * resolved to its boid, and the structure long number comes from the struct record effective
     * on the date in the org-struct project, falling back to any struct record of that org. The
     * parent id passes through AdminOrgBatchChgHelper.getHisId.
     */
    private static OrgCubeTreeNode getRootNode(long rootOrgId, List<Long> orgIdList,
        Set<String> parentChangeOrgStruct, Date date) {
        if (rootOrgId == 0) {
            return getRootNodeDynamicObj(orgIdList, parentChangeOrgStruct, date);
        }
        List<Long> orgList = Collections.singletonList(rootOrgId);
        DynamicObjectCollection org = getBoIdObj(orgList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter orgIdFilter =
            new QFilter("adminorg.id", QCP.equals, org.get(0).getLong("boid"));
        QFilter hisVersionFilter = getHisVersionFilter(date);
        String selectFields = "structlongnumber";
        DynamicObject rootNodeDynamicObj =
            serviceHelper.queryOne(selectFields, new QFilter[] {orgIdFilter, hisVersionFilter,
                StructProjectConstants.ORG_STRUCT_FILTER.get()});
        if (rootNodeDynamicObj == null) {
            rootNodeDynamicObj = serviceHelper.queryOne(selectFields, new QFilter[] {orgIdFilter});
        }
        // The parent reference is read as a string and must parse as a long.
        Long parentId = Long.parseLong( org.get(0).getString("parentorg"));
        String parentFid = AdminOrgBatchChgHelper.getHisId(parentId).toString();
        return new OrgCubeTreeNode(String.valueOf(rootOrgId), org.get(0).getString("name"), parentFid,
            rootNodeDynamicObj.getString("structlongnumber"));
    }

    /**
     * Finds the common ancestor of the given orgs in the structure tree and returns null when none
     * of them has an effective struct record. With one record its long number is used; with
     * several, records under an org whose parent is being changed are left out, e.g. "1!2!5" is
     * dropped when such an org has "1!2", and TreeAssistUtils computes the shared prefix of the
     * rest.
     */
    private static OrgCubeTreeNode getRootNodeDynamicObj(List<Long> permOrgIds,
        Set<String> parentChangeOrgStruct, Date date) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter orgTeamIdFilter = new QFilter("adminorg.id", QCP.in, permOrgIds);
        QFilter hisVersionFilter = getHisVersionFilter(date);
        hisVersionFilter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());

        String selectFields = "id, adminorg.id,adminorg.name, structlongnumber, parentorg";
        DynamicObject[] dynamicObjects =
            serviceHelper.queryOriginalArray(selectFields, new QFilter[] {orgTeamIdFilter, hisVersionFilter});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        String commonParentStructLongNumber;
        if (1 == dynamicObjects.length) {
            commonParentStructLongNumber = dynamicObjects[0].getString("structlongnumber");
        } else {
            List<String> longNumberList = Arrays.stream(dynamicObjects)
                .map(obj -> obj.getString("structlongnumber"))
                .filter(obj -> parentChangeOrgStruct.stream().noneMatch(obj::startsWith))
                .collect(Collectors.toList());
            logger.info(MessageFormat.format("longNumberList:{0}", longNumberList));
            commonParentStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(longNumberList);
        }
        logger.info(MessageFormat.format("commonParentStructLongNumber:{0}", commonParentStructLongNumber));
        QFilter[] filters = new QFilter[] {new QFilter("structlongnumber", QCP.equals, commonParentStructLongNumber),
                hisVersionFilter};
        // The struct record at the shared long number names the root org; adminorg.id there is a
        // boid.
        DynamicObject dynamicObject = serviceHelper.queryOne(selectFields, filters);
        long boId = dynamicObject.getLong("adminorg.id");
        DynamicObjectCollection hisIdList = getHisIdList( Collections.singletonList( boId ), date );
        // With no effective version the node falls back to the struct record's boid and name as id
        // and text.
        if( CollectionUtils.isEmpty( hisIdList ) ){
			return new OrgCubeTreeNode(dynamicObject.getString("adminorg.id"),dynamicObject.getString("adminorg.name"),
                dynamicObject.getString(PARENT_ORG_ID),commonParentStructLongNumber);
        }
        // The effective version supplies id and name, and its parent goes through
        // AdminOrgBatchChgHelper.getHisId.
        DynamicObject org = hisIdList.get( 0 );
        Long parentId = Long.parseLong( org.getString( PARENT_ORG_ID ) );
        String parentFid = AdminOrgBatchChgHelper.getHisId( parentId ).toString();
  		return new OrgCubeTreeNode(org.getString("id"),org.getString("name"),
                parentFid,commonParentStructLongNumber);
    }

    /**
     * Returns the structure long numbers, effective on the date in the org-struct project, of the
     * orgs whose parent is being changed; an empty set when there are none. Paths starting with
     * these numbers are then ignored when the common root is computed.
     */
    private static Set<String> getParentChangeOrgStruct(List<Long> parentChangeBoIdList, Date date) {
        Set<String> parentChangeOrgStruct;
        if (!CollectionUtils.isEmpty(parentChangeBoIdList)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
            String selectFields = "id, adminorg.id,adminorg.name, structlongnumber, parentorg";
            QFilter hisVersionFilter = getHisVersionFilter(date);
            QFilter parentChangeOrgIdFilter = new QFilter("adminorg.id", QCP.in, parentChangeBoIdList);
            DynamicObjectCollection parentChangeOrgCollection = serviceHelper.queryOriginalCollection( selectFields,
                new QFilter[] { parentChangeOrgIdFilter, hisVersionFilter,
                    StructProjectConstants.ORG_STRUCT_FILTER.get() } );
            parentChangeOrgStruct = parentChangeOrgCollection.stream().map(item -> item.getString("structlongnumber")).collect(Collectors.toSet());
        } else {
            parentChangeOrgStruct = new HashSet<>();
        }
        return parentChangeOrgStruct;
    }

    /**
     * Adds position count, person count and primary manager to each node. Node ids are version
     * ids, converted to boids because both remote services are asked by boid. Position counts come
     * from the hbpm IPositionService by counting returned records per adminorg, only when it
     * answers code 200; nodes without any get 0.
     */
    public static void setOrgInfo(List<OrgCubeTreeNode> chartTreeNodeList, Date date) {

        List<Long> nodeIdList = chartTreeNodeList.stream().map(node -> Long.parseLong(node.getId()))
            .collect(Collectors.toList());
        DynamicObjectCollection nodeOrg = getBoIdObj(nodeIdList);
        List<Long> nodeBoIdList = nodeOrg.stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
        Map<Long, Long> nodeBoIdMap = nodeOrg.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("boid")));

        // 设置岗位数
        Map<String, Object> orgPositionMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService( "hbpm",
                "IPositionService", "queryPositionHisByOrgIds",
                new Object[]{ nodeBoIdList, date } );
        Map<Long, Long> positionSumMap = new HashMap<>( nodeBoIdList.size() );
        if (!CollectionUtils.isEmpty(orgPositionMap)) {
            int code = (Integer)orgPositionMap.get("code");
            if (code == 200) {
                List<Map<String, Object>> positionInfoList = (List<Map<String, Object>>)orgPositionMap.get("data");
                positionSumMap = positionInfoList.stream().collect(Collectors.groupingBy( position -> Long.parseLong( position.get( "adminorg" ).toString() ), Collectors.counting()));
            }
        }
        // 设置人数，如果生效日期为当前日期，则传null
        String modifyDate = HRDateTimeUtils.format(date, "yyyy-MM-dd");
        String today = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
        date = HRStringUtils.equals(modifyDate, today) ? null : date;
        List<Map<String, Object>> personCountAndChargeInfoMap = HRPIRPCServiceHelper.getPersonCountAndChargeInfo(nodeBoIdList, date);

        Map<Object, List<Map<String, Object>>> managerInfoMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(personCountAndChargeInfoMap)) {
            managerInfoMap = personCountAndChargeInfoMap.stream().collect(Collectors.groupingBy(org -> org.get("adminorg")));
        }

        for (OrgCubeTreeNode node : chartTreeNodeList) {
            // A node whose version id was not found gets a null boid and therefore 0 positions and
            // no manager.
            Long id = nodeBoIdMap.get(Long.parseLong( node.getId() ));
            node.setPositionSum(positionSumMap.getOrDefault( id, 0L ).intValue());
            List<Map<String, Object>> managerInfoList = managerInfoMap.get(id);
            if (!CollectionUtils.isEmpty(managerInfoList)) {
                // Only records flagged isprimary true are manager candidates; they are sorted by
                // number with null numbers last, and the first one supplies name and head picture.
                List<Map<String, Object>> primaryManagerInfoList = managerInfoList.stream()
                        .filter(org -> org.get("isprimary") != null && Boolean.parseBoolean(org.get("isprimary").toString())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(primaryManagerInfoList)) {
                    primaryManagerInfoList.sort((map1, map2) -> {
                        Object number1 = map1.get("number");
                        Object number2 = map2.get("number");

                        if (number1 == null) {
                            if (number2 == null) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else {
                            if (number2 == null) {
                                return -1;
                            } else {
                                return ((String)number1).compareTo((String)number2);
                            }
                        }
                    });
                    Map<String, Object> manager = primaryManagerInfoList.get(0);
                    String name = (String)manager.getOrDefault("name", "");
                    String img = (String)manager.getOrDefault("headsculpture", "");
                    node.setManagerName(name);
                    String imageFullUrl = HRImageUrlUtil.getImageFullUrl(img);
                    node.setManagerImg(imageFullUrl);
                }
                int count = 0;
                // The person count is read from the first record of the org, whatever its primary
                // flag, and a missing count gives 0; nodes with no records are not given a person
                // count here.
                count = managerInfoList.get(0).get("count") == null ? 0 : Integer.parseInt(managerInfoList.get(0).get("count").toString());
                node.setPersonSum(count);
            }
        }
    }

    /**
     * Sets hasPermission "1" when the node's version id is in the permitted version ids and "0"
     * otherwise, then clears boid and long structure number.
     */
    private static void getOrgCubeTreeNode(List<Long> permOrgHisId, OrgCubeTreeNode orgRootNode) {
        String hasPermission = "0";
            if (permOrgHisId.contains(Long.parseLong( orgRootNode.getId()))) {
            hasPermission = "1";
        }
        orgRootNode.setHasPermission(hasPermission);
        orgRootNode.setBoId(null);
        orgRootNode.setLongStructNumber(null);
    }

    /**
     * Returns boids the user may see: the authorized list, or with all-org permission every
     * enabled org that has a version effective on the date.
     */
    private static List<Long> getPermOrgs(IFormView view, Date date) {
        AuthorizedOrgResult permResult = AdminOrgBatchChgHelper.getOrgAuth( view );
        List<Long> orgIds;
        if (!permResult.isHasAllOrgPerm()) {
            orgIds = permResult.getHasPermOrgs();
        } else {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter hisVersionFilter = getHisVersionFilter( date );
            DynamicObject[] allOrg =
                helper.queryOriginalArray("boid", new QFilter[] { enableFilter, hisVersionFilter });
            orgIds = Arrays.stream(allOrg).map(org -> org.getLong("boid")).collect(Collectors.toList());
        }
        return orgIds;
    }

    /**
     * Matches history rows with iscurrentversion "0", whose range bsed to bsled contains the date
     * with both ends inclusive, and whose data status is effecting or invalided. Every date-based
     * query here uses it, so all of them read the same point in time.
     */
    private static QFilter getHisVersionFilter(final Date effDate) {
        return new QFilter("iscurrentversion", QCP.equals, "0")
            .and(new QFilter("bsed", QCP.less_equals, effDate).and(new QFilter("bsled", QCP.large_equals, effDate)))
            .and(
                new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                    EnumHisDataVersionStatus.INVALIDED.getStatus()))
            );
    }

    /**
     * Reads name, parent and org from fields named prefix_name, prefix_parentorg.id and
     * prefix_adminorg, e.g. add_name for the add tab; the disable tab takes the name from the
     * referenced org. When the org field is a DynamicObject its id and name are used, the name
     * kept as oldName; otherwise its string value is the id. Id "0" becomes "-1". Nodes get
     * permission "1" and the number of the row's change type.
     */
    private static OrgCubeTreeNode wrapEntryToTreeNode(DynamicObject dynamicObject, String prefix) {
        String name;
        if (HRStringUtils.equals( prefix, "disable" )) {
            name = dynamicObject.getString("disable_adminorg.name");
        } else {
            name = dynamicObject.getString(prefix + "_" + "name");
        }
        String parentId = dynamicObject.getString(prefix + "_" + "parentorg.id");
        Object entryData = dynamicObject.get(prefix + "_" + "adminorg");
        String id = String.valueOf(entryData);
        String oldName = "";
        if (entryData instanceof DynamicObject) {
            id = ((DynamicObject)entryData).getString("id");
            oldName = ((DynamicObject)entryData).getString("name");
        }
        if (HRStringUtils.equals( id, "0" )) {
            id = "-1";
        }
        OrgCubeTreeNode node = new OrgCubeTreeNode(id, name, parentId,
            ChangeTypeEnum.getNumberById(dynamicObject.getLong(prefix + "_" + "changetype.id")), "1");
        node.setOldName(oldName);
        return node;
    }

    /**
     * Loads the unchanged orgs to draw below a root: struct records of the given boids lying
     * strictly below the root path, enabled, with initstatus "2", effective on the date and in the
     * org-struct project. Those paths and their ancestors below the root give struct numbers,
     * whose detail rows are read in index then number order.
     */
    private static List<OrgCubeTreeNode> getTreeViewCollection(List<Long> orgIdList, String parentStructLongNumber,
        Date date) {
        // 查询所有的下级组织
        String selectStructFields = "id,adminorg, structlongnumber, parentorg";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstruct");
        QFilter orgTeamIdFilter = new QFilter("adminorg.id", QCP.in, orgIdList);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter hisVersionFilter = getHisVersionFilter(date);
        QFilter initFilter = new QFilter("initstatus", QCP.equals, "2");
        // The "!" separator keeps the root itself and sibling paths that merely share its prefix
        // out of the result.
        QFilter childrenFilter = new QFilter("structlongnumber", QCP.like, parentStructLongNumber + "!%");
        DynamicObjectCollection belongAdminOrgStructCollection = structInstance.queryColl(selectStructFields,
            new QFilter[] {orgTeamIdFilter, StructProjectConstants.ORG_STRUCT_FILTER.get(), statusFilter,
                hisVersionFilter, childrenFilter, initFilter},
            null);

        // 只查下级组织
        Set<String> childStructLongNumbers =
            buildChildStructLongNumbers(belongAdminOrgStructCollection, parentStructLongNumber);
        // 过滤掉父级组织
        childStructLongNumbers.remove(parentStructLongNumber);
        // The last path segment is the struct number, e.g. "1!2!5" gives "5".
        Set<String> childStructNumbers = childStructLongNumbers.stream().filter(HRStringUtils::isNotEmpty).map(number -> {
            String[] str = number.split("!");
            return str[str.length - 1];
        }).collect(Collectors.toSet());

        QFilter parentStructNumberFilter = new QFilter("structnumber", QCP.in, childStructNumbers);


        String selectFields = "id,boid,name, parentorg.id,parentorg.boid";
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance("haos_adminorgdetail")
                .queryColl( selectFields, new QFilter[] { parentStructNumberFilter, hisVersionFilter, initFilter },
                        "index asc,number asc" );

        List<Long> parentBoId = collection.stream().map(item -> item.getLong("parentorg.boid")).distinct()
                .collect(Collectors.toList());
        DynamicObjectCollection parentBoObj = getHisIdList(parentBoId, date);
        // Parent ids are looked up in a boid to effective version map and kept unchanged when
        // absent; duplicate boids keep the first version.
        Map<String, String> parentBoMap = parentBoObj.stream()
                .collect(Collectors.toMap(item -> item.getString("boid"), item -> item.getString("id"), (v1, v2) -> v1));
        return collection.stream().map(org -> {
            OrgCubeTreeNode orgCubeTreeNode =
                    new OrgCubeTreeNode(org.getString("id"), org.getString("name"), parentBoMap.getOrDefault(org.getString("parentorg.id"), org.getString("parentorg.id")), null);
            orgCubeTreeNode.setBoId(org.getLong("boid"));
            return orgCubeTreeNode;
        }).collect(Collectors.toList());
    }

    /**
     * Returns every path that is a found record below the parent or an ancestor of one. Example
     * with parent "1!2": record "1!2!5!9" adds itself, then "1!2!5", then "1!2" before the loop
     * stops at the parent, which is why the caller removes the parent path afterwards.
     */
    private static Set<String> buildChildStructLongNumbers(DynamicObjectCollection belongAdminOrgStructCollection,
        String parentStructLongNumber) {
        Set<String> childLongNumbers = new HashSet<>();
        belongAdminOrgStructCollection.forEach(belongAdminOrgStruct -> {
            String structLongNumber = belongAdminOrgStruct.getString("structlongnumber");
            if (structLongNumber.length() > parentStructLongNumber.length()
                && structLongNumber.startsWith(parentStructLongNumber)) {
                childLongNumbers.add(structLongNumber);
            }
            while (true) {
                int tempIndex = structLongNumber.lastIndexOf('!');
                if (-1 == tempIndex || structLongNumber.equals(parentStructLongNumber)
                    || structLongNumber.length() < parentStructLongNumber.length()
                    || !structLongNumber.startsWith(parentStructLongNumber)) {
                    break;
                }
                structLongNumber = structLongNumber.substring(0, tempIndex);
                childLongNumbers.add(structLongNumber);
            }
        });
        return childLongNumbers;
    }

    /**
     * Packs the payload for the customcontrolap control: the tree (a root node or a node list),
     * level, display mode, event name and status, a fixed "200" code and, on init only, the change
     * type names. isEdit ends true only for bill status A or G together with modify permission on
     * the bill.
     */
    private static void setDataForCustomControl(Object treeNode, IFormView view, boolean onlyChangeOrg, int showLevel,
        String eventName, String eventStatus) {
        CustomControl customcontrol = view.getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("onlyChangeOrg", onlyChangeOrg ? 1 : 0);
        data.put("data", treeNode);
        data.put("showLevel", showLevel);
        data.put("code", "200");
        data.put("errorMessage", "");
        data.put("eventName", eventName);
        data.put("eventStatus", eventStatus);
        if(EVENT_STATUS_INIT.equals(eventStatus)) {
            data.put("changeTypeVo", getOrgChangeTypeVo());
        }
        String billStatus = view.getModel().getDataEntity().getString("billstatus");
        data.put(IS_EDIT, (billStatus.equals("A")) || (billStatus.equals("G")));
        // 如果没有权限，就关闭交互按钮
        boolean isHasModifyPerm = AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
        if(!isHasModifyPerm){
            data.put(IS_EDIT,false);
        }
        // 加上时间戳
        data.put("time", System.currentTimeMillis());
        customcontrol.setData(data);
    }



    /**
     * Sets changeTypeList on every node reached; the merge and split numbers are loaded once per
     * call.
     */
    public static void setChangeTypeList(List<OrgCubeTreeNode> orgCubeTreeNodeList){
        Consumer<OrgCubeTreeNode> changeTypeListSetter = changeTypeListSetter();
        // Breadth-first walk over the given nodes and all their descendants.
        Queue<OrgCubeTreeNode> queue = new ArrayDeque<>(orgCubeTreeNodeList);
        while (!queue.isEmpty()) {
            OrgCubeTreeNode poll = queue.poll();
            changeTypeListSetter.accept(poll);
            Optional.ofNullable(poll.getChildren()).ifPresent(queue::addAll);
        }
    }

    /**
     * Loads the merge and split change types by their constant ids and returns a consumer that
     * builds each list: the merge number for mark "1", the split number for "2", then the node's
     * own change type if set. Example: a node marked "1" whose type is the info number gets the
     * merge number followed by the info number. A type record that cannot be loaded gives an empty
     * string in its place.
     */
    private static Consumer<OrgCubeTreeNode> changeTypeListSetter() {
        DynamicObject[] dynamicObjects = ChangeTypeRepository.getInstance().loadByIds(Arrays.asList(
                OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT));
        Optional<String> mergeTypeOpt = Arrays.stream(dynamicObjects)
                .filter(dy -> OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(dy.getLong("id")))
                .map(dy -> dy.getString("number"))
                .findFirst();
        Optional<String> splitTypeOpt = Arrays.stream(dynamicObjects)
                .filter(dy -> OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(dy.getLong("id")))
                .map(dy -> dy.getString("number"))
                .findFirst();
        String splitNumber = splitTypeOpt.orElse("");
        String mergeNumber = mergeTypeOpt.orElse("");
        return node -> {
            List<String> changeTypeList = new ArrayList<>();
            String mergeOrSplit = node.getMergeOrSplit();
            if (mergeOrSplit != null) {
                switch (mergeOrSplit) {
                    case "1":
                        changeTypeList.add(mergeNumber);
                        break;
                    case "2":
                        changeTypeList.add(splitNumber);
                        break;
                    default:
                        break;
                }
            }
            Optional.ofNullable(node.getChangeType()).ifPresent(changeTypeList::add);
            node.setChangeTypeList(changeTypeList);
        };
    }

    /**
     * Links a flat node list into a tree by id: each node joins the children of the list node
     * whose id is its parent id, creating that list when absent. Nodes whose parent is not in the
     * list become root children only if the parent id equals the root id; all others stay
     * unattached. With duplicate ids the lookup keeps the last node.
     */
    public static void addChildNodes(OrgCubeTreeNode rootNode, List<OrgCubeTreeNode> childNodeList){
        List<OrgCubeTreeNode> list = new ArrayList<>();
        Map<String, OrgCubeTreeNode> dctItems = new HashMap<>(childNodeList.size());
        for (OrgCubeTreeNode node: childNodeList){
            dctItems.put(node.getId(), node);
        }
        for (OrgCubeTreeNode node : childNodeList) {
            OrgCubeTreeNode parentNode = dctItems.get(node.getParentid());
            if (parentNode != null){
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
            } else {
                String parentId = node.getParentid();
                if (rootNode.getId().equals(parentId)){
                    list.add(node);
                }
            }
        }
        rootNode.addChildren(list);
    }

}
