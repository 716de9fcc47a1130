package kd.hr.homs.business.service.orgchart;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.PersonalStyleData;
import kd.hr.homs.common.model.SearchChartData;

/**
 * Static helpers that build org chart search defaults, query filters and tree nodes, and merge
 * extra display fields into per-org maps keyed by the org id as a string.
 */
public class OrgChartServiceHelper {

	private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);

    /**
     * Merges "positionname" and "positioncount" into each org's entry. It only does this when the
     * service answers with code "200". Then every requested org gets both keys, even with no
     * positions: "" and 0. Any other answer leaves the map untouched.
     */
    private static void getPositionDataInfo(Set<Long> orgIds,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        Map<String, Object> params = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hbpm",
            "IPositionService", "queryPositionHisByOrgIds",
            new Object[] {new ArrayList(orgIds), queryDate});
        LOG.info("岗位查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(params),
            JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
        if (!CollectionUtils.isEmpty(params)
            && "200".equals(params.get("code").toString())) {
            List<Map<String, Object>> positionList =
                (List<Map<String, Object>>)params.get("data");
            Map<String, List<Map<String, Object>>> orgIdPositionInfoMap = new HashMap<>();
            // Groups the returned positions by their "adminorg" value as a string, so lookups
            // below use orgId.toString().
            positionList.forEach(positionInfoMap -> {
                List<Map<String, Object>> orgPersonInfos = orgIdPositionInfoMap
                    .getOrDefault(positionInfoMap.get("adminorg").toString(), new ArrayList<>());
                orgPersonInfos.add(positionInfoMap);
                orgIdPositionInfoMap.put((positionInfoMap.get("adminorg")).toString(),
                    orgPersonInfos);
            });
            orgIds.forEach(orgId -> {
                Map<String, Object> showFieldInfos =
                    orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
                Map<String, Object> fieldInfoMap = new HashMap<>();
                List<Map<String, Object>> positionInfoMaps =
                    orgIdPositionInfoMap.get(orgId.toString());
                if (!CollectionUtils.isEmpty(positionInfoMaps)) {
                    // 获取负责人岗位名称
                    Set<String> positionNames = new HashSet<>();
                    positionInfoMaps.forEach(info -> {
                        // The flag is compared to the string "1", so a numeric 1 does not count as
                        // a leader.
                        if ("1".equals(info.get("isleader"))) {
                            positionNames.add(info.get("name").toString());
                        }
                    });
                    // The set drops duplicate leader names, and HashSet order decides the join.
                    // For example, leaders "A" and "B" give "A;B" or "B;A".
                    fieldInfoMap.put("positionname", String.join(";", positionNames));
                    // The count includes every position of the org, not only leader positions.
                    fieldInfoMap.put("positioncount", positionInfoMaps.size());
                } else {
                    fieldInfoMap.put("positionname", "");
                    fieldInfoMap.put("positioncount", 0);
                }
                // putAll keeps fields already merged by other queries and overwrites only the two
                // position keys.
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
            });
        }
    }

    /**
     * Merges admin org detail fields, matched on boid, into the per-org map. It uses the base date
     * filter without the enable condition.
     */
    private static void getMainAdminOrgData(Set<Long> orgIds, Set<String> fieldNames,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date datefield) {
        QFilter orgIdFilter = new QFilter("boid", "in", orgIds);
        QFilter[] filters =
            new QFilter[] {orgIdFilter, OrgChartServiceHelper.getBaseCommonWithoutEnableFilter(datefield)};
        setFieldInfos("haos_adminorgdetail", filters, "boid", fieldNames, orgIdShowFieldInfos);
    }

    /**
     * structProjectId must be a numeric string; otherwise Long.parseLong throws.
     */
    private static void getOrgStructure(Set<Long> orgIds, Set<String> fieldNames,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date datefield,
        String structProjectId) {
        QFilter orgTeamFilter = new QFilter("orgteam", "in", orgIds);
        QFilter structProjectFilter = new QFilter("structproject", "=",
            Long.valueOf(Long.parseLong(structProjectId)));
        QFilter[] filters = new QFilter[] {orgTeamFilter, structProjectFilter,
            OrgChartServiceHelper.getBaseCommonFilterWithDate(datefield)};
        setFieldInfos("haos_adminorgstructure", filters, "orgteam.id", fieldNames,
            orgIdShowFieldInfos);
    }

    /**
     * Queries the entity and copies the requested fields of each row into the map entry keyed by
     * that row's key value. A later row with the same key overwrites earlier values field by
     * field.
     */
    private static void setFieldInfos(String entityName, QFilter[] filters, String key,
        Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos) {
        // This adds the key to the caller's own set, so the set still holds it after the call.
        fieldNames.add(key);
        Set<String> completeFieldNames = new HashSet<>(fieldNames.size());
        fieldNames.forEach(fieldName -> {
            completeFieldNames.add(fieldName);
            // For a related field such as "a.b", the query also selects "a.id".
            if (fieldName.contains(".")) {
                // 有关联字段的情况，加上关联字段id
                String idFieldName = String.format("%s.id",
                    fieldName.substring(0, fieldName.lastIndexOf(".")));
                completeFieldNames.add(idFieldName);
            }
        });
        String selectProperties = String.join(",", completeFieldNames);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] queryInfos = serviceHelper.query(selectProperties, filters);
        for (DynamicObject queryInfo : queryInfos) {
            Map<String, Object> fieldInfoMap = new HashMap<>();
            completeFieldNames.forEach(fieldName -> {
                // The key column is used only to find the map entry and is never copied as a
                // display field.
                if (!HRStringUtils.equals(key, fieldName)) {
                    if ("isvirtualorg".equals(fieldName)) {
                        fieldInfoMap.put(fieldName, queryInfo.getBoolean(fieldName) ? "是" : "否");
                    } else {
                        fieldInfoMap.put(fieldName, queryInfo.getString(fieldName));
                    }
                    // This replaces the plain string stored just above with a yyyy-MM-dd date.
                    if ("establishmentdate".equals(fieldName)) {
                        fieldInfoMap.put(fieldName, HRDateTimeUtils
                            .format(queryInfo.getDate(fieldName), "yyyy-MM-dd"));
                    }
                }
            });
            String orgId = queryInfo.getString(key);
            Map<String, Object> showFieldInfos =
                orgIdShowFieldInfos.getOrDefault(orgId, new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(orgId, showFieldInfos);
        }
    }

    public static boolean isToday(Date date) {
        return isEquals(new Date(), date);
    }

    /**
     * Compares calendar days in the default time zone and ignores the time of day. Either argument
     * null gives false.
     */
    public static boolean isEquals(Date date, Date date2) {
        if (date == null || date2 == null) {
            return false;
        } else {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = sf.format(date);
            String date2Str = sf.format(date2);
            return dateStr.equals(date2Str);
        }
    }

    /**
     * Builds a collapsed child node. The parentorgteam value must be non-null, and orgteam.id must
     * be numeric for the type lookup.
     */
    public static OrgChartTreeNode wrapTreeNode(DynamicObject dynamicObject,
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        OrgChartTreeNode rootNode = new OrgChartTreeNode();
        rootNode.setId(dynamicObject.getString("orgteam.id"));
        rootNode.setBoid(dynamicObject.getString("orgteam.boid"));
        rootNode.setOrg(dynamicObject.getString("orgteam.org"));
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setParentid(dynamicObject.get("parentorgteam").toString());
        rootNode.setLevel(dynamicObject.getInt("level"));
        rootNode.setLeaf(dynamicObject.getBoolean("isleaf"));

        // Only non-leaf nodes get an empty children list.
        if (!rootNode.isLeaf()){
            rootNode.setChildren(Lists.newArrayList());
        }
        rootNode.setIsOpened(false);

        // When type info is found, its name replaces the text set from "name" above.
        ChartOrgInfo orgTypeInfo = orgTeamIdOrgTypeMap.get(Long.parseLong(rootNode.getId()));
        if (orgTypeInfo != null){
            rootNode.setData(orgTypeInfo.getOrgType());
            rootNode.setOrgType(orgTypeInfo.getOrgType());
            rootNode.setText(orgTypeInfo.getName());
            rootNode.setNumber(orgTypeInfo.getNumber());
            // A missing index sorts as 0.
            rootNode.setIndex((orgTypeInfo.getIndex() != null) ? orgTypeInfo.getIndex().longValue() : 0L);
            orgTypeInfo.getOtherInfo().forEach((key, value) -> rootNode.getOtherInfo().put(key, value));
            //设置虚拟类型为需要标记的节点
            setIsvirtualorgLable(rootNode, orgTypeInfo);
        }else { // 兜底
            // Without type info, the node falls back to type "1010".
            rootNode.setData("1010");
            rootNode.setOrgType("1010");
            String oldNumber = dynamicObject.getString("number");
            // Drops the first four characters of the number, so "ABCD0012" becomes "0012". Numbers
            // of four characters or fewer are kept whole.
            rootNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
            rootNode.setIndex( 0L);
        }
        rootNode.setOtclassify(dynamicObject.getString("orgteam.otclassify"));
        return rootNode;
    }

    /**
     * 获取根节点
     * @param rootNodeDynamicObj 根节点数据
     * @return 树节点模型
     */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject rootNodeDynamicObj, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap,boolean isParent) {
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootNodeDynamicObj.getString("orgteam.id"),
        		rootNodeDynamicObj.getString("name"), isParent);

        ChartOrgInfo orgTypeInfo = orgTeamIdOrgTypeMap.get(Long.parseLong(treeNode.getId()));
        if (orgTypeInfo != null){
            treeNode.setData(orgTypeInfo.getOrgType());
            treeNode.setOrgType(orgTypeInfo.getOrgType());
            treeNode.setText(orgTypeInfo.getName());
            treeNode.setNumber(orgTypeInfo.getNumber());
            treeNode.setIndex((orgTypeInfo.getIndex() != null) ? orgTypeInfo.getIndex().longValue() : 0L);
            orgTypeInfo.getOtherInfo().forEach((key, value) -> treeNode.getOtherInfo().put(key, value));
            //设置虚拟类型为需要标记的节点
            setIsvirtualorgLable(treeNode, orgTypeInfo);
        }else { // 兜底
            treeNode.setData("1010");
            treeNode.setOrgType("1010");
            String oldNumber = rootNodeDynamicObj.getString("number");
            treeNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
            treeNode.setIndex( 0L);
        }
        treeNode.setOtclassify(rootNodeDynamicObj.getString("orgteam.otclassify"));
        treeNode.setIsOpened(true);
        treeNode.setBoid(rootNodeDynamicObj.getString("orgteam.boid"));
        treeNode.setParentid("0".equals(rootNodeDynamicObj.getString("parentorgteam"))
            ? null
            : rootNodeDynamicObj.getString("parentorgteam"));
        treeNode.setOrg(rootNodeDynamicObj.getString("orgteam.org"));
        return treeNode;
    }

    /**
     * 获取默认的查询条件
     * @return 查询条件
     */
    public static SearchChartData getDefaultSearchChartData(Date queryDate) {
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setAdminOrgTypes(getAdminOrgTypeIds(getDefaultOrg()));
        searchChartData.setCoopRelTypes(Collections.singletonList("1010"));
        searchChartData.setShowLevel("3");
        searchChartData.setOrgChartDirection("1");
        searchChartData.setDateField(queryDate);
        searchChartData.setTeamOtClassify(Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID + ""));
        List<Long> defaultOrgIds = getDefaultOrg();
        List<String> orgIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(defaultOrgIds)) {
            orgIds = getDefaultOrg().stream().map(String::valueOf).collect(Collectors.toList());
        }
        searchChartData.setOrgs(orgIds);
        return searchChartData;
    }

    /**
     * Same defaults as getDefaultSearchChartData. In addition, each non-default filter of type "1"
     * that is not optional gets all ids of its metadata entity preselected.
     */
    public static SearchChartData getNewDefaultSearchChartData(Date queryDate,List<ChartFilterConfig> chartFilterConfigs) {
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setAdminOrgTypes(getAdminOrgTypeIds(getDefaultOrg()));
        searchChartData.setCoopRelTypes(Collections.singletonList("1010"));
        searchChartData.setShowLevel("3");
        searchChartData.setOrgChartDirection("1");
        searchChartData.setDateField(queryDate);
        searchChartData.setTeamOtClassify(Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID + ""));
        List<Long> defaultOrgIds = getDefaultOrg();
        List<String> orgIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(defaultOrgIds)) {
            orgIds = getDefaultOrg().stream().map(String::valueOf).collect(Collectors.toList());
        }
        searchChartData.setOrgs(orgIds);
        for (ChartFilterConfig chartFilterConfig : chartFilterConfigs) {
            if (!ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartFilterConfig.getNumber())  ) {
                if ("1".equals(chartFilterConfig.getType())) {
                    // Only "0" marks a filter as optional; a null mustInput counts as required.
                    if (!"0".equals(chartFilterConfig.getMustInput())) {
                        searchChartData.getExtSearchData().put(chartFilterConfig.getNumber(), getValues(chartFilterConfig.getMetaDataNumber()));
                    }
                }
            }
        }
        return searchChartData;
    }

    /**
     * Returns the ids of records with status "C" and enable "1" or "0". The list is empty when
     * there are none.
     */
    public static List<String> getValues(String entityNumber) {
        List<String> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("id", new QFilter[]{statusFilter, enableFilter});
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dyn : dynamicObjects) {
                result.add(dyn.getString("id"));
            }
        }
        return result;
    }

    public static List<Long> getDefaultOrg() {
        return getDefaultOrg("homs_orgchart");
    }

    /**
     * A user with all-org permission gets every org in the structure view numbered "21". Otherwise
     * the user gets only the orgs the permission result lists.
     */
    public static List<Long> getDefaultOrg(String entityName) {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(entityName);
        if (permOrg.hasAllOrgPerm()){
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            DynamicObject[] orgStructures = helper.query("org.id",
                new QFilter[] { viewFilter });
            if (!ArrayUtils.isEmpty(orgStructures)){
                Stream.of(orgStructures).forEach(dy -> orgIds.add(dy.getLong("org.id")));
            }
        }else {
            orgIds.addAll(permOrg.getHasPermOrgs());
        }
        return orgIds;
    }

    /**
     * 获取搜索条件
     * @param orgChartQueryParam 视图查询参数
     * @return 查询条件
     */
    public static SearchChartData getSchemeSearchChartData(OrgChartQueryParam orgChartQueryParam) {
        if (orgChartQueryParam == null){
            return getDefaultSearchChartData(new Date());
        }
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setAdminOrgTypes(orgChartQueryParam.getAdminOrgTypes());
        searchChartData.setCoopRelTypes(orgChartQueryParam.getCoopRelTypes());
        searchChartData.setShowLevel(orgChartQueryParam.getShowLevel());
        searchChartData.setOrgChartDirection(orgChartQueryParam.getOrgChartDirection());
        Date queryDate = getQueryDate(orgChartQueryParam);
        searchChartData.setDateField(queryDate);
        searchChartData.setTeamOtClassify(orgChartQueryParam.getTeamotclassify());
        searchChartData.setCurrentOrgChartRootNodeId(orgChartQueryParam.getCurrentOrgChartRootNodeId());
        searchChartData.setChartStyleId(orgChartQueryParam.getChartStyleId());
        searchChartData.setPersonalStyleId(orgChartQueryParam.getPersonalStyleId());
        searchChartData.setOpenPersonalStyle(orgChartQueryParam.isOpenPersonalStyle());
        searchChartData.setOrgs(orgChartQueryParam.getOrgs());
        searchChartData.setPositionId(orgChartQueryParam.getPositionId());
        searchChartData.setExtSearchData(orgChartQueryParam.getExtSearchData());


        return searchChartData;
    }

    /**
     * "today", or a date that cannot be parsed as yyyy-MM-dd, gives the current time. A parse
     * failure is only logged.
     */
    public static Date getQueryDate(OrgChartQueryParam orgChartQueryParam) {
        Date queryDate = new Date();
        if (!"today".equals(orgChartQueryParam.getQueryDate())) {
            try {
                queryDate = HRDateTimeUtils.parseDate(orgChartQueryParam.getQueryDate(), "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error(MessageFormat.format("date:{0}", orgChartQueryParam.getQueryDate()));
            }
        }
        return queryDate;
    }

    /**
     * Returns null for an empty id or when no record exists. The record id replaces any id held in
     * the stored JSON.
     */
    public static PersonalStyleData getPersonalStyleById(String personalStyleId){
        if (StringUtils.isEmpty(personalStyleId)){
            return null;
        }
        HRBaseServiceHelper personalStyleHelper = new HRBaseServiceHelper("homs_personalstyle");
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(personalStyleId));
        DynamicObject personalStyle = personalStyleHelper.loadDynamicObject(new QFilter[]{idFilter});
        if (personalStyle != null){
            String content = personalStyle.getString("content_tag");
            PersonalStyleData personalStyleData = JSONObject.parseObject(content,PersonalStyleData.class);
            personalStyleData.setId(personalStyle.getString("id"));
            return personalStyleData;
        }
        return null;
    }

    /**
     * 获取默认过滤条件
     * @return 过滤条件
     */
    public static QFilter getDefaultFilter(Date queryDate) {
        //构造查询条件
        QFilter teamOtClassifyFilter = new QFilter("orgteam.otclassify", "=", OrgChartConstants.DEFAULT_OTCCLASSIFY_ID);
        return teamOtClassifyFilter.and(getBaseCommonFilterWithDate(queryDate));
    }

    /**
     * 获取方案过滤条件
     * @param orgChartQueryParam 视图查询参数
     * @return 过滤条件
     */
    public static QFilter getSchemeFilter(OrgChartQueryParam orgChartQueryParam) {
        return getSchemeFilter(orgChartQueryParam,null);
    }

    /**
     * A non-null queryDate takes precedence over the one in the parameter. Only the first team
     * classification is used, so that list must be non-empty and numeric.
     */
    public static QFilter getSchemeFilter(OrgChartQueryParam orgChartQueryParam,Date queryDate) {
        if (orgChartQueryParam == null){
            return getDefaultFilter(new Date());
        }
        queryDate = queryDate != null ? queryDate : getQueryDate(orgChartQueryParam);
        QFilter teamOtClassifyFilter = new QFilter("orgteam.otclassify", "=", Long.parseLong(orgChartQueryParam.getTeamotclassify().get(0)));
        return teamOtClassifyFilter.and(getBaseCommonFilterWithDate(queryDate));
    }

    /**
     * Builds one filter from the permitted structure long-number prefixes and the permitted orgs
     * without subordinates. A row matches when it fits either part. Returns null when both lists
     * are empty.
     */
    public static QFilter getPermOrgQFilter(AuthorizedOrgResultWithSub permOrgResultWithSub,Date queryDate,String structProjectId) {
        List<String> structLongNumberList = new ArrayList(16);
        List<Long> orgIdWithOutSub = new ArrayList(16);
        getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, structProjectId);
        if (!CollectionUtils.isEmpty(structLongNumberList) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            QFilter structLongNumberFilter =
                QFilter.ftlike(true, structLongNumberList.toArray(new String[0]), new String[] {"structlongnumber"});
            QFilter permOrgsFilter = new QFilter("orgteam.boid", "in", orgIdWithOutSub);
            // The boid condition is attached as an alternative, so orgs granted without their
            // subordinates still match.
            structLongNumberFilter.or(permOrgsFilter);
            return structLongNumberFilter;
        } else if (CollectionUtils.isEmpty(structLongNumberList) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return new QFilter("orgteam.boid", "in", orgIdWithOutSub);
        } else if (!CollectionUtils.isEmpty(structLongNumberList) && CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return QFilter.ftlike(true, structLongNumberList.toArray(new String[0]), new String[] {"structlongnumber"});
        } else {
            return null;
        }
    }

    /**
     * 获取管理组织的过滤条件
     * @param orgIds 管理组织id集合
     * @return 过滤条件
     */
    public static QFilter getOrgFilter(List<String> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        List<Long> orgs = Lists.newArrayListWithExpectedSize(orgIds.size());
        orgIds.forEach(orgId -> orgs.add(Long.parseLong(orgId)));
        return new QFilter("orgteam.org", "in", orgs);
    }

    /**
     * A null node or a virtual org ("是") always matches. Otherwise the node's type must be among
     * the selected admin org types. With the new chart, every extra filter must also contain the
     * node's value.
     */
    public static boolean isMatchCondition(OrgChartTreeNode currentNode,SearchChartData searchChartData) {
        if (currentNode != null && "是".equals(currentNode.getIsvirtualorg())) {
            return true;
        }
        // The flag is atomic only so the lambda below can clear it.
        AtomicBoolean result = new AtomicBoolean(true);
        if (currentNode != null) {
            if (!searchChartData.getAdminOrgTypes().contains(currentNode.getOrgType())){
                result.set(false);
            }
        }
        // 新组织架构图使用
        if (currentNode != null && OrgChartNewServiceHelper.isUseNewStructureChart()){
            List<ChartFilterConfig> chartFilterConfigs = searchChartData.getChartFilterConfigs();
            if (chartFilterConfigs != null) {
                chartFilterConfigs.stream().filter(filterConfig -> !
                    ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(filterConfig.getNumber())).forEach(config -> {
                    Map<String, List<String>> extSearchData = searchChartData.getExtSearchData();
                    if (extSearchData != null) {
                        List<String> strings = extSearchData.get(config.getNumber());
                        Map<String,String> otherInfo = currentNode.getOtherInfo();
                        // A filter with no selection, or a node without that value, does not
                        // exclude the node.
                        if (strings != null && otherInfo != null) {
                            String value = otherInfo.get(config.getIdentifier());
                                if (value != null) {
                                    if (!strings.contains(value)) {
                                        result.set(false);
                                    }
                                }
                        }
                    }
                });
            }
        }
        return result.get();
    }
}
