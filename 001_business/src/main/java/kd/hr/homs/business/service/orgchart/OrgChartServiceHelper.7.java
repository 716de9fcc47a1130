package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.proxy.ProxyUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

/**
 * 组织树工具类
 */
public class OrgChartServiceHelper {
    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);

    /**
     * 查询 parentIds 下级组织个数的SQL（带权限过滤）
     *
     * @param queryDate      查询当前日期
     * @param parentIds
     * @param otClassifyIds
     * @param permOrgResultWithSub
     * @return
     */
    public static SqlBuilder getOrgChildCountSqlWithPerm(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds, String structProjectId, List<Long> permOrgResultWithSub) {
        // Both lists must be non-null: size() is called here before any emptiness check.
        LOG.info("otClassifyIds = {},permOrgResultWithSub = {}", otClassifyIds.size(), permOrgResultWithSub.size());
        SqlBuilder sb = new SqlBuilder();
        // Counts children per parent. Child rows and their joined t2 rows must both be current,
        // initialised, enabled, with data status 1 or 2, and valid on queryDate. The t2 conditions
        // sit in WHERE, so a child with no matching t2 row is dropped despite the LEFT JOIN.
        String sql = "SELECT  t1.fparentid,count(*)as orgcount from t_haos_orgteamstruct t1  \n" +
                "LEFT JOIN t_haos_orgteam t2 on t1.forgteamid=t2.fboid where  t1.fiscurrentversion='0' and t1.finitstatus='2' and t1.fenable='1' and t1.fdatastatus in ('1','2') ";
        sb.append(sql);
        //t1
        sb.append(" and t1.fbsed <= ? ", new Object[]{queryDate}).append(" and   t1.fbsled >= ? ", new Object[]{queryDate});
        //t2
        sql = " and t2.fiscurrentversion='0' and t2.finitstatus='2' and t2.fenable='1' and t2.fdatastatus in ('1','2') ";
        sb.append(sql);
        //t2
        sb.append(" and t2.fbsed <= ? ", new Object[]{queryDate}).append(" and   t2.fbsled >= ? ", new Object[]{queryDate});
        if (HRStringUtils.isNotEmpty(structProjectId)) {
            // A non-empty structProjectId must be numeric, or parseLong throws
            // NumberFormatException.
            sb.append(" and t1.fstructprojectid = ? ", new Object[]{Long.parseLong(structProjectId)});
        }
        if (!CollectionUtils.isEmpty(otClassifyIds)) {
            sb.appendIn("and t2.fotclassify", Lists.newArrayList(otClassifyIds));
        }
        if (!CollectionUtils.isEmpty(parentIds)) {
            sb.appendIn("and t1.fparentid", Lists.newArrayList(parentIds));
        }
        // An empty permission list adds no fboid restriction, so children are counted without a
        // permission filter.
        if (!permOrgResultWithSub.isEmpty()) {
            sb.appendIn("and t2.fboid ", Lists.newArrayList(permOrgResultWithSub));
        }
        // Yields one row per parent that has at least one qualifying child.
        sql = " GROUP BY t1.fparentid";
        sb.append(sql);
        return sb;
    }

    /**
     * 查询父节点下组织个数
     *
     * @param queryDate
     * @param parentIds
     * @param otClassifyIds
     * @return
     */
    public static Map<String, Long> queryOrgChildCount(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds) {
        return queryOrgChildCount(queryDate, parentIds, otClassifyIds, null);
    }

    /**
     * 查询父节点下组织个数
     *
     * @param queryDate
     * @param parentIds
     * @param otClassifyIds
     * @return
     */
    public static Map<String, Long> queryOrgChildCount(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds, String structProjectId) {
        // Bind order is four copies of queryDate followed by parentIds in set iteration order. The
        // placeholders in the SQL text must appear in exactly this order.
        List<Object> params = new ArrayList<>(16);
        params.add(queryDate);
        params.add(queryDate);
        params.add(queryDate);
        params.add(queryDate);
        params.addAll(parentIds);
        String sql = getOrgChildCountSql(queryDate, parentIds, otClassifyIds, structProjectId);
        // Keys are String.valueOf(parentId), not Long.
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(parentIds.size());
        try (DataSet rs = HRDBUtil.queryDataSet("queryOrgChildCount", new DBRoute("haos"), sql, params.toArray(new Object[0]))) {
            while (rs.hasNext()) {
                Row data = rs.next();
                Long orgCount = data.getLong("orgcount");
                Long parentId = data.getLong("fparentid");
                parentIdChildCountMap.put(String.valueOf(parentId), orgCount);
            }
        }
        return parentIdChildCountMap;
    }

    /**
     * 查询父节点下组织个数（有权限）
     *
     * @param queryDate
     * @param parentIds
     * @param otClassifyIds
     * @param permOrgResultWithSub
     * @return
     */
    public static Map<String, Long> queryOrgChildCountWithPerm(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds, String structProjectId, List<Long> permOrgResultWithSub) {
        SqlBuilder sql = getOrgChildCountSqlWithPerm(queryDate, parentIds, otClassifyIds, structProjectId, permOrgResultWithSub);
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(parentIds.size());
        // The SqlBuilder carries its own bound parameters, so no separate parameter array is
        // passed here.
        try (DataSet rs = DB.queryDataSet("queryOrgChildCountWithPerm", new DBRoute("haos"), sql)) {
            while (rs.hasNext()) {
                Row data = rs.next();
                Long orgCount = data.getLong("orgcount");
                Long parentId = data.getLong("fparentid");
                parentIdChildCountMap.put(String.valueOf(parentId), orgCount);
            }
        }
        return parentIdChildCountMap;
    }

    /**
     * 给CustomControl设置数据
     *
     * @param dataFlag      数据flag
     * @param data          数据
     * @param customcontrol CustomControl
     */
    public static void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data, CustomControl customcontrol) {
        // Defaults to code "200" and an empty error message.
        setSimpleDataForCustomControl(dataFlag, data, customcontrol, "200", "");
    }

    /**
     * 给CustomControl设置数据
     *
     * @param dataFlag      数据flag
     * @param data          数据
     * @param customcontrol CustomControl
     * @param code          执行结果状态
     * @param errorMessage  错误信息
     */
    public static void setSimpleDataForCustomControl(String dataFlag, Map<String, Object> data, CustomControl customcontrol, String code, String errorMessage) {
        // Overwrites these four keys in the caller's map, which is then handed to the control.
        // "time" differs on every call.
        data.put("orgChart", dataFlag);
        data.put("code", code);
        data.put("errorMessage", errorMessage);
        data.put("time", System.currentTimeMillis());
        customcontrol.setData(data);
    }

    /**
     * 查询日期,组织是否有变化,有变化时应查询
     *
     * @param newDate
     * @param oldDate
     * @param newOrgIds
     * @param oldOrgIds
     * @return
     */
    public static boolean coreQueryConditionIsChange(Date newDate, Date oldDate, List<String> newOrgIds, List<String> oldOrgIds) {
        boolean flag1 = !isEquals(newDate, oldDate);
        // Ignores order and compares only membership and size. Example: new [a,b] vs old [a,a]
        // gives containsAll true and equal size, so it counts as unchanged. An empty or null
        // newOrgIds always counts as changed. oldOrgIds must be non-null whenever newOrgIds is
        // non-empty.
        boolean flag2 = CollectionUtils.isEmpty(newOrgIds) || !newOrgIds.containsAll(oldOrgIds) || (newOrgIds.size() != oldOrgIds.size());
        return flag1 || flag2;
    }

    /**
     * 设置节点是否显示向上箭头
     *
     * @param orgChartRootNode
     * @param permOrgResultWithSub
     * @param permOrgIds
     * @param searchChartData
     */
    public static void setNodeIsUphole(OrgChartTreeNode orgChartRootNode, AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permOrgIds, String currentRootParentOrg, SearchChartData searchChartData) {
        if (orgChartRootNode != null) {
            //在默认全字段查询的基础上是否需要计算向上
            boolean teamCoopTypeIsContainOrgupStru = searchChartData.getCoopRelTypes().contains("1010");
            // Without type "1010", the arrow depends only on finding a permitted cooperating org.
            if (!teamCoopTypeIsContainOrgupStru) {//汇报需要处理
                Long orgTeamCoopOregTeamId = getOrgTeamCoopOregTeamId(Long.parseLong(orgChartRootNode.getBoid()), permOrgResultWithSub, permOrgIds, searchChartData);
                LOG.info("other CoopRelType orgTeamCoopOregTeamId={}", orgTeamCoopOregTeamId);
                orgChartRootNode.setIsUphole(orgTeamCoopOregTeamId == null ? "0" : "1");
            } else {
                // A root with no parent id, parent id "0", or no currentRootParentOrg never shows
                // the arrow.
                if (StringUtils.isEmpty(orgChartRootNode.getParentid()) || "0".equals(orgChartRootNode.getParentid()) || StringUtils.isEmpty(currentRootParentOrg)) {
                    LOG.info("no Parentid or  no currentRootParentOrg ,so no Uphole");
                    orgChartRootNode.setIsUphole("0");
                    return;
                }
                //有所有组织权限或者有直属组织权限
                if (permOrgResultWithSub.isHasAllOrgPerm() && searchChartData.getOrgs().contains(currentRootParentOrg)) {
                    LOG.info("AllOrgPerm  contains currentRootParentOrg ,so\u3000Uphole");
                    orgChartRootNode.setIsUphole("1");
                } else if (!permOrgResultWithSub.isHasAllOrgPerm() && permOrgIds.contains(Long.parseLong(orgChartRootNode.getParentid())) && searchChartData.getOrgs().contains(currentRootParentOrg)) {
                    LOG.info("no\u3000AllOrgPerm  contains currentRootParentOrg ,so\u3000Uphole");
                    orgChartRootNode.setIsUphole("1");
                } else {
                    //否则都不显示
                    orgChartRootNode.setIsUphole("0");
                }
            }
        }
    }

    /**
     * 获取此组织的协作组织id
     */
    public static Long getOrgTeamCoopOregTeamId(Long currentOrgId, AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permOrgIds, SearchChartData searchChartData) {
        // Returns the first matching record in collection order, or null when none match.
        DynamicObjectCollection orgTeamCoopRelInfos = getOrgTeamCoopRelInfos(searchChartData.getCoopRelTypes(), searchChartData.getDateField(), currentOrgId);
        Long coopOrgTeamId = null;
        if (!CollectionUtils.isEmpty(orgTeamCoopRelInfos)) {
            //有所有组织权限
            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                for (DynamicObject dObject : orgTeamCoopRelInfos) {
                    //协作组织的组织维度值需存在于查询条件中
                    if (searchChartData.getOrgs().contains(dObject.getString("cooporgteam.org"))) {
                        coopOrgTeamId = dObject.getLong("cooporgteam.id");
                        //满足条件后，立即返回
                        return coopOrgTeamId;
                    }
                }
            } else {
                for (DynamicObject dObject : orgTeamCoopRelInfos) {
                    //协作组织需有权限、且其组织维度值存在于查询条件中,满足条件后，立即返回
                    if (permOrgIds.contains(dObject.getLong("cooporgteam.id")) && searchChartData.getOrgs().contains(dObject.getString("cooporgteam.org"))) {
                        coopOrgTeamId = dObject.getLong("cooporgteam.id");
                        return coopOrgTeamId;
                    }
                }
            }
        }
        return coopOrgTeamId;
    }

    /**
     * 获取此组织的所属的行政组织维度值
     */
    public static String getAdminOrgOrg(QFilter qFilter, String orgBoId) {
        // Returns "" when orgBoId is empty or no matching row is found.
        String adminOrgOrg = "";
        if (!StringUtils.isEmpty(orgBoId)) {
            DynamicObject adminOrgDyn = getRootDynByRootId(qFilter, Long.parseLong(orgBoId));
            if (adminOrgDyn != null) {
                adminOrgOrg = adminOrgDyn.getString("orgteam.org");
            }
        }
        return adminOrgOrg;
    }

    /**
     * Each element must be a JSONObject with a numeric "id", or this throws.
     */
    public static ListSelectedRowCollection getListSelectedRowCollection(JSONArray orgList) {
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        orgList.forEach(object -> {
            JSONObject org = (JSONObject) object;
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(Long.parseLong(org.getString("id")));
            row.setNumber(org.getString("number"));
            row.setName(org.getString("name"));
            listSelectedRows.add(row);
        });
        return listSelectedRows;
    }


    /**
     * 行政组织类型;不分页;有行政组织类型权限
     */
    public static QFilter getAdminOrgTypeFilter() {
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
        QFilter filter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(enableFilter);
        QFilter statusFilter = new QFilter("status", "=", "C");
        filter.and(statusFilter);
        // When the user lacks full permission but the permitted org list is empty, no id
        // restriction is added.
        if (!permOrg.hasAllOrgPerm() && !CollectionUtils.isEmpty(permOrg.getHasPermOrgs())) {
            List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
            Set<Long> adminOrgTypeIdSet = new HashSet<>();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
            // Runs one query per permitted org and merges the ids. If nothing matches, the filter
            // becomes "id in" an empty set.
            hasPermOrgs.forEach(orgId -> {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("haos_adminorgtype", orgId);
                DynamicObject[] query = helper.query(new QFilter[]{filter, orgFilter});
                Stream.of(query).forEach(dy -> adminOrgTypeIdSet.add(dy.getLong("id")));
            });
            QFilter idFilter = new QFilter("id", "in", adminOrgTypeIdSet);
            filter.and(idFilter);
        }
        return filter;
    }

    /**
     * 汇报及协作关系类型过滤条件,按组织团队类型及权限过滤
     *
     * @param otclassifyIds
     * @return
     */
    public static QFilter getTeamCoopRelTypeFilters(Collection<Long> otclassifyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");

        // Includes both enabled and disabled types. Only audited ("C") ones are kept.
        QFilter filter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        QFilter statusFilter = new QFilter("status", "=", "C");
        filter.and(statusFilter);

        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(filter.toArray());
        Set<Long> teamCoopRelTypeIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("orgteamtype");
            dynamicObjectCollection.forEach(dy -> {
                Long classifyId = dy.getLong("fbasedataid.id");
                // A relation type is kept if any of its team types is in otclassifyIds.
                if (otclassifyIds.contains(classifyId)) {
                    teamCoopRelTypeIds.add(dynamicObject.getLong("id"));
                }
            });
        }

        //存在匹配的类型时按id过滤
        if (!CollectionUtils.isEmpty(teamCoopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", teamCoopRelTypeIds);
            filter.and(idFilter);
        }
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
        if (!permOrg.hasAllOrgPerm() && !CollectionUtils.isEmpty(permOrg.getHasPermOrgs())) {
            QFilter baseDataFilter = BaseDataHelper.getBaseDataFilter("haos_teamcoopreltype", permOrg.getHasPermOrgs());
            filter.and(baseDataFilter);
        }
        return filter;
    }

    /**
     * 获取查询日期无父节点时的虚拟节点
     */
    public static OrgChartTreeNode getVirtualNode() {
        // The fixed id "virtual100000" and the flag true mark this placeholder node.
        return new OrgChartTreeNode("", "virtual100000", ResManager.loadKDString("查询日期无父节点", "OrgChartServiceHelper_22", "odc-homs-business", new Object[0]), true);
    }

    /**
     * 计算节点名称,是否显示所属公司名称
     *
     * @param chartTreeNodeList 树节点
     * @param datefield         查询日期
     * @param structProjectId   结构方案id
     * @param showCompanyName   是否显示公司
     */
    public static void calculateName(List<OrgChartTreeNode> chartTreeNodeList, Date datefield, String structProjectId, boolean showCompanyName) {
        // structProjectId must be numeric. A system-preset structure project leaves every name
        // unchanged.
        DynamicObject structProject = StructProjectRepository.getInstance().queryOneByStructProjectId("issyspreset", Long.parseLong(structProjectId));
        if (structProject != null && structProject.getBoolean("issyspreset")) {
            return;
        }
        if (showCompanyName) {
            // Every node must have a numeric boid here, or parseLong throws.
            Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
            Map<Long, String> proxyResult = ProxyUtils.getLeftTreeNodeNames(orgIds, datefield, structProjectId);
            for (OrgChartTreeNode orgChartTreeNode : chartTreeNodeList) {
                Long boId = Optional.ofNullable(orgChartTreeNode.getBoid())
                        .map(Long::parseLong)
                        .orElse(0L);
                String belongCompanyName = proxyResult.get(boId);
                // Nodes without a company name keep their text as is.
                if (HRObjectUtils.isEmpty(belongCompanyName)) {
                    continue;
                }
                // Uses full-width parentheses: text "A" with company "B" becomes "A（B）".
                // Locale.ROOT keeps the formatting locale-independent.
                String name = String.format(Locale.ROOT, "%s（%s）", orgChartTreeNode.getText(), belongCompanyName);
                orgChartTreeNode.setText(name);
            }
        }
    }

    private static void setIsvirtualorgLable(OrgChartTreeNode treeNode, ChartOrgInfo orgTypeInfo) {
        // Only the exact string "true" counts as virtual. Anything else, including null, yields
        // "否".
        treeNode.setIsvirtualorg("true".equals(orgTypeInfo.getIsvirtualorg()) ? "是" : "否");
        if ("true".equals(orgTypeInfo.getIsvirtualorg())) {
            List<TreeNodeLabel> labelParaList = new ArrayList<>(8);
            TreeNodeLabel searchDateLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "OrgChartServiceHelper_23", "odc-homs-business", new Object[0]), "#5582F3");
            labelParaList.add(searchDateLabel);
            treeNode.setLabelShowType(1);
            treeNode.setLabelPara(labelParaList);
        }
    }

    /**
     * 计算设置字段显示触发
     *
     * @param formIdFieldsMap       formId 模型与字段集合map
     * @param chartTreeNodeList     树节点
     * @param rootNode              组织树根节点
     * @param searchChartData       数据查询参数
     * @param structProjectId       结构方案组合id
     */
    public static void setTreeNodeShowFieldsNew(Map<String, Set<String>> formIdFieldsMap, List<OrgChartTreeNode> chartTreeNodeList,
                                                OrgChartTreeNode rootNode, SearchChartData searchChartData, String structProjectId) {

        Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
        // The date falls back to the current time when none is given.
        formIdFieldsMap.forEach((formId, fieldNames1) -> getOrgTeamShowFields(orgIds, formId, fieldNames1, orgIdShowFieldInfos,
                searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), structProjectId));
        Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
        if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
            // Child counts include only the default team classification and are queried only when
            // "orgcount" is requested.
            parentIdChildCountMap = queryOrgChildCount(searchChartData.getDateField(), orgIds, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), structProjectId);
        }
        for (OrgChartTreeNode treeNode : chartTreeNodeList) {
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
            //团队的下级组织数量计算,其中 boId是团队id
            if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
                // Map keys are String parent ids, so the lookup uses the boid string. Parents with
                // no children get no row from GROUP BY, so they default to 0.
                showFieldInfos.put("orgcount", parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
            }
            treeNode.setShowFields(showFieldInfos);
        }
        //从根节点起汇总人员总数
        Set<String> personFieldNames = formIdFieldsMap.get("person_api");
        if (!CollectionUtils.isEmpty(personFieldNames) && personFieldNames.contains("totalpersoncount")) {
            // Runs after the loop, so every node already has its show fields assigned.
            calculateOrgAllPersonCount(rootNode);
        }
    }

    /**
     * 校验结构方案
     * 权限,行政组织类型是否存在,组织体系管理组织是否存在,汇报及协作关系是否存在
     */
    public static String checkSchemeNew(SearchChartData schemeSearchChartData, String rootId,
                                        AuthorizedOrgResultWithSub permOrgResultWithSub, HasPermOrgResult permOrg, String structProjectId) {
        //获取有效期,数据状态,初始化状态,启用状态过滤条件
        QFilter defaultFilter = OrgChartServiceHelper.getDefaultFilter(schemeSearchChartData.getDateField());
        DynamicObject rootDyn = null;
        // The root is looked up only when rootId is given. structProjectId must then be numeric.
        if (!StringUtils.isEmpty(rootId)) {
            defaultFilter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
            rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
        }
        // Each failed check appends its localized label plus "、". An empty result means every
        // check passed. Two failures give e.g. "查询组织、行政组织类型、", with a trailing separator.
        StringBuilder sb = new StringBuilder();
        //可用的图表样式
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        // Style "1001" is always allowed, whatever the permissions.
        chartStyleIds.add("1001");
        // An empty chart style id becomes 0L.
        QFilter chartStyleFilter = new QFilter("id", "in", StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0L : Long.parseLong(schemeSearchChartData.getChartStyleId()));
        // A missing root and a root without permission are reported the same way.
        if (rootDyn == null || !checkRootDynPerm(permOrg, rootDyn, permOrgResultWithSub, schemeSearchChartData.getDateField(), structProjectId)) {
            sb.append(getString1());
            sb.append("、");
        }
        //行政组织类型是否存在
        if (!adminOrgTypeIsExist(schemeSearchChartData.getAdminOrgTypes())) {
            sb.append(getString2());
            sb.append("、");
        }
        //组织体系管理组织是否存在
        if (!orgIsExist(schemeSearchChartData.getOrgs(), permOrg)) {
            sb.append(getString3());
            sb.append("、");
        }
        //汇报及协作关系是否存在
        if (!teamCoopRelTypeIsExist(schemeSearchChartData.getCoopRelTypes())) {
            sb.append(getString4());
            sb.append("、");
        }
        return sb.toString();
    }

    private static String getString1() {
        return ResManager.loadKDString("查询组织", "OrgChartServiceHelper_9", "odc-homs-business", new Object[0]);
    }

    private static String getString2() {
        return ResManager.loadKDString("行政组织类型", "OrgChartServiceHelper_7", "odc-homs-business", new Object[0]);
    }

    private static String getString3() {
        return ResManager.loadKDString("组织体系管理组织", "OrgChartServiceHelper_10", "odc-homs-business", new Object[0]);
    }

    private static String getString4() {
        return ResManager.loadKDString("汇报及协作关系", "OrgChartServiceHelper_11", "odc-homs-business", new Object[0]);
    }

}
