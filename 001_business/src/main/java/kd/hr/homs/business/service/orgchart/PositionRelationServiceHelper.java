/*
 * Builds the data for a position relationship org chart. Query parameters become a
 * SearchChartData, and a root position record is then expanded level by level into a tree of
 * OrgChartTreeNode objects. The expansion follows either the positions' own parent column or the
 * reporting relations between work roles for the chosen cooperation type. Each level is limited by
 * the selected business units, an effective-date filter and the caller's admin-org permissions;
 * nodes are linked through a parent-to-children map, and each node's show fields are then filled
 * from the sources named by the chart style's card fields. setIsUphole runs last and decides
 * whether the chart may expand upward, which needs a parent position the user may see. Other
 * static helpers read one position, the cooperation relation types, two permission flags, and
 * person names with optional desensitization.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;
import kd.hrmp.hbpm.business.application.impl.position.PositionJobServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionJobServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionRelationServiceHelper {

    private static final Log LOG = LogFactory.getLog(PositionRelationServiceHelper.class);

    /**
     * Service name passed with HRPI to HRMServiceHelper.invokeHRMPService whenever persons on
     * positions are looked up through getOrgHisPerson.
     */
    private static final String IHBPM_EMPLOYEE_SERVICE = "IHRPIEmployeeService";

    private static final String HRPI = "hrpi";

    /**
     * Column list for raw position queries. The level builders read boid, parent, workrole, org
     * and adminorg from these rows, and wrapTreeNode reads name.
     */
    private static final String POSITION_FIELD = "id,boid,name,number,parent,workrole,isleader,org, adminorg";

    /**
     * Show-field key under which person names joined by ";" are stored, both the empty value and
     * the desensitized value.
     */
    private static final String PERSONNAME = "personname";

    /**
     * With no parameters, a default search on today's date is returned. Otherwise each field is
     * copied from the parameter, the date is resolved through OrgChartServiceHelper.getQueryDate,
     * and schemeId is not copied.
     */
    public static SearchChartData getPositionSchemeSearchChartData(OrgChartQueryParam orgChartQueryParam) {
        if (orgChartQueryParam == null) {
            return getDefaultPositionSearchChartData(new Date());
        }
        SearchChartData searchChartData = new SearchChartData();

        searchChartData.setOrgs(orgChartQueryParam.getOrgs());
        searchChartData.setDateField(OrgChartServiceHelper.getQueryDate(orgChartQueryParam));
        searchChartData.setPositionId(orgChartQueryParam.getPositionId());
        searchChartData.setCoopRelTypes(orgChartQueryParam.getCoopRelTypes());
        searchChartData.setChartStyleId(orgChartQueryParam.getChartStyleId());
        searchChartData.setShowLevel(orgChartQueryParam.getShowLevel());
        searchChartData.setOrgChartDirection(orgChartQueryParam.getOrgChartDirection());
        searchChartData.setOrgChartDirection(orgChartQueryParam.getOrgChartDirection());
        return searchChartData;
    }

    private static SearchChartData getDefaultPositionSearchChartData(Date date) {
        SearchChartData searchChartData = new SearchChartData();

        // The default orgs of homs_positionrelation are turned into strings because the tree
        // builders parse each entry back with Long.parseLong.
        searchChartData.setOrgs(OrgChartServiceHelper.getDefaultOrg("homs_positionrelation").stream().map(dy -> String.valueOf(dy)).collect(Collectors.toList()));
        searchChartData.setDateField(date);
        // Only cooperation type "1010" is selected, which getParentPosition and the chart builders
        // treat as following the position's own parent column.
        searchChartData.setCoopRelTypes(Collections.singletonList("1010"));
        // A show level of "3" means the root plus two query rounds: its children and its
        // grandchildren.
        searchChartData.setShowLevel("3");
        searchChartData.setOrgChartDirection("1");
        searchChartData.setSchemeId(null);
        return searchChartData;
    }

    /**
     * 按查询日期构造业务生效日期过滤条件，日期为空时取当前日期
     */
    public static QFilter getDateFilterWithDate(Date queryDate) {
        // A record matches when bsed <= date <= bsled; for example, a date of the 10th matches a
        // record with bsed on the 1st and bsled on the 31st.
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter;
    }

    /**
     * Builds the tree for the parent-column relation. The root node comes from rootDy itself and
     * is not permission-filtered. Its descendants are limited to the selected business units
     * (org), the date range, iscurrentversion = "0", and permitted admin orgs unless all-org
     * permission is held. Nodes are linked by grouping on parentid and recursing from the root's
     * boid. Show fields and the up arrow are set only after linking.
     */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult) {
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootDy.getString("boid"), rootDy.getString("name"), true);
        treeNode.setNumber(rootDy.getString("number"));
        treeNode.setOtclassify("1110");
        treeNode.setBoid(rootDy.getString("boid"));
        // Every selected org string must parse as a Long; a non-numeric entry throws
        // NumberFormatException here.
        List<Long> orgsIdList = searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter orgsFilter = new QFilter("org", "in", orgsIdList);
        QFilter dateFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField());
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "0");
        orgsFilter.and(dateFilter);
        orgsFilter.and(currentFilter);
        // Without all-org permission, positions whose adminorg is not in the permitted list never
        // reach the tree, so none of their descendants are queried either.
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
            orgsFilter.and(new QFilter("adminorg", "in", hasPermOrgs));
        }
        // The filter is passed on unchanged; each round adds its own parent condition as a
        // separate array element.
        DynamicObjectCollection levelToDy = getAllPositionCollection(orgsFilter, rootDy, searchChartData.getShowLevel());
        List<OrgChartTreeNode> treeNodes = getPositionTreeNodes(levelToDy);
        // The root is appended after the query so that setShowFieldInfos also loads its fields.
        treeNodes.add(treeNode);

        // Nodes without a parentid are left out of the map. Keys are the raw parent values, which
        // addChildNodes matches against each node's boid.
        Map<String, List<OrgChartTreeNode>> parentIdChildMap = treeNodes.stream().filter(node -> HRStringUtils.isNotEmpty(node.getParentid())).collect(Collectors.groupingBy(TreeNode::getParentid));
        addChildNodes(treeNode, parentIdChildMap);
        setShowFieldInfos(treeNodes, searchChartData);
        setIsUphole(treeNode, rootDy, searchChartData, authorizedOrgResult);
        return treeNode;
    }

    /**
     * Only the first cooperation type is used. The root gets "1" and the parent position's boid as
     * parentNodeId when a parent is found and checkPositionPerm passes; otherwise it gets "0" and
     * an empty parentNodeId.
     */
    public static void setIsUphole(OrgChartTreeNode treeNode, DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult) {

        List<String> cooprelTypes = searchChartData.getCoopRelTypes();
        String cooprelTypeId = "";
        if (!CollectionUtils.isEmpty(cooprelTypes)) {
            cooprelTypeId = cooprelTypes.get(0);
        }

        Long parentPositionId = rootDy.getLong("parent.id");
        DynamicObject parentPosition = getParentPosition(cooprelTypeId, parentPositionId, rootDy.getLong("workrole.id"));

        // 上级岗位有权限时才展示向上箭头
        if (checkPositionPerm(parentPosition, authorizedOrgResult)) {
            treeNode.setIsUphole("1");
            treeNode.setParentNodeId(parentPosition.getString("boid"));
        } else {
            treeNode.setIsUphole("0");
            treeNode.setParentNodeId("");
        }
    }

    /**
     * For type "1010", the parent is the position whose id equals the given parent id. For any
     * other type, the reporting relation for this work role and type names a parent work role, and
     * the parent is the position that holds that role. Null is returned when no such relation
     * exists. Each lookup returns at most one record, with boid, org and adminorg.
     */
    public static DynamicObject getParentPosition(String cooprelTypeId, Long parentPositionId, Long workroleId) {
        HRBaseServiceHelper positionHepler = new HRBaseServiceHelper("hbpm_positionhr");

        DynamicObject parentPosition = null;

        if ("1010".equals(cooprelTypeId)) {
            parentPosition = positionHepler.queryOne("boid, org, adminorg.boid", new QFilter("id", "=", parentPositionId));
        } else {
            HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hbpm_reportingrelation");

            QFilter filter = new QFilter("role", "=", workroleId);
            filter.and(new QFilter("reportingtype", "=", Long.parseLong(cooprelTypeId)));
            DynamicObject parentRole = relationHelper.queryOne("parent", filter.toArray());
            if (parentRole == null) {
                return null;
            }

            parentPosition = positionHepler.queryOne("boid, org, adminorg.boid", new QFilter("workrole", "=", parentRole.getLong("parent.id")));
        }

        return parentPosition;
    }

    /**
     * Two checks must both pass. The parent's adminorg is checked against the given
     * AuthorizedOrgResult, then its org against the HR permission orgs of homs_positionrelation,
     * which are fetched on every call. A null parent gives false. When the given result holds
     * all-org permission, true is returned before the org check is reached.
     */
    public static boolean checkPositionPerm(DynamicObject parentPosition, AuthorizedOrgResult authorizedOrgResult) {
        if (parentPosition == null) {
            return false;
        } else {
            long adminorg = parentPosition.getLong("adminorg.id");
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermAdminorgs = authorizedOrgResult.getHasPermOrgs();

            // The long adminorg is autoboxed to Long for contains, so it matches the Long ids in
            // the permitted list.
            HashSet<Object> objects = new HashSet<Object>(hasPermAdminorgs);
            if (!objects.contains(adminorg)) {
                return false;
            }

            long org = parentPosition.getLong("org.id");
            // This second permission result is read separately from the caller's
            // AuthorizedOrgResult and applies to the business-unit field org.
            HasPermOrgResult permOrgResult = OrgPermHelper.getHRPermOrg("homs_positionrelation");

            if (permOrgResult.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();

            HashSet<Object> set = new HashSet<Object>(hasPermOrgs);
            return set.contains(org);
        }
    }

    /**
     * Builds the tree from reporting relations between work roles instead of a parent column. Each
     * node's data holds its work role id, and the root's comes from workrole.id. Nodes are grouped
     * by that role and linked through parentToRoles, which
     * getAllPositionCollectionByCooperationType fills while it queries. Keys in
     * positionCooppermMap are business units whose positions skip the org and admin-org check.
     */
    public static OrgChartTreeNode getRootTreeNodeByCooperationType(DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult, Map<Long, Boolean> positionCooppermMap) {
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootDy.getString("boid"), rootDy.getString("name"), true);
        treeNode.setNumber(rootDy.getString("number"));
        treeNode.setOtclassify("1110");
        treeNode.setBoid(rootDy.getString("boid"));
        treeNode.setData(rootDy.getLong("workrole.id"));

        // Unlike getRootTreeNode, this database filter carries no org, current-version or
        // permission condition; those rules are applied afterwards in memory by
        // filterBUAndAdminorgPerm.
        QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(searchChartData.getDateField());
        // key为上级工种，value为下级工种集合
        Map<String, Set<String>> parentToRoles = new HashMap();
        DynamicObjectCollection positionCollection = getAllPositionCollectionByCooperationType(filter, rootDy, searchChartData, authorizedOrgResult, parentToRoles, positionCooppermMap);
        List<OrgChartTreeNode> treeNodes = getPositionTreeNodes(positionCollection);
        treeNodes.add(treeNode);

        // Positions sharing a work role land in one list, and the whole list is attached under
        // every node whose role names that role as a child. Nodes with empty data are skipped.
        Map<String, List<OrgChartTreeNode>> roleIdToPositionInfo = treeNodes.stream().filter(node -> !HRObjectUtils.isEmpty(node.getData())).collect(Collectors.groupingBy(node -> node.getData().toString()));

        // When no reporting relation was found, the root keeps no children and stays a leaf.
        if (!CollectionUtils.isEmpty(parentToRoles)) {
            addCooperationChildNodes(treeNode, roleIdToPositionInfo, parentToRoles);
        }

        setShowFieldInfos(treeNodes, searchChartData);
        setIsUphole(treeNode, rootDy, searchChartData, authorizedOrgResult);
        return treeNode;
    }

    /**
     * For each child role of this node's role, every position holding that role is appended to the
     * node's children, then recursed into with the same role. Nodes already present are removed
     * first through removeAll, so a position reached twice under one parent is listed once. A node
     * is marked non-leaf only when at least one child role has positions.
     */
    private static void addCooperationChildNodes(OrgChartTreeNode rootNode, Map<String, List<OrgChartTreeNode>> roleIdToPositionInfo, Map<String, Set<String>> parentToRoles) {
        Set<String> roleIds = parentToRoles.get(rootNode.getData().toString());

        if (!CollectionUtils.isEmpty(roleIds)) {
            roleIds.forEach(roleId -> {
                List<OrgChartTreeNode> treeNodes = roleIdToPositionInfo.get(roleId);
                if (!CollectionUtils.isEmpty(treeNodes)) {
                    List<TreeNode> childrenTreeNodes = new ArrayList(treeNodes);
                    List<TreeNode> children = rootNode.getChildren();
                    if (children == null) {
                        rootNode.setChildren(childrenTreeNodes);
                    } else {
                        // removeAll uses the nodes' equals, so a position already attached through
                        // an earlier child role is not added a second time.
                        childrenTreeNodes.removeAll(children);
                        children.addAll(childrenTreeNodes);
                        rootNode.setChildren(children);
                    }

                    treeNodes.forEach(treeNode -> {
                        addCooperationChildNodes(treeNode, roleIdToPositionInfo, parentToRoles);
                    });
                    rootNode.setLeaf(false);
                }
            });
        }
    }

    /**
     * Walks downward by work role, with the root as level 1, up to showLevel. Each round reads the
     * reporting relations whose parent is one of the previous level's roles and whose type is the
     * first cooperation type. It records parent-to-role sets in parentToRoles, loads the positions
     * holding those child roles, and keeps those that pass filterBUAndAdminorgPerm as the next
     * level. For example, showLevel "3" gives two rounds: roles under the root's role, then roles
     * under those positions' roles.
     */
    private static DynamicObjectCollection getAllPositionCollectionByCooperationType(QFilter filter, DynamicObject rootDy, SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult
            , Map<String, Set<String>> parentToRoles, Map<Long, Boolean> positionCooppermMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("hbpm_positionhr");
        int level = Integer.parseInt(searchChartData.getShowLevel());
        DynamicObjectCollection dyCollection = new DynamicObjectCollection();
        Map<Integer, DynamicObjectCollection> levelToDy = new HashMap<>();
        DynamicObjectCollection firstCollection = new DynamicObjectCollection();
        firstCollection.add(rootDy);
        levelToDy.put(1, firstCollection);
        for (int index = 2; index <= level; index++) {
            DynamicObjectCollection collection = levelToDy.get(index - 1);
            // A round whose previous level stored nothing is skipped, so once no positions are
            // found, every deeper round does nothing.
            if (collection != null) {
                //根节点取workrole.id，后续层级直接取每层查询结果中的workrole
                Set<Long> workRoleSet;
                // The root row exposes its role as workrole.id, while raw rows queried with
                // POSITION_FIELD expose it as workrole. A role of 0 is dropped in both cases.
                if (index == 2) {
                    //取出工种
                    workRoleSet = collection.stream().filter(dy -> dy.getLong("workrole.id") != 0L)
                            .map(dy -> dy.getLong("workrole.id"))
                            .collect(Collectors.toSet());
                } else {
                    workRoleSet = collection.stream().filter(dy -> dy.getLong("workrole") != 0L)
                            .map(dy -> dy.getLong("workrole"))
                            .collect(Collectors.toSet());
                }
                if (!CollectionUtils.isEmpty(workRoleSet)) {
                    QFilter parentFilter = new QFilter("parent", "in", workRoleSet);
                    // The type string must be numeric, and only the first selected type drives the
                    // walk.
                    QFilter typeFilter = new QFilter("reportingtype", "=", Long.parseLong(searchChartData.getCoopRelTypes().get(0)));
                    LOG.info("workRoleInfo : {}, coopreltypeInfo: {}", workRoleSet.toString(), searchChartData.getCoopRelTypes().get(0));
                    DynamicObjectCollection dyColl = helper.queryOriginalCollection("id,boid,role,parent,reportingtype", new QFilter[]{filter, parentFilter, typeFilter});
                    if (dyColl != null && dyColl.size() > 0) {
                        LOG.info("getAllPositionCollectionByCooperationType getCooperation : {}", dyColl.toString());
                        //key为父岗位工种，value为工种
                        Map<String, Set<String>> collect = dyColl.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString("parent")))
                                .collect(Collectors.groupingBy(dy -> dy.getString("parent"), Collectors.mapping(dy -> dy.getString("role"), Collectors.toSet())));
                        // Relations from every round accumulate in the caller's map, which
                        // addCooperationChildNodes later walks from the root's role.
                        parentToRoles.putAll(collect);

                        Set<Long> rolesIds = dyColl.stream().map(dy -> dy.getLong("role")).collect(Collectors.toSet());

                        QFilter roleFilter = new QFilter("workrole", "in", rolesIds);
                        DynamicObjectCollection positonDys = positionHelper.queryOriginalCollection(POSITION_FIELD, new QFilter[]{filter, roleFilter});
                        if (positonDys != null && positonDys.size() > 0) {
                            // Positions filtered out here are neither returned nor used for the
                            // next round, yet their roles' relations are already in parentToRoles.
                            DynamicObjectCollection levelCollection = filterBUAndAdminorgPerm(searchChartData, authorizedOrgResult, positionCooppermMap, positonDys);
                            levelToDy.put(index, levelCollection);
                            dyCollection.addAll(levelCollection);
                        }
                    }

                }
            }
        }
        return dyCollection;
    }

    /**
     * 给定数据源的岗位信息，过滤权限
     */
    private static DynamicObjectCollection filterBUAndAdminorgPerm(SearchChartData searchChartData, AuthorizedOrgResult authorizedOrgResult, Map<Long, Boolean> positionCooppermMap, DynamicObjectCollection positonDys) {
        DynamicObjectCollection levelCollection = new DynamicObjectCollection();

        Set<Long> orgsIdList = searchChartData.getOrgs().stream().map(Long::parseLong).collect(Collectors.toSet());

        if (positionCooppermMap == null || positionCooppermMap.isEmpty()) {
            List<DynamicObject> list;
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                //组织参数需要判断
                list = positonDys.stream().filter(dy -> orgsIdList.contains(dy.getLong("org")))
                        .collect(Collectors.toList());

            } else {
                List<Long> hasPermOrgs = authorizedOrgResult.getHasPermOrgs();
                list = positonDys.stream().filter(dy -> orgsIdList.contains(dy.getLong("org")) && hasPermOrgs.contains(dy.getLong("adminorg")))
                        .collect(Collectors.toList());
            }
            levelCollection.addAll(list);

        } else {
            positonDys.forEach(dy -> {
                long buid = dy.getLong("org");
                // The map is probed with both the Long id and its String form, so keys of either
                // type match.
                if (positionCooppermMap.containsKey(buid) || positionCooppermMap.containsKey(String.valueOf(buid))) {
                    levelCollection.add(dy);
                } else if (orgsIdList.contains(buid)) {
                    if (authorizedOrgResult.isHasAllOrgPerm() || authorizedOrgResult.getHasPermOrgs().contains(dy.getLong("adminorg"))) {
                        levelCollection.add(dy);
                    }
                }
            });
        }
        return levelCollection;
    }

    /**
     * Does nothing without a chart style id or when that style is not found. Style "1002" is
     * fetched alongside the chosen one, but only the chosen style is read here. Only the first
     * card style's fields are used; they are grouped by entity identifier, and each group runs one
     * loader that writes into a shared map keyed by position boid string.
     */
    private static void setShowFieldInfos(List<OrgChartTreeNode> treeNodes, SearchChartData searchChartData) {
        String chartStyleId = searchChartData.getChartStyleId();

        if (HRStringUtils.isNotEmpty(chartStyleId)) {
            Set<String> chartStyleIds = new HashSet<>();
            chartStyleIds.add(chartStyleId);
            chartStyleIds.add("1002");
            Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
            ChartStyle matchChartStyle = chartStyleIdChartStyleMap.get(chartStyleId);

            if (matchChartStyle != null) {
                List<CardStyle> cardStyles = matchChartStyle.getCardStyles();
                List<CardStyleField> cardStyleFields = cardStyles.get(0).getCardStyleFields();

                Map<String, Set<String>> formIdFieldsMap = cardStyleFields
                        .stream().collect(Collectors.groupingBy(CardStyleField::getEntityidentifier, Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
                // Every node's boid must parse as a Long; the ids are deduplicated before the
                // loaders run.
                Set<Long> positionIds = treeNodes.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());

                Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
                // A null chart date falls back to the current time for every loader.
                formIdFieldsMap.forEach((formId, fieldNames) -> getPositionShowFields(positionIds, formId, fieldNames, orgIdShowFieldInfos,
                        searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField()));
                treeNodes.forEach(treeNode -> {
                    Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
                    // A node that no loader wrote for gets null show fields.
                    treeNode.setShowFields(showFieldInfos);
                });
            }
        }
    }

    private static List<OrgChartTreeNode> getPositionTreeNodes(DynamicObjectCollection treeViewCollection) {
        return treeViewCollection.stream()
                .map(dy -> {
                    return wrapTreeNode(dy);
                }).collect(Collectors.toList());
    }

    /**
     * Both id and boid are the position's boid, so node ids match the raw parent values used for
     * linking. The raw workrole id is stored as data for the cooperation grouping. parentid is set
     * only when the parent column is non-null.
     */
    public static OrgChartTreeNode wrapTreeNode(DynamicObject dy) {
        OrgChartTreeNode rootNode = new OrgChartTreeNode();
        rootNode.setId(dy.getString("boid"));
        rootNode.setBoid(dy.getString("boid"));
        rootNode.setText(dy.getString("name"));
        if (dy.get("parent") != null) {
            rootNode.setParentid(dy.get("parent").toString());
        }
        rootNode.setIndex(0L);
        rootNode.setOtclassify("1110");
        rootNode.setData(dy.getLong("workrole"));
        return rootNode;
    }

    /**
     * 按展示层级逐层获取根岗位下的岗位
     */
    private static DynamicObjectCollection getAllPositionCollection(QFilter filter, DynamicObject rootDy, String showlevel) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        int level = Integer.parseInt(showlevel);
        DynamicObjectCollection dyCollection = new DynamicObjectCollection();
        Map<Integer, DynamicObjectCollection> levelToDy = new HashMap<>();
        DynamicObjectCollection firstCollection = new DynamicObjectCollection();
        firstCollection.add(rootDy);
        levelToDy.put(1, firstCollection);
        for (int index = 2; index <= level; index++) {

            DynamicObjectCollection collection = levelToDy.get(index - 1);
            if (collection != null) {

                List<Long> idList = collection.stream()
                        .map(dy -> dy.getLong("boid"))
                        .collect(Collectors.toList());
                QFilter parentFilter = new QFilter("parent", "in", idList);
                DynamicObjectCollection dyColl = helper.queryOriginalCollection(POSITION_FIELD, new QFilter[]{filter, parentFilter});
                if (dyColl != null && dyColl.size() > 0) {
                    levelToDy.put(index, dyColl);
                    dyCollection.addAll(dyColl);
                }
            }
        }
        return dyCollection;
    }

    /**
     * Looks up a position by boid within the common date filter and returns its boid as id, plus
     * its name, number, parent id and work role id as strings. An empty JSONObject comes back when
     * the id is empty or nothing matches. A non-numeric id throws NumberFormatException.
     */
    public static JSONObject getPositionInfo(String positionId, Date date) {
        if (HRStringUtils.isNotEmpty(positionId)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

            QFilter filter = OrgChartServiceHelper.getBaseCommonFilterWithDate(date);
            filter.and(new QFilter("boid", "=", Long.parseLong(positionId)));

            DynamicObject dy = helper.queryOne("id,boid,name,number,parent.id,workrole.id", filter);
            if (dy != null) {
                JSONObject positionInfo = new JSONObject();
                positionInfo.put("id", dy.getString("boid"));
                positionInfo.put("name", dy.getString("name"));
                positionInfo.put("number", dy.getString("number"));
                positionInfo.put("parent", dy.getString("parent.id"));
                positionInfo.put("workrole", dy.getString("workrole.id"));
                return positionInfo;
            }
        }
        return new JSONObject();
    }

    /**
     * 判断是否有勾选的权限点
     */
    public static void positionPermQuery(Map<String, Object> result) {

        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_positionrelation");
        // Both checks run for the current user with the same app and form; only the permission
        // item id differs.
        boolean hasPositionExportPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_positionrelation", "4730fc9f000004ae");
        boolean hasPositionDetailsPerm = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "11", appId, "homs_positionrelation", "2O23NJWUF=WK");
        // Flags are stored as 1 or 0 in the caller's map rather than as booleans.
        result.put("hasPositionExportPerm", hasPositionExportPerm ? 1 : 0);
        result.put("hasPositionDetailsPerm", hasPositionDetailsPerm ? 1 : 0);
    }

    /**
     * Picks a loader by the card field's entity identifier; an unknown identifier adds nothing.
     * Only the homs_position loader uses fieldNames, and the others write fixed keys. Each loader
     * merges into any map already stored for a position, so several identifiers can fill the same
     * node.
     */
    public static void getPositionShowFields(Set<Long> positionIds, String formId, Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        switch (formId) {
            case "person_api":
                getPersonDataInfo(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            case "homs_position":
                getPositionData(positionIds, fieldNames, orgIdShowFieldInfos, queryDate);
                break;
            case "position_helper":
                getPositionHelperData(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            case "staff_api":
                getPositionStaffInfo(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            case "hjm_jobhr":
                getPositionHisInfo(positionIds, orgIdShowFieldInfos, queryDate);
                break;
            default:
                break;
        }
    }

    /**
     * Fills job information per position. Job, sequence, family and class names are read as
     * localized values, while grades and levels become "low~high" ranges only when both ends
     * exist; for example, low "P3" and high "P5" give "P3~P5". Positions missing from the result
     * get no keys. Errors are logged and swallowed, so a failure leaves the other loaders' fields
     * in place.
     */
    private static void getPositionHisInfo(Set<Long> positionIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {

        IPositionJobServiceApplication application = new PositionJobServiceApplicationImpl();
        try {
            Map<Long, Map<String, Object>> positionMap = application.queryPositionRefJobHisInfo(new ArrayList<>(positionIds), queryDate);
            LOG.info("{} 查询职位职级职等等信息返回结果为:{}", JSONObject.toJSONString(positionIds), JSONObject.toJSONString(positionMap));
            if (positionMap == null) {
                return;
            }
            positionMap.forEach((positionBoid, map) -> {
                String positionId = String.valueOf(positionBoid);
                // The map is fetched or created and then put back, so a new map is kept and an
                // existing one gets the added keys.
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId, new HashMap<>());
                if (map.get("jobinfo") != null) {
                    showFieldInfos.put("jobname", ((OrmLocaleValue) ((HashMap) map.get("jobinfo")).get("name")).getLocaleValue());
                }

                if (map.get("jobseq") != null) {
                    showFieldInfos.put("jobseq", ((OrmLocaleValue) ((HashMap) map.get("jobseq")).get("name")).getLocaleValue());
                }

                if (map.get("jobfamily") != null) {
                    showFieldInfos.put("jobfamily.name", ((OrmLocaleValue) ((HashMap) map.get("jobfamily")).get("name")).getLocaleValue());
                }

                if (map.get("jobclass") != null) {
                    showFieldInfos.put("jobclass.name", ((OrmLocaleValue) ((HashMap) map.get("jobclass")).get("name")).getLocaleValue());
                }

                if (map.get("lowjobgrade") != null && map.get("highjobgrade") != null) {
                    String lowjobgrade = (String) ((HashMap) map.get("lowjobgrade")).get("name");
                    String highjobgrade = (String) ((HashMap) map.get("highjobgrade")).get("name");
                    showFieldInfos.put("jobgraderang", lowjobgrade + "~" + highjobgrade);
                }

                if (map.get("lowjoblevel") != null && map.get("highjoblevel") != null) {
                    String lowjoblevel = (String) ((HashMap) map.get("lowjoblevel")).get("name");
                    String highjoblevel = (String) ((HashMap) map.get("highjoblevel")).get("name");
                    showFieldInfos.put("joblevelrang", lowjoblevel + "~" + highjoblevel);
                }
                orgIdShowFieldInfos.put(positionId, showFieldInfos);
            });
        } catch (Exception e) {
            LOG.error("查询职位职级职等等信息返回结果为 error", e);
        }
    }

    /**
     * Gives every requested position three staffing counts, looked up by the id's String form. A
     * missing or empty entry gives zeros. Errors are logged and swallowed.
     */
    private static void getPositionStaffInfo(Set<Long> positionIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        try {
            Map<String, Map<String, Object>> positionStaffInfo = staffOccupyService.queryPositionStaffInfo(queryDate, new ArrayList<>(positionIds));
            LOG.info("编制数据查询结果: {}, 岗位ids: {}, 日期 {}", JSONObject.toJSONString(positionStaffInfo), JSONObject.toJSONString(positionIds), JSONObject.toJSONString(queryDate));
            if (positionStaffInfo == null) {
                positionStaffInfo = new HashMap<>();
            }
            Map<String, Map<String, Object>> finalPositionStaffInfo = positionStaffInfo;
            positionIds.forEach(positionId -> {

                Map<String, Object> staffInfoMap = finalPositionStaffInfo.get(String.valueOf(positionId));
                Map<String, Object> fieldInfoMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(staffInfoMap)) {
                    fieldInfoMap.put("astaffcount", staffInfoMap.getOrDefault("staffNum", 0));
                    fieldInfoMap.put("avaliableastaffcount", staffInfoMap.getOrDefault("remainStaffNum", 0));
                    // holdstaff is staffNum minus remainStaffNum; for example, 10 and 3 give 7.
                    // Both values are cast to int, so the service must return integers.
                    int holdStaff = (int)fieldInfoMap.get("astaffcount") - (int)fieldInfoMap.get("avaliableastaffcount");
                    fieldInfoMap.put("holdstaff", holdStaff);
                } else {
                    fieldInfoMap.put("astaffcount", 0);
                    fieldInfoMap.put("avaliableastaffcount", 0);
                    fieldInfoMap.put("holdstaff", 0);
                }
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);

            });
        } catch (Exception e) {
            LOG.error("getPositionStaffInfo error", e);
        }
    }

    /**
     * Stores the subordinate-position count under positioncount for every requested id, using 0
     * when the repository returns none for that id.
     */
    private static void getPositionHelperData(Set<Long> positionIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        try {
            List<Long> positionIdsList = new ArrayList<>(positionIds);
            Map<Long, Integer> positionIdToCount = PositionQueryRepository.getInstance().queryLowPositionCount(positionIdsList, queryDate);
            LOG.info("下属岗位数接口查询结果: {}", JSONObject.toJSONString(positionIdToCount));
            positionIds.forEach(positionId -> {
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
                showFieldInfos.put("positioncount", positionIdToCount.getOrDefault(positionId, 0));
                orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);
            });
        } catch (Exception e) {
            LOG.error("下属岗位数接口查询结果 error", e);
        }
    }

    /**
     * Adds boid to the caller's field set so rows can be keyed, then stores every other requested
     * field as a string under its own name. The set passed as orgIds holds position boids from
     * setShowFieldInfos. Only positions matching the date filter are written.
     */
    private static void getPositionData(Set<Long> orgIds, Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        fieldNames.add("boid");
        String selectProperties = String.join(",", fieldNames);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter orgIdFilter = new QFilter("boid", "in", orgIds);
        DynamicObject[] orgInfo = serviceHelper.query(selectProperties, new QFilter[]{orgIdFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate)});
        Stream.of(orgInfo).forEach(dy -> {
            Map<String, Object> fieldInfoMap = new HashMap<>();
            fieldNames.forEach(fieldName -> {
                if (!"boid".equals(fieldName)) {
                    fieldInfoMap.put(fieldName, dy.getString(fieldName));
                }
            });

            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(dy.getString("boid"), new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(dy.getString("boid"), showFieldInfos);
        });
    }

    /**
     * Calls getOrgHisPerson with the date and the position ids. An empty result gives every
     * position a count of 0L and an empty name and avatar. Otherwise rows are grouped by
     * positionId, and only positions present in the result are written. Errors are logged and
     * swallowed.
     */
    private static void getPersonDataInfo(Set<Long> positionIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        if (CollectionUtils.isEmpty(positionIds)) {
            LOG.info("getPersonDataInfo positionIds is null");
        }

        LOG.info("getPersonDataInfo positionIds : {}", positionIds.toString());
        try {
            List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(HRPI, IHBPM_EMPLOYEE_SERVICE, "getOrgHisPerson", new Object[]{queryDate, new ArrayList<>(positionIds)});
            LOG.info("岗位ids: {}, 日期 {}", positionIds.toString(), queryDate.toString());
            if (CollectionUtils.isEmpty(personResult)) {
                //如果人员接口查询结果为空，那么处理字段为零值
                LOG.info("人员接口查询结果为空");
                positionIds.forEach(positionId -> {
                    Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId.toString(), new HashMap<>());
                    showFieldInfos.put("personcount", 0L);
                    showFieldInfos.put("personavtor", "");
                    showFieldInfos.put(PERSONNAME, "");
                    orgIdShowFieldInfos.put(positionId.toString(), showFieldInfos);
                });
            } else {
                LOG.info("人员接口查询结果: {}", personResult.toString());
                // Keys are the positionId values as strings, matching the boid strings used
                // elsewhere in the show-field map.
                Map<String, List<Map<String, Object>>> positionPersonMap = personResult.stream()
                        .collect(Collectors.groupingBy(map -> map.get("positionId").toString()));

                positionPersonMap.forEach((positionId, list) -> {
                    Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(positionId, new HashMap<>());

                    // For example, two rows named "A" and "B" give personcount 2, the desensitized
                    // "A;B", an empty avatar and hasMorePrimaryPerson 1.
                    showFieldInfos.put("personcount", list.size());
                    showFieldInfos.put("hasMorePrimaryPerson", 1);

                    // Rows with empty names are left out of the join, but they still count toward
                    // personcount.
                    String personname = list.stream().filter(map -> !StringUtils.isEmpty((String) map.get("name")))
                            .map(map -> (String) map.get("name"))
                            .collect(Collectors.joining(";"));

                    LOG.info("positionId= {}, personname ={}", positionId, personname);
                    if (!StringUtils.isEmpty(personname)) {

                        // The whole joined string is desensitized at once, using the current
                        // language.
                        Object resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name", Lang.get().toString(), "LIST", (DynamicObject) null, personname);
                        showFieldInfos.put(PERSONNAME, resultValue);

                    } else {
                        showFieldInfos.put(PERSONNAME, "");
                    }

                    String personavtor = "";
                    // An avatar is shown only for a single person, and only then is
                    // hasMorePrimaryPerson reset to 0.
                    if (list.size() == 1) {
                        personavtor = HRImageUrlUtil.getImageFullUrl((String) list.get(0).getOrDefault("headsculpture", ""));
                        showFieldInfos.put("hasMorePrimaryPerson", 0);
                    }
                    showFieldInfos.put("personavtor", personavtor);


                    orgIdShowFieldInfos.put(positionId, showFieldInfos);
                });
            }
        } catch (Exception e) {
            LOG.error("getOrgHisPerson error:", e);
        }
    }

    /**
     * Returns the id, name and number of relation types whose enable value is "1" or "0"; a null
     * or empty id collection returns all such types.
     */
    public static List<JSONObject> getCoopRelTypes(Collection<Long> coopRelTypeIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportcoreltype");
        QFilter filter = new QFilter("enable", "in", new String[]{"1", "0"});
        if (!CollectionUtils.isEmpty(coopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", coopRelTypeIds);
            filter.and(idFilter);
        }
        DynamicObject[] dynamicObjects = helper.query(filter.toArray());
        List<JSONObject> cooprelTypes = new ArrayList<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            JSONObject adminOrgType = new JSONObject();
            adminOrgType.put("id", dy.getString("id"));
            adminOrgType.put("name", dy.getString("name"));
            adminOrgType.put("number", dy.getString("number"));
            cooprelTypes.add(adminOrgType);
        });
        return cooprelTypes;
    }

    /**
     * Recursively attaches each node's children by its boid. The entry is removed from the map
     * before recursing, so each parent's list is used once; this ends the recursion even when
     * parent links loop back. A node is marked non-leaf only when it has children.
     */
    public static void addChildNodes(OrgChartTreeNode rootNode, Map<String, List<OrgChartTreeNode>> parentIdChildMap) {
        List<OrgChartTreeNode> childrenOrgChartTreeNodes = parentIdChildMap.get(rootNode.getBoid());
        if (!CollectionUtils.isEmpty(childrenOrgChartTreeNodes)) {
            parentIdChildMap.remove(rootNode.getBoid());
            List<TreeNode> childrenTreeNodes = new ArrayList(childrenOrgChartTreeNodes);
            rootNode.setChildren(childrenTreeNodes);
            childrenOrgChartTreeNodes.forEach(treeNode -> {
                addChildNodes(treeNode, parentIdChildMap);
            });
            rootNode.setLeaf(false);
        }
    }

    /**
     * When isDesensitize is 1, the given name is masked through the privacy center. Otherwise
     * personname is ignored: names for this one position are reloaded from the employee service
     * and joined by ";" without masking. positionId must be numeric.
     */
    public static Object getPersonDesensitizeValue(String positionId, String personname, int isDesensitize, Date queryDate) {
        Object resultValue = "";
        if (isDesensitize == 1) {
            resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name", Lang.get().toString(), "LIST", (DynamicObject) null, personname);
        } else {
            ArrayList<Long> positionIds = new ArrayList<>();
            positionIds.add(Long.parseLong(positionId));
            List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(HRPI, IHBPM_EMPLOYEE_SERVICE, "getOrgHisPerson", new Object[]{queryDate, positionIds});
            LOG.info("岗位ids: {}, 日期 {}", positionId, queryDate.toString());
            resultValue = personResult.stream().map(map -> (String) map.get("name")).collect(Collectors.joining(";"));
        }
        return resultValue;
    }
}
