/*
 * Handles an org chart custom event that moves the view up from the current node to its parent. It
 * reads the parent id from JSON event args and rebuilds the left tree from current-version rows of
 * "haos_adminorgstructure" for the cached struct project, so the tree holds the current node's
 * children and every node on its long-number path. It then makes the parent current in the tree
 * model and page cache, and expands and focuses it. Last, it builds a right-hand chart rooted at
 * the parent and sends it to the custom control with display parameters taken from the cached
 * search data. Any exception is logged and stops the remaining steps.
 */
package kd.hr.homs.business.service.proxy.test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.enums.OrgChartOperateTypes;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.sdk.odc.homs.service.IOrgChartCustomEventService;

public class OrgChartCustomEventServiceImplTest implements IOrgChartCustomEventService {
    private static final Log LOGGER = LogFactory.getLog(OrgChartCustomEventServiceImplTest.class);

    @Override
    public void nodeUpHoleQuery(AbstractTreeListPlugin plugin, String eventArgs) {
        LOGGER.info("OrgChartCustomEventServiceImplTest eventArgs:{}", eventArgs);
        // Everything from parsing onward sits inside the try. A bad id, a missing row or a parse
        // failure is only logged, and the tree and chart keep whatever updates had already run.
        try {
            //{"curPageId":"ENculXCD","ctrlModel":"ODC","parentNodeId":"1598140127187445760","orgId":"1598139870306883584","formId":"homs_adminorgchart","appId":"homs"}
            JSONObject jsonObject = JSONObject.parseObject(eventArgs, JSONObject.class);
            // 获取父节点
            String parentNodeId = jsonObject.getString("parentNodeId");
            IFormView formView = plugin.getView();
            ITreeListView treeListView = plugin.getTreeListView();
            TreeView treeView = treeListView.getTreeView();
            ITreeModel treeModel = treeListView.getTreeModel();
            //获取当前节点
            String currentNodeId = treeListView.getTreeModel().getCurrentNodeId().toString();
            IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
            // Long.parseLong throws if the cached struct project id is not numeric, and the
            // surrounding try catches it.
            QFilter structProjectFilter = new QFilter("structproject", "=", Long.parseLong(getStructProjectId(formView)));
            // Only current-version rows are read, and this filter is passed to the current-node,
            // left-tree and right-tree queries alike.
            QFilter filter = new QFilter("iscurrentversion", "=", "1");
            filter.and(structProjectFilter);
            String selectProperties = "orgteam.id,orgteam.boid,orgteam.org,structlongnumber," +
                    "orgteam.name name,orgteam.number number,parentorgteam,isleaf,enable,orgteam.otclassify,level";
            // 查询当前节点的结构信息
            DynamicObject currentOrgStruct = structInstance.queryOriginalOne(selectProperties,
                    new QFilter[]{filter, new QFilter("orgteam.boid", "=", Long.parseLong(currentNodeId))});
            String structLongNumber = currentOrgStruct.getString("structlongnumber");
            // Splitting the long number on '!' yields one structure number per segment. For
            // example, "01!0101!010101" gives three numbers, and the left-tree query uses them to
            // pull in every node on that path.
            String[] structNumbers = structLongNumber.split(String.valueOf('!'));
            // 查询当前节点的子节点, 以及长编码路径上的所有节点
            QFilter[] leftTreeNodeFilters = new QFilter[]{filter,
                    new QFilter("parentorgteam.id", "=", Long.parseLong(currentNodeId))
                            .or(new QFilter("orgteam.structnumber", "in", Arrays.asList(structNumbers)))};
            // The existing root id is kept so the rebuilt map is rooted at the same node the tree
            // showed before, and getTreeNodeMap links the fetched rows beneath it.
            String rootNodeId = treeModel.getRoot().getId();
            Map<String, OrgChartTreeNode> leftTreeNodeMap = getTreeNodeMap(leftTreeNodeFilters, selectProperties, rootNodeId);
            OrgChartTreeNode leftTreeRootNode = leftTreeNodeMap.get(rootNodeId);
            // The whole root is replaced, so afterwards the left tree holds only the nodes fetched
            // here.
            treeModel.setRoot(leftTreeRootNode);
            treeModel.setCurrentNodeId(parentNodeId);
            // 更新缓存
            IPageCache pageCache = plugin.getPageCache();
            // Storing the parent under "CURRENT_NODE_ID" keeps the page cache in step with the
            // tree model for later events.
            pageCache.put("CURRENT_NODE_ID", parentNodeId);
            // 更新展开状态
            OrgChartTreeNode parentNode = leftTreeNodeMap.get(parentNodeId);
            // parentNode is taken from the left-tree map, so it has to be among the rows fetched
            // by the long-number path query. Its ancestors are expanded from the root downward
            // before it is shown and focused.
            expandParents(treeView, leftTreeRootNode, parentNode);
            treeView.showNode(parentNodeId);
            treeView.focusNode(parentNode);
            // 更新右侧组织架构树
            String searchChartDataStr = formView.getPageCache().get("CURRENT_SEARCH_CHART_ID");
            // The right chart needs the parent, the current node and the current node's children:
            // rows whose parent is the current node, or whose id is either of the two.
            QFilter[] rightTreeNodeFilters = new QFilter[]{filter,
                    new QFilter("parentorgteam.id", "=", Long.parseLong(currentNodeId))
                            .or(new QFilter("orgteam.id", "in", Lists.newArrayList(Long.parseLong(parentNodeId), Long.parseLong(currentNodeId))))};
            // Rooting the map at parentNodeId makes the chart start from the parent rather than
            // from the left tree's root.
            Map<String, OrgChartTreeNode> rightTreeNodeMap = getTreeNodeMap(rightTreeNodeFilters, selectProperties, parentNodeId);
            OrgChartTreeNode rightTreeRootNode = rightTreeNodeMap.get(parentNodeId);
            SearchChartData searchChartData = JSONObject.parseObject(searchChartDataStr, SearchChartData.class);
            Map<String, Object> queryShowParams = getCurrentQueryShowParams(formView, searchChartData);
            // queryShowParams is copied into a new map before the chart data, operate type and
            // permission fields are added.
            Map<String, Object> resultMap = new HashMap<>(queryShowParams);
            resultMap.put("data", rightTreeRootNode);
            // The operate type is set to the node-click value, hasOrgPerm is fixed at "1" and
            // there is no error info.
            resultMap.put("operateType", OrgChartOperateTypes.NODE_CLICK.getValue());
            resultMap.put("hasOrgPerm", "1");
            resultMap.put("showErrorInfo", null);
            // 设置更新树的数据
            setSimpleDataForCustomControl(formView, resultMap);
        } catch (Exception e) {
            LOGGER.error("OrgChartCustomEventServiceImplTest error", e);
        }
        LOGGER.info("OrgChartCustomEventServiceImplTest end");
    }

    /**
     * 构建树节点
     *
     * @param filters          查询条件
     * @param selectProperties 查询字段
     * @param rootNodeId       根节点id
     * @return 节点id与树节点的映射
     */
    private Map<String, OrgChartTreeNode> getTreeNodeMap(QFilter[] filters, String selectProperties, String rootNodeId) {
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        // Rows come back ordered by index, then by org team number, and the node list handed to
        // addChildNodes keeps that order.
        DynamicObjectCollection treeViewCollection = structInstance.queryColl(selectProperties, filters, "index asc," + "orgteam.number asc");
        // Org type info is looked up for the current date from new Date(), not for the chart's
        // query date.
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = OrgChartServiceHelper.getOrgTeamOrgType(treeViewCollection, new Date());
        Map<String, OrgChartTreeNode> treeNodeMap = new HashMap<>(treeViewCollection.size());
        List<OrgChartTreeNode> treeNodes = treeViewCollection.stream().map(dy -> {
            OrgChartTreeNode orgChartTreeNode = OrgChartServiceHelper.wrapTreeNode(dy, orgTeamIdOrgTypeMap);
            // Each node is recorded by its orgteam.id string while the stream builds the list, so
            // one pass fills both. If two rows share an id, the map keeps the later node but the
            // list keeps both.
            treeNodeMap.put(dy.getString("orgteam.id"), orgChartTreeNode);
            return orgChartTreeNode;
        }).collect(Collectors.toList());
        // The root is looked up by id among the fetched rows, and addChildNodes receives it
        // together with every built node, the root included. The returned map lets callers pick
        // any node, such as the parent, by id.
        OrgChartTreeNode rootNode = treeNodeMap.get(rootNodeId);
        OrgChartServiceHelper.addChildNodes(rootNode, treeNodes);
        return treeNodeMap;
    }

    /**
     * The struct project id comes from page cache key "STRUCT_PROJECT_KEY", and when that value is
     * empty the fixed id "1010" is used instead.
     */
    private String getStructProjectId(IFormView formView) {
        String structProjectId = formView.getPageCache().get("STRUCT_PROJECT_KEY");
        if (HRStringUtils.isNotEmpty(structProjectId)) {
            return structProjectId;
        } else {
            return "1010";
        }
    }

    /**
     * 展开父节点
     *
     * @param treeView
     * @param rootNode
     * @param node
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // The recursion climbs parent ids until a node has no parent or its parent is not found
        // from rootNode, and it expands on the way back, so the outermost ancestor opens first.
        // For root R, child A and grandchild B, expandParents(B) updates R, expands R, updates A
        // because its parent is the root, and then expands A.
        String parentId = node.getParentid();
        if (StringUtils.isNotBlank(parentId)) {
            TreeNode p = rootNode.getTreeNode(parentId);

            if (p != null) {
                expandParents(treeView, rootNode, p);
                treeView.expand(parentId);
                if (p == rootNode) {
                    //p为根节点，则刷新根节点
                    treeView.updateNode(node);
                }
            } else {
                //找不到父节点，则刷新当前节点
                treeView.updateNode(node);
            }
        } else {
            //父节点为null,则刷新当前节点
            treeView.updateNode(node);
        }
    }


    private void setSimpleDataForCustomControl(IFormView formView, Map<String, Object> data) {
        // The control "customcontrolap" receives the data as "queryTreeNodeData" through
        // OrgChartServiceHelper.
        CustomControl customcontrol = formView.getControl("customcontrolap");
        OrgChartServiceHelper.setSimpleDataForCustomControl("queryTreeNodeData", data, customcontrol);
    }

    /**
     * Builds the display parameters sent alongside the chart: the query date, the chart style and
     * its isShowEye flag, the personal style flags, the show level, the selected classifies, admin
     * org types and cooperation relation types, the direction, the filter scheme, the orgs and the
     * user's saved schemes.
     */
    private Map<String, Object> getCurrentQueryShowParams(IFormView formView, SearchChartData searchChartData) {
        IPageCache pageCache = null;
        ChartStyle chartStyle;
        pageCache = formView.getPageCache();

        Map<String, Object> result = new HashMap(16);
        result.put("queryDate", searchChartData.getDateField());
        Map<String, ChartStyle> styleMap;
        // The chart style is chosen in this order: an explicit style id in the search data, then a
        // style cached as JSON under "MATCH_CHART_STYLE_KEY", then the style with id "1001".
        if (!StringUtils.isEmpty(searchChartData.getChartStyleId())) {
            styleMap = OrgChartServiceHelper.getChartStyleByIds(searchChartData.getChartStyleId());
            chartStyle = styleMap.get(searchChartData.getChartStyleId());
        } else {
            String chartStyleStr = pageCache.get("MATCH_CHART_STYLE_KEY");
            if (StringUtils.isEmpty(chartStyleStr)) {
                styleMap = OrgChartServiceHelper.getChartStyleByIds("1001");
                chartStyle = styleMap.get("1001");
            } else {
                chartStyle = JSONObject.parseObject(chartStyleStr, ChartStyle.class);
            }
        }

        //用于传递到前台
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        // isShowEye is derived from the chosen style together with the desensitize fields of
        // ORG_CARDDISSION.
        result.put("isShowEye", OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.ORG_CARDDISSION)));
        // The personal style is always sent as null, with hasPersonalStyle set to 0.
        result.put("personalStyle", null);
        result.put("hasPersonalStyle", 0);

        // isOpenPersonalStyle is a nullable Boolean: true maps to 1 and false to 0. Null falls
        // back to the page-cache value under key "0", where only "1" gives 1.
        if (searchChartData.isOpenPersonalStyle() != null) {
            result.put("isOpenPersonalStyle", searchChartData.isOpenPersonalStyle() ? 1 : 0);
        } else {
            String isOpenPersonalStyle = pageCache.get("0");
            result.put("isOpenPersonalStyle", "1".equals(isOpenPersonalStyle) ? 1 : 0);
        }

        result.put("showLevel", searchChartData.getShowLevel());

        // Ids arrive as strings and are parsed to Long, so a non-numeric id throws and is caught
        // by the event handler's try. When no ids are given, an empty list is sent.
        if (!CollectionUtils.isEmpty(searchChartData.getTeamOtClassify())) {
            List<Long> otClassifyIds = searchChartData.getTeamOtClassify().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showOtclassifys", OrgChartServiceHelper.getOtClassifys(otClassifyIds));
        } else {
            result.put("showOtclassifys", new ArrayList<>());
        }

        // Admin org types, and below them cooperation relation types, follow the same
        // parse-and-resolve pattern, with an empty list as the fallback.
        if (!CollectionUtils.isEmpty(searchChartData.getAdminOrgTypes())) {
            List<Long> adminOrgTypeIds = searchChartData.getAdminOrgTypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showAdminOrgTypes", OrgChartServiceHelper.getAdminOrgTypes(adminOrgTypeIds));
        } else {
            result.put("showAdminOrgTypes", new ArrayList<>());
        }

        if (!CollectionUtils.isEmpty(searchChartData.getCoopRelTypes())) {
            List<Long> coopRelTypeIds = searchChartData.getCoopRelTypes().stream().map(Long::parseLong).collect(Collectors.toList());
            result.put("showCooprelTypes", OrgChartServiceHelper.getCoopRelTypes(coopRelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }

        result.put("orgchartdirection", searchChartData.getOrgChartDirection());

        // A scheme id, when present, is resolved through SchemeQuery. Otherwise showScheme is
        // null.
        if (!StringUtils.isEmpty(searchChartData.getSchemeId())) {
            result.put("showScheme", new SchemeQuery().getScheme(searchChartData.getSchemeId()));
        } else {
            result.put("showScheme", null);
        }

        result.put("orgs", OrgChartServiceHelper.getOrgInfo(searchChartData.getOrgs()));

        // Saved schemes are loaded for form "homs_adminorgchart", the current user and the struct
        // project taken from the page cache.
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart", RequestContext.get().getUserId(), false, getStructProjectId(formView));
        result.put("schemes", schemes);

        return result;
    }
}
