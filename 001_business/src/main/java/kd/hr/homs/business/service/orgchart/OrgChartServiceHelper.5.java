package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.query.SchemeQuery;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;

public class OrgChartServiceHelper {

    /**
     * 查询有权限的组织类型
     *
     * @param adminOrgTypeIds 指定的组织类型ID，为空时按权限查询
     */
    public static List<JSONObject> getAdminOrgTypes(Collection<Long> adminOrgTypeIds) {
        //查询组织类型
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter filter = new QFilter("status", "=", "C");
        // Both enable values "1" and "0" are accepted, so disabled types are listed too.
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(enableFilter);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // When explicit ids are given, no permission check is made and only the status and enable
        // filters apply.
        if (!CollectionUtils.isEmpty(adminOrgTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", adminOrgTypeIds);
            filter.and(idFilter);
            DynamicObject[] objects = helper.query(new QFilter[]{filter});
            dynamicObjects.addAll(Arrays.asList(objects));
        }else{
            //增加权限控制
            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
            // Without all-org permission, an empty default org list leaves the result empty rather
            // than falling back to every type.
            if(!permOrg.hasAllOrgPerm()) {
                List<Long> defaultOrg = getDefaultOrg();
                if( !CollectionUtils.isEmpty(defaultOrg) ){
                    //通过权限方案查询到有权限的组织
                    QFilter orgFilter = BaseDataHelper.getBaseDataFilter("haos_adminorgtype",defaultOrg);
                    DynamicObject[] allAdminOrgType =helper.query(new QFilter[]{filter, orgFilter});
                    dynamicObjects.addAll(Lists.newArrayList(allAdminOrgType));
                }
            }else {
                DynamicObject[] objects = helper.query(new QFilter[]{filter});
                dynamicObjects.addAll(Arrays.asList(objects));
            }
        }
        List<JSONObject> adminOrgTypes = new ArrayList<>();
        dynamicObjects.forEach(dy -> {
            JSONObject adminOrgType = new JSONObject();
            adminOrgType.put("id", dy.getString("id"));
            adminOrgType.put("name", dy.getString("name"));
            adminOrgType.put("number", dy.getString("number"));
            adminOrgTypes.add(adminOrgType);
        });
        return adminOrgTypes;
    }

    public static List<JSONObject> getCoopRelTypes(Collection<Long> coopRelTypeIds) {
        //查询配置
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
        QFilter filter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        if (!CollectionUtils.isEmpty(coopRelTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", coopRelTypeIds);
            filter.and(idFilter);
        }
        DynamicObject[] dynamicObjects = helper.query(filter.toArray());
        List<JSONObject> coopRelTypes = new ArrayList<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            JSONObject adminOrgType = new JSONObject();
            adminOrgType.put("id", dy.getString("id"));
            adminOrgType.put("name", dy.getString("name"));
            adminOrgType.put("number", dy.getString("number"));
            coopRelTypes.add(adminOrgType);
        });
        return coopRelTypes;
    }

    /**
     * 获取用户所拥有的的架构方案类型
     */
    public static List<JSONObject> getStructProjectTypes(boolean showAllArea) {
        DynamicObject[] queryResult = StructProjectRepository.getInstance().getUserStructProject(showAllArea);

        List<JSONObject> structProjectTypes = new ArrayList<>();
        Stream.of(queryResult).forEach(dy -> {
            structProjectTypes.add(convertProjectTypeToJson(dy));
        });
        return structProjectTypes;
    }

    /**
     * 获取架构方案类型
     */
    public static JSONObject getStructProjectTypeById(long structProjectId) {
        DynamicObject queryResult = StructProjectRepository.getInstance().queryOneByStructProjectId("name, number", structProjectId);
        return convertProjectTypeToJson(queryResult);
    }

    /**
     * 将DynamicObject转化为JSONObject
     */
    private static JSONObject convertProjectTypeToJson(DynamicObject structProjectType) {
        JSONObject structProjectTypeJson = new JSONObject();
        structProjectTypeJson.put("id", structProjectType.getString("id"));
        structProjectTypeJson.put("name", structProjectType.getString("name"));
        structProjectTypeJson.put("number", structProjectType.getString("number"));
        return structProjectTypeJson;
    }

    /**
     * The orgIds argument is not used. The result is the ids of every type getAdminOrgTypes
     * returns under the current permission.
     */
    public static List<String> getAdminOrgTypeIds(List<Long> orgIds) {
        // 查询组织类型过滤
        return getAdminOrgTypes(null).stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
    }

    public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(DynamicObjectCollection treeViewCollection, java.util.Date queryDate){
        // key是组织团队ID
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
        // key是组织团队ID
        Map<Long, Long> orgTeamIdOrgIdMap = new HashMap<>();
        for (DynamicObject dynamicObject : treeViewCollection) {
            // The key is the team id and the value is its boid. If a team id repeats in the
            // collection, the later row overwrites the earlier one.
            orgTeamIdOrgIdMap.put(dynamicObject.getLong("orgteam.id"),dynamicObject.getLong("orgteam.boid"));
        }
        // 按照组织类别来分类，如果有 客户 供应商 等其他基础资料，可以在此分支特殊处理
        // 常规组织，组织分类为 1010
        Map<String, Set<Long>> otClassifyIdBoIds = treeViewCollection.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("orgteam.otclassify"),
                        Collectors.mapping(dy -> dy.getLong("orgteam.boid"),
                                Collectors.toSet())));

        otClassifyIdBoIds.forEach((otClassifyId, orgBoIds) -> {
            // Only the "1010" classification is resolved. Teams of any other classification get no
            // entry in the returned map.
            if ("1010".equals(otClassifyId)) {
                // 常规组织，根据Id过滤查询模型中的组织详细信息， 再根据组织详细表里面的 组织类型获取IDs
                Map<Long, ChartOrgInfo> adminOrgInfo = getAdminOrgInfo(queryDate, orgTeamIdOrgIdMap, orgBoIds);
                orgTeamIdOrgTypeMap.putAll(adminOrgInfo);
            }
        });
        return orgTeamIdOrgTypeMap;
    }

    private static Map<Long, ChartOrgInfo> getAdminOrgInfo(Date queryDate, Map<Long, Long> orgTeamIdOrgIdMap, Set<Long> orgBoIds) {
        QFilter queryDateFilter = OrgChartServiceHelper.getBaseCommonWithoutEnableFilter(queryDate);
        List<ChartFilterConfig> chartFilterConfigList = null;
        // The list stays null when the new structure chart is not in use. Null means no extra
        // fields are selected and otherInfo stays empty.
        if (OrgChartNewServiceHelper.isUseNewStructureChart()) {
            chartFilterConfigList = OrgChartServiceHelper.getChartFilterConfigList(1010L);
            chartFilterConfigList = chartFilterConfigList.stream().filter(chartConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartConfig.getNumber())).collect(Collectors.toList());
        }
        // 组织详细表
        Map<Long, DynamicObject> orgIdOrgTypeMap = getAdminOrgBaseInfo(orgBoIds, queryDateFilter, chartFilterConfigList);
        // 组织排序表
        Map<Long, DynamicObject> orgIdOrgSortCodeMap = getAdminOrgSortInfo(orgBoIds, queryDateFilter);
        // 组织详细表关联 组织类型信息
        Map< Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
        // This copy exists because the lambda below needs an effectively final reference, and
        // chartFilterConfigList is reassigned above.
        List<ChartFilterConfig> finalChartFilterConfigList = chartFilterConfigList;
        orgTeamIdOrgIdMap.forEach((orgTeamId, orgId) -> {
            DynamicObject orgType = orgIdOrgTypeMap.get(orgId);
            ChartOrgInfo chartOrgInfo = new ChartOrgInfo();
            // A team is left out of the result when its boid has no detail row valid at queryDate.
            if (orgType != null) {
                // The id set here is the boid as a string, not the team id used as the map key.
                chartOrgInfo.setId(orgId + "");
                chartOrgInfo.setName(orgType.getString("name"));
                chartOrgInfo.setNumber(orgType.getString("number"));
                chartOrgInfo.setOrgType(orgType.getString("adminorgtype"));
                chartOrgInfo.setIsvirtualorg(orgType.getString("isvirtualorg"));
                DynamicObject orgSortCode = orgIdOrgSortCodeMap.get(orgId);
                // The index stays unset when no sort-code row matches at queryDate.
                if (orgSortCode != null) {
                    chartOrgInfo.setIndex(orgSortCode.getLong("index"));
                }
                if (finalChartFilterConfigList != null) {
                    finalChartFilterConfigList.stream()
                            .filter(chartConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartConfig.getNumber()))
                            .forEach(config ->
                                    chartOrgInfo.getOtherInfo().put(config.getIdentifier(), orgType.getString(config.getIdentifier())));
                }

                orgTeamIdOrgTypeMap.put(orgTeamId, chartOrgInfo);
            }
        });
        return orgTeamIdOrgTypeMap;
    }

    private static Map<Long, DynamicObject> getAdminOrgSortInfo(Set<Long> orgBoIds, QFilter queryDateFilter) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        String orgSortCodeFields = "id,index,adminorg";
        QFilter adminOrgIdFilter = new QFilter("adminorg.id", "in", orgBoIds);
        DynamicObjectCollection orgSortCodes = HRBaseDaoFactory.getInstance("haos_orgsortcode")
                .queryColl(orgSortCodeFields, new QFilter[]{adminOrgIdFilter, queryDateFilter}, null);
        Map<Long, DynamicObject> orgIdOrgSortCodeMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(orgSortCodes)) {
            for (DynamicObject orgSortCode : orgSortCodes) {
                // There is one entry per admin org. If several sort-code rows match, the last one
                // returned replaces the others.
                orgIdOrgSortCodeMap.put(orgSortCode.getLong("adminorg"), orgSortCode);
            }
        }
        return orgIdOrgSortCodeMap;
    }

    private static Map<Long, DynamicObject> getAdminOrgBaseInfo(Set<Long> orgBoIds, QFilter queryDateFilter, List<ChartFilterConfig> chartFilterConfigList) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        StringBuilder sb = new StringBuilder();
        String selectFields = "id,boid,name,number,adminorgtype,isvirtualorg";
        sb.append(selectFields);
        // Every identifier appended to the select list here is read back by name when the
        // otherInfo map is filled. Both places must apply the same filter, or the read will ask
        // for a field that was never selected.
        if (chartFilterConfigList != null) {
            chartFilterConfigList.stream()
                    .filter(chartConfig -> !ChartFilterConfig.DEFAULT_FILTER_NUMBERS.contains(chartConfig.getNumber()))
                    .forEach(config -> sb.append(",").append(config.getIdentifier()));
        }
        // 组织详细 信息
        QFilter orgIdFilter = new QFilter("boid", "in", orgBoIds);
        DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance("haos_adminorgdetail")
                .queryColl(sb.toString(), new QFilter[]{orgIdFilter, queryDateFilter}, null);
        Map<Long, DynamicObject> orgIdOrgTypeMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // There is one entry per boid. If several detail rows match queryDate, the last
                // one returned is kept.
                orgIdOrgTypeMap.put(dynamicObject.getLong("boid"), dynamicObject);
            }
        }
        return orgIdOrgTypeMap;
    }

    public static List<ChartFilterConfig> getChartFilterConfigList(Long cardDimensionId) {
        // 查询维度配置
        QFilter qFilter = new QFilter("carddimension", "=", cardDimensionId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartfilterconfig");
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // No config rows gives an empty list, so callers can stream over the result without a null
        // check.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<ChartFilterConfig> result = new ArrayList<>(dynamicObjects.length);
        // 字段枚举处理
        for (DynamicObject dynamicObject : dynamicObjects) {
            ChartFilterConfig chartFilterConfig = new ChartFilterConfig();
            chartFilterConfig.setNumber(dynamicObject.getString("number"));
            chartFilterConfig.setName(dynamicObject.getString("name"));
            chartFilterConfig.setType(dynamicObject.getString("columntype"));
            chartFilterConfig.setMetaDataNumber(dynamicObject.getString("metadatakey"));
            chartFilterConfig.setIdentifier(dynamicObject.getString("identifier"));
            chartFilterConfig.setMustInput(dynamicObject.getString("mustinput"));
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // 构成枚举
                chartFilterConfig.getEnumKey().put(entry.getString("enumname"),entry.getString("enumvalue"));
            }
            result.add(chartFilterConfig);
        }
        return result;
    }


    /**
     * 从root节点开始，自上而下寻找第一个有指定组织范围权限的组织节点
     *
     * @param rootNode 所属树的root节点
     * @param permOrgIds 拥有权限的组织集合（boid）
     * @param orgIds 指定的组织范围
     * @param hasAllOrgPerm 是否拥有所有组织的权限
     * @return 返回第一个有组织权限的组织
     */
    public static OrgChartTreeNode findFirstPermOrgNode(OrgChartTreeNode rootNode, List<Long> permOrgIds, List<String> orgIds, boolean hasAllOrgPerm) {
        if (rootNode == null) {
            return null;
        }

        // The root is tested before any child, so a matching root is returned at once. With
        // all-org permission only the org range counts. Otherwise the boid must also be in
        // permOrgIds, and Long.parseLong throws if boid is not numeric.
        if (hasAllOrgPerm) {
            if (orgIds.contains(rootNode.getOrg())) {
                return rootNode;
            }
        } else if (permOrgIds.contains(Long.parseLong(rootNode.getBoid())) && orgIds.contains(rootNode.getOrg())) {
            return rootNode;
        }

        // The direct children are all checked before any recursion. A match one level down
        // therefore wins over a deeper match under an earlier sibling. Below that level the search
        // goes depth-first in child order.
        if (!CollectionUtils.isEmpty(rootNode.getChildren())) {
            // 先从子节点的第一层开始查找一遍
            for (TreeNode node : rootNode.getChildren()) {
                OrgChartTreeNode treeNode = (OrgChartTreeNode)node;
                if (hasAllOrgPerm) {
                    if (orgIds.contains(treeNode.getOrg())) {
                        return treeNode;
                    }
                } else if (permOrgIds.contains(Long.parseLong(treeNode.getBoid())) && orgIds.contains(treeNode.getOrg())) {
                    return treeNode;
                }
            }
            // 若第一层没有找到，就继续递归向下查找
            for (TreeNode node : rootNode.getChildren()) {
                OrgChartTreeNode treeNode = (OrgChartTreeNode) node;
                // The recursive call tests this child again as its own root. That repeat only
                // costs time and does not change which node is found.
                OrgChartTreeNode permOrgNode = findFirstPermOrgNode(treeNode, permOrgIds, orgIds, hasAllOrgPerm);
                if (permOrgNode != null) {
                    return permOrgNode;
                }
            }
        }

        return null;
    }

    public static void addOperateLog(DynamicObject dynamicObject, int operateType) {

        // The entity type name serves as the form number that the app id is resolved from.
        String formId = dynamicObject.getDynamicObjectType().getName();
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(formId);
        // 1:保存 其他:更新
        if (1 == operateType) {
            appLogInfo.setOpName(ResManager.loadKDString("保存", "OrgChartServiceHelper_1", "odc-homs-business", new Object[0]));
            appLogInfo.setOpDescription(ResManager.loadKDString("保存个性化样式", "OrgChartServiceHelper_3", "odc-homs-business", new Object[0]));
        } else {
            appLogInfo.setOpName(ResManager.loadKDString("更新", "OrgChartServiceHelper_2", "odc-homs-business", new Object[0]));
            appLogInfo.setOpDescription(ResManager.loadKDString("更新个性化样式", "OrgChartServiceHelper_4", "odc-homs-business", new Object[0]));
        }
        service.addLog(appLogInfo);
    }

    /**
     * 构建未初始化根组织节点
     */
    public static OrgChartTreeNode getNotInitOrgNode(){
        QFilter orgIdFilter = new QFilter("id", "=", PlatformRootUtils.getLongRootIdOfPlatform());
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        DynamicObject dynamicObject = HRBaseDaoFactory.getInstance("haos_adminorgdetail").queryOne(new QFilter[]{orgIdFilter, initStatusFilter}, null);
        // The placeholder node is returned only when the platform root has no detail row with
        // initstatus "2". Null means such a row exists and no placeholder is needed.
        if (dynamicObject == null) {
            return new OrgChartTreeNode("", "notInit100000", ResManager.loadKDString("未初始化根组织", "OrgChartServiceHelper_5", "odc-homs-business", new Object[0]), false);
        }
        return null;
    }

    /**
     * 根据表单标识和用户 获取方案，如果有filter 还需要将方案与架构方案TYPE过滤
     */
    public static List<FilterScheme> getSchemeWithFilter(String formId, String userId, boolean isDecode, String structProjectId) {
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
            return new ArrayList<>();
        }
        List<FilterScheme> schemes = getScheme(formId, userId, isDecode);
        // An empty structProjectId returns every scheme of the user without filtering.
        if (HRStringUtils.isEmpty(structProjectId)) {
            return schemes;
        }
        // 查询当前架构方案类型下有方案测试
        Set<String> schemeIds = getSchemesWithFilter(structProjectId);
        // Schemes are kept only if their id is among the scheme ids recorded for this structure
        // project, so the order from getScheme is preserved.
        return schemes.stream().filter(scheme -> schemeIds.contains(scheme.getId())).collect(Collectors.toList());
    }

    public static FilterScheme getDefaultSchemeWithFilter(String formId,String userId,String structProjectId) {
        FilterScheme defaultScheme = getDefaultScheme(formId, userId);
        // 查询当前架构方案类型下有方案测试
        if (defaultScheme == null) {
            return null;
        }
        // Unlike getSchemeWithFilter, this does not check for an empty id first. structProjectId
        // must be a numeric string here, because it is passed to Long.parseLong.
        Set<String> schemeIds = getSchemesWithFilter(structProjectId);
        if (schemeIds.contains(defaultScheme.getId())) {
            return defaultScheme;
        }
        return null;
    }

    private static Set<String> getSchemesWithFilter(String structProjectId) {
        HRBaseServiceHelper structureSchemeHelper = new HRBaseServiceHelper("homs_strprotofilter");
        // The lookup uses the user of the current request, not a userId argument. Schemes fetched
        // for another user are therefore matched against the current user's records.
        DynamicObject[] structureSchemes = structureSchemeHelper.query("scheme",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())
                        , new QFilter("structproject", "=", Long.parseLong(structProjectId))});
        return Stream.of(structureSchemes)
                .map(structureScheme -> structureScheme.getString("scheme"))
                .collect(Collectors.toSet());
    }

    /**
     * 根据表单标识 和 用户 获取方案
     * @param formId 单据标识
     * @param userId 用户id
     * @param isDecode 是否反序列化
     */
    public static List<FilterScheme> getScheme(String formId, String userId, boolean isDecode) {
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
            return new ArrayList<>();
        }
        SchemeQuery schemeQuery = new SchemeQuery();
        List<FilterScheme> filterSchemes = schemeQuery.getScheme(formId, userId);
        if (isDecode) {
            filterSchemes.forEach(filterScheme -> {
                // Each FilterScheme is changed in place. Its Base64 payload is replaced by the
                // first value under "FieldName" in the first row, so an empty row list or a
                // missing key throws here.
                List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(filterScheme.getScheme());
                filterScheme.setScheme(rows.get(0).get("FieldName").get(0).toString());
            });
        }
        // The list from SchemeQuery is reversed in place before it is returned. getDefaultScheme
        // takes the first default it meets, so if two schemes are marked default the one that came
        // last from SchemeQuery wins. For example, [A(default), B(default)] becomes [B, A] and B
        // is returned.
        Collections.reverse(filterSchemes);
        return filterSchemes;
    }

    public static FilterScheme getDefaultScheme(String formId, String userId) {
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
            return null;
        }
        List<FilterScheme> schemes = getScheme(formId, userId, false);
        if (!CollectionUtils.isEmpty(schemes)) {
            for (FilterScheme filterScheme : schemes) {
                if (filterScheme.isDefault()) {
                    return filterScheme;
                }
            }
        }
        return null;
    }

    public static OrgChartQueryParam analyzeScheme(FilterScheme filterScheme) {
        if (filterScheme == null) {
            return null;
        }
        String scheme = filterScheme.getScheme();
        List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(scheme);
        // This uses the same payload layout as the decode branch of getScheme. The first
        // "FieldName" value is taken as JSON for OrgChartQueryParam, and an empty row list or
        // missing key throws.
        scheme = rows.get(0).get("FieldName").get(0).toString();
        OrgChartQueryParam orgChartQueryParam = JSONObject.parseObject(scheme, OrgChartQueryParam.class);
        return orgChartQueryParam;
    }

    public static DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId){
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // The root row is matched by boid, and the caller's filter is applied alongside it.
        QFilter[] filters = {new QFilter("orgteam.boid", "=", rootId), qFilter};
        return serviceHelper.queryOriginalOne(selectFields,filters);
    }

}
