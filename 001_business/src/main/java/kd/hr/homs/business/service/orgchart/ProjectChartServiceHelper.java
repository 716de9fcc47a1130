/*
 * Supplies the data behind a project team structure chart: it turns a saved filter scheme into
 * query parameters, checks a scheme's chart style and root against the user's permissions, and
 * converts queried team rows into OrgChartTreeNode objects. Node names and numbers come from
 * getOrgTeamOrgType, whose map is then passed to wrapTreeNode and getRootTreeNode. After the nodes
 * exist, setShowFieldInfoToTreeNodes fills each node's card fields. It gathers them from the team
 * base-info table, a remote role-count service, a remote member service and a child-count query.
 * All of these write into one map keyed by team boid, so each later source adds keys to the same
 * per-node map.
 */
package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.constants.orgchart.ProjectChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.ProjectChartQueryParam;
import kd.hr.homs.common.model.ProjectSearchChartData;

/**
 * 项目团队结构图 服务辅助类
 */
public class ProjectChartServiceHelper {

    /**
     * Shared logger; the remote-service methods log the raw results they receive together with the
     * team ids and date they sent.
     */
    private static final Log LOG = LogFactory.getLog(ProjectChartServiceHelper.class);

    /**
     * Service name passed with the HBPM app code to HRMServiceHelper.invokeHRMPService when role
     * counts per team are fetched.
     */
    private static final String IHBPM_PROJECT_ROLE_SERVICE = "IProjectRoleService";

    /**
     * Service name passed with the PTMM app code to HRMServiceHelper.invokeHRService when team
     * member history is fetched.
     */
    private static final String IPTMM_QUERY_MEMBER_SERVICE = "IPTMMQueryMemberService";

    private static final String HBPM = "hbpm";

    private static final String PTMM = "ptmm";

    /**
     * Restricts a query on orgteam rows to the default classify id held in ProjectChartConstants.
     */
    public static QFilter getOtClassifyFilter() {
        return new QFilter("orgteam.otclassify", "=", ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID);
    }


    /**
     * Returns null for a missing scheme, so callers such as getSchemeSearchChartData fall back to
     * defaults.
     */
    public static ProjectChartQueryParam analyzeScheme(FilterScheme filterScheme) {
        if (filterScheme == null) {
            return null;
        }
        String scheme = filterScheme.getScheme();
        // The scheme text is Base64 of a serialized list of rows; the code expects at least one
        // row with a non-empty "FieldName" list.
        List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(scheme);
        // The first value of the first row's "FieldName" entry is itself the JSON form of
        // ProjectChartQueryParam, and it is parsed in the next step.
        scheme = rows.get(0).get("FieldName").get(0).toString();
        return JSONObject.parseObject(scheme, ProjectChartQueryParam.class);
    }

    /**
     * With no parameters the filter uses the current moment; otherwise it uses the date resolved
     * by getQueryDate.
     */
    public static QFilter getSchemeFilter(ProjectChartQueryParam orgChartQueryParam) {
        if (orgChartQueryParam == null) {
            return OrgChartServiceHelper.getBaseCommonFilterWithDate(new Date());
        }
        Date queryDate = getQueryDate(orgChartQueryParam);
        return OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
    }

    /**
     * The literal "today" maps to the current moment; any other value is parsed as yyyy-MM-dd,
     * e.g. "2020-01-31" becomes midnight of that day.
     */
    public static Date getQueryDate(ProjectChartQueryParam projectChartQueryParam) {
        Date queryDate = new Date();
        if (!"today".equals(projectChartQueryParam.getQueryDate())) {
            try {
                queryDate = HRDateTimeUtils.parseDate(projectChartQueryParam.getQueryDate(), "yyyy-MM-dd");
            } catch (ParseException e) {
                LOG.error(MessageFormat.format("date:{0}", projectChartQueryParam.getQueryDate()));
            }
        }
        return queryDate;
    }

    /**
     * Builds the starting view used when no scheme exists: show level "3", direction "1", the
     * given date, the default orgs of homs_projectchart and the best matching chart style.
     */
    public static ProjectSearchChartData getDefaultSearchChartData(Date queryDate, AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgIds) {
        ProjectSearchChartData searchChartData = new ProjectSearchChartData();
        searchChartData.setShowLevel("3");
        searchChartData.setOrgChartDirection("1");
        searchChartData.setDateField(queryDate);
        final List<Long> defaultOrgs = OrgChartServiceHelper.getDefaultOrg("homs_projectchart");
        List<String> orgIds = new ArrayList<>();
        // If no default orgs are configured, an empty list is set rather than null.
        if (!CollectionUtils.isEmpty(defaultOrgs)) {
            orgIds = defaultOrgs.stream().map(String::valueOf).collect(Collectors.toList());
        }
        searchChartData.setOrgs(orgIds);
        searchChartData.setChartStyleId(getMatchChartStyleId(permOrgResultWithSub, permProjectOrgIds));
        return searchChartData;
    }

    /**
     * Collects the chart style ids the user may use for the default card dimension and adds "1003"
     * as a candidate. It then asks OrgChartServiceHelper for the best match, with "1003" as the
     * preferred or fallback id.
     */
    public static String getMatchChartStyleId(AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgIds) {
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, permProjectOrgIds, ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        chartStyleIds.add("1003");
        Map<String, ChartStyle> chartStyleIdChartStyleMap = OrgChartServiceHelper.getChartStyles(chartStyleIds);
        final ChartStyle matchChartStyle = OrgChartServiceHelper.findBestMatchChartStyle(chartStyleIdChartStyleMap, "1003");
        // When nothing matches, "1003" itself is returned, so the result is never null.
        if (matchChartStyle == null) {
            return "1003";
        }
        return matchChartStyle.getId();
    }

    /**
     * A null parameter object delegates to getDefaultSearchChartData with the current date.
     * Otherwise every field is copied from the scheme and the date is resolved through
     * getQueryDate.
     */
    public static ProjectSearchChartData getSchemeSearchChartData(ProjectChartQueryParam projectChartQueryParam, AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgIds) {
        if (projectChartQueryParam == null) {
            return getDefaultSearchChartData(new Date(), permOrgResultWithSub, permProjectOrgIds);
        }
        ProjectSearchChartData searchChartData = new ProjectSearchChartData();
        searchChartData.setShowLevel(projectChartQueryParam.getShowLevel());
        searchChartData.setOrgChartDirection(projectChartQueryParam.getOrgChartDirection());
        Date queryDate = getQueryDate(projectChartQueryParam);
        searchChartData.setDateField(queryDate);
        searchChartData.setCurrentOrgChartRootNodeId(projectChartQueryParam.getCurrentOrgChartRootNodeId());
        searchChartData.setChartStyleId(projectChartQueryParam.getChartStyleId());
        searchChartData.setOrgs(projectChartQueryParam.getOrgs());
        return searchChartData;
    }

    /**
     * Returns the labels of the invalid scheme parts, each followed by the "、" separator. An empty
     * string means the chart style and the root organization both passed the checks.
     */
    public static String checkScheme(ProjectSearchChartData schemeSearchChartData, String rootId, AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgIds, List<String> orgIds) {
        QFilter defaultFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(schemeSearchChartData.getDateField());
        DynamicObject rootDyn = null;
        // An empty rootId leaves rootDyn null, which marks the organization part invalid below.
        // The null check also short-circuits before Long.parseLong would be reached on the empty
        // id.
        if (!StringUtils.isEmpty(rootId)) {
            rootDyn = OrgChartServiceHelper.getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
        }
        StringBuilder sb = new StringBuilder();
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, permProjectOrgIds, ProjectChartConstants.DEFAULT_CARD_DIMENSION_ID);
        // "1003" is always accepted as a chart style, in line with getMatchChartStyleId.
        chartStyleIds.add("1003");
        // An empty style id queries id 0 instead of failing on parseLong.
        QFilter chartStyleIdFilter = new QFilter("id", "in", StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0L : Long.parseLong(schemeSearchChartData.getChartStyleId()));
        final DynamicObject[] dynamicObjects = OrgChartServiceHelper.queryBaseData("homs_chartstyle", new QFilter[]{chartStyleIdFilter});
        // The style is invalid when no homs_chartstyle row has the id, or when the id is not among
        // the styles allowed for this user.
        if (ArrayUtils.isEmpty(dynamicObjects) || !chartStyleIds.contains(schemeSearchChartData.getChartStyleId())) {
            sb.append(ResManager.loadKDString("结构图样式", "ProjectChartServiceHelper_0", "odc-homs-business"));
            sb.append("、");
        }
        // Because && binds tighter than ||, this reads: no root row, or the root's org is not in
        // orgIds, or (the user lacks all-org permission and the root id is not a permitted project
        // org).
        if (rootDyn == null || !orgIds.contains(rootDyn.getString("orgteam.org")) || !permOrgResultWithSub.isHasAllOrgPerm() && !permProjectOrgIds.contains(Long.parseLong(rootId))) {
            sb.append(ResManager.loadKDString("查询组织", "ProjectChartServiceHelper_1", "odc-homs-business"));
            sb.append("、");
        }
        return sb.toString();
    }

    /**
     * Finds the first node the user may start from. With all-org permission that is any node of
     * classify "1020"; otherwise the node's boid must be a permitted org and its org must be in
     * orgIds.
     */
    public static OrgChartTreeNode findFirstPermOrgNode(OrgChartTreeNode rootNode, List<Long> permOrgIds, List<String> orgIds, boolean hasAllOrgPerm) {
        if (rootNode == null) {
            return null;
        }
        if (hasAllOrgPerm) {
            if ("1020".equals(rootNode.getOtclassify())) {
                return rootNode;
            }
        } else if (permOrgIds.contains(Long.parseLong(rootNode.getBoid())) && orgIds.contains(rootNode.getOrg())) {
            return rootNode;
        }
        // The direct children are tested before any recursion. A match among the immediate
        // children therefore wins over a deeper match under an earlier child.
        if (!CollectionUtils.isEmpty(rootNode.getChildren())) {
            for (TreeNode node : rootNode.getChildren()) {
                OrgChartTreeNode treeNode = (OrgChartTreeNode) node;
                if (hasAllOrgPerm) {
                    if ("1020".equals(treeNode.getOtclassify())) {
                        return treeNode;
                    }
                } else if (permOrgIds.contains(Long.parseLong(treeNode.getBoid())) && orgIds.contains(treeNode.getOrg())) {
                    return treeNode;
                }
            }
            // Only when no direct child matches does the search descend into each child in order.
            // Each call repeats the same node, children, then recursion pattern.
            for (TreeNode node : rootNode.getChildren()) {
                OrgChartTreeNode treeNode = (OrgChartTreeNode) node;
                final OrgChartTreeNode permOrgNode = findFirstPermOrgNode(treeNode, permOrgIds, orgIds, hasAllOrgPerm);
                if (permOrgNode != null) {
                    return permOrgNode;
                }
            }
        }
        return null;
    }

    /**
     * Each card style is keyed by its card dimension id, and nodes are grouped by otclassify, so a
     * group receives the card whose dimension id equals its classify value.
     */
    public static void setShowFieldInfoToTreeNodes(List<OrgChartTreeNode> chartTreeNodeList, ChartStyle matchChartStyle, ProjectSearchChartData searchChartData) {
        // Collectors.toMap throws IllegalStateException if two card styles share a card dimension
        // id.
        Map<String, CardStyle> cardStyleIdCardStyleMap = matchChartStyle.getCardStyles().stream().collect(Collectors.toMap(CardStyle::getCarddimensionId, Function.identity()));
        Map<String, List<OrgChartTreeNode>> otClassifyTreeNodesMap = chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgChartTreeNode::getOtclassify));
        otClassifyTreeNodesMap.forEach((key, value) -> {
            CardStyle cardStyle = cardStyleIdCardStyleMap.get(key);
            // Groups whose classify has no card style are skipped and keep whatever show fields
            // they already had.
            if (cardStyle != null) {
                List<CardStyleField> cardStyleFields = cardStyle.getCardStyleFields();
                setTreeNodeShowFields(cardStyleFields, value, searchChartData);
            }
        });
    }

    private static void setTreeNodeShowFields(List<CardStyleField> cardStyleFields, List<OrgChartTreeNode> chartTreeNodeList, ProjectSearchChartData searchChartData) {
        // Card fields are grouped by the entity they come from, e.g. base-info fields under
        // haos_projteambaseinfo and computed ones under calculate_api, each with a set of field
        // identifiers.
        Map<String, Set<String>> formIdFieldsMap = cardStyleFields.stream().collect(Collectors.groupingBy(CardStyleField::getEntityidentifier, Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
        Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
        // Each entity source adds its fields into orgIdShowFieldInfos, keyed by the boid string. A
        // missing chart date falls back to the current moment here.
        formIdFieldsMap.forEach((formId, fieldNames) -> {
            getOrgTeamShowFields(orgIds, formId, fieldNames, orgIdShowFieldInfos, searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField());
        });
        // Only the "projectcount" field of calculate_api is handled here; it needs a separate
        // child-count query over the same team ids.
        Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
        // The empty map keeps the getOrDefault lookup below working when the count is not
        // requested.
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
        if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("projectcount")) {
            parentIdChildCountMap = OrgChartServiceHelper.queryOrgChildCount(searchChartData.getDateField(), orgIds, Collections.singletonList(ProjectChartConstants.DEFAULT_OTCCLASSIFY_ID), null);
        }
        for (OrgChartTreeNode treeNode : chartTreeNodeList) {
            // A node that no source returned data for gets null show fields, unless projectcount
            // is requested, which creates a map for it.
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
            if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("projectcount")) {
                if (showFieldInfos == null) {
                    showFieldInfos = new HashMap<>();
                }
                // Teams absent from the count query show 0.
                showFieldInfos.put("projectcount", parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
            }
            treeNode.setShowFields(showFieldInfos);
        }
    }

    /**
     * Dispatches one card entity to its loader; entities other than the three listed add nothing.
     */
    public static void getOrgTeamShowFields(Set<Long> orgIds, String formId, Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        switch (formId) {
            case "haos_projteambaseinfo":
                getMainProjectGroupData(orgIds, fieldNames, orgIdShowFieldInfos, queryDate);
                break;
            case "projectgroup_api":
                getProjectApiDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            case "person_api":
                getPersonDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            default:
                break;
        }
    }

    private static void getProjectApiDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        //get group role info
        List<Map<String,String>> projectGroupInfos = (List<Map<String,String>>) HRMServiceHelper.invokeHRMPService(HBPM, IHBPM_PROJECT_ROLE_SERVICE, "getCountByProjectId", new Object[]{new ArrayList<>(orgIds), queryDate});
        LOG.info("getProjectApiDataInfo: {}, projectTeamIds: {}, date: {}", JSONObject.toJSONString(projectGroupInfos), JSONObject.toJSONString(orgIds),
                JSONObject.toJSONString(queryDate));
        // An empty or null service result writes nothing, so the role fields stay absent rather
        // than defaulting.
        if (!CollectionUtils.isEmpty(projectGroupInfos)) {
            // Indexes the results by "projectGroupId" so each team boid can be matched as a
            // string; a repeated id keeps the last map.
            Map<String,Map<String,String>> projectIdProjectInfoMap=new HashMap<>();
            projectGroupInfos.forEach(projectGroupInfo -> {
                projectIdProjectInfoMap.put(projectGroupInfo.get("projectGroupId"),projectGroupInfo);
            });
            orgIds.forEach(orgId -> {
                Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
                Map<String, Object> fieldInfoMap = new HashMap<>();
                Map<String,String> projectInfoMaps = projectIdProjectInfoMap.get(orgId.toString());
                if (!CollectionUtils.isEmpty(projectInfoMaps)) {
                    fieldInfoMap.put("personprojectrole", projectInfoMaps.get("mainHeadRole"));
                    fieldInfoMap.put("projectrolecount",projectInfoMaps.get("roleCount"));
                } else {
                    fieldInfoMap.put("personprojectrole", "");
                    fieldInfoMap.put("projectrolecount",0);
                }
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
            });
        }
    }

    /**
     * Adds "boid" to the caller's field set so it is selected and can key the result; it is
     * excluded from the values copied to the node.
     */
    private static void getMainProjectGroupData(Set<Long> orgIds, Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        fieldNames.add("boid");
        // The card field identifiers are used directly as the select list, e.g. {"name","number"}
        // plus boid becomes a comma-joined list of three properties in set order.
        String selectProperties = String.join(",", fieldNames);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        QFilter orgIdFilter = new QFilter("boid", "in", orgIds);
        // Only rows valid at queryDate are read, through the common date filter.
        DynamicObject[] orgInfo = serviceHelper.query(selectProperties, new QFilter[]{orgIdFilter, OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate)});
        Stream.of(orgInfo).forEach(dy -> {
            Map<String, Object> fieldInfoMap = new HashMap<>();
            fieldNames.forEach(fieldName -> {
                if (!"boid".equals(fieldName)) {
                    // Values are stored as strings regardless of the field's type.
                    fieldInfoMap.put(fieldName, dy.getString(fieldName));
                }
            });
            // Merges into any map another source already built for this team, so the order of
            // sources does not drop fields.
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(dy.getString("boid"), new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(dy.getString("boid"), showFieldInfos);
        });
    }

    private static void getPersonDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        // Member records grouped by team id string; each team in orgIds gets an entry below even
        // if it has no members.
        Map<String, List<Map<String, Object>>> orgIdPersonInfoMap = getPersonMemberInfo(orgIds, queryDate);
        for (Long orgId : orgIds) {
            List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(orgId.toString());
            Map<String, Object> fieldInfoMap = new HashMap<>();
            // Set to 1 only when a team has more than one member record; the card uses it
            // alongside the empty avatar.
            int hasMorePrimaryPerson = 0;
            if (!CollectionUtils.isEmpty(personInfoMaps)) {
                // The counts and the avatar come from the first record; e.g. a team with two
                // records shows no avatar and hasMorePrimaryPerson 1.
                Map<String, Object> personInfoMap = personInfoMaps.get(0);
                fieldInfoMap.put("personcount", personInfoMap.get("subordinateNum") == null ? 0 : personInfoMap.get("subordinateNum"));
                // A missing picture path is passed as an empty string to build the full image URL.
                String headSculpture = HRImageUrlUtil.getImageFullUrl(
                        personInfoMap.get("headPicutre") == null ? "" : personInfoMap.get("headPicutre").toString());
                fieldInfoMap.put("personavtor",personInfoMaps.size() > 1 ? "" : headSculpture);
                Set<String> personNames = new HashSet<>();
                // Names are de-duplicated through a HashSet and joined with ";", so their order is
                // not fixed.
                personInfoMaps.forEach(info -> personNames.add(info.get("name").toString()));
                String originalValue = String.join(";", personNames);
                if (!StringUtils.isEmpty(originalValue)) {
                    // Non-empty names are masked by the privacy center in list mode for
                    // hrpi_person.name under the current language before being shown.
                    Object resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name", Lang.get().toString(), "LIST", null, originalValue);
                    fieldInfoMap.put("personname", resultValue);
                } else {
                    fieldInfoMap.put("personname", originalValue);
                }
                fieldInfoMap.put("totalpersoncount", personInfoMap.get("count") == null ? 0 : personInfoMap.get("count"));
                hasMorePrimaryPerson = personInfoMaps.size() > 1 ? 1 : 0;
            } else {
                fieldInfoMap.put("personcount",0);
                fieldInfoMap.put("personname","");
                fieldInfoMap.put("personavtor","");
                fieldInfoMap.put("totalpersoncount",0);
            }
            fieldInfoMap.put("hasMorePrimaryPerson", hasMorePrimaryPerson);
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
        }
    }

    private static Map<String, List<Map<String, Object>>> getPersonMemberInfo(Set<Long> projectTeamIds, Date queryDate) {
        // For today's date null is sent so the member service returns current members; for other
        // dates the date itself is sent.
        List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRService(PTMM, IPTMM_QUERY_MEMBER_SERVICE, "getMemberHis", new Object[]{new ArrayList<>(projectTeamIds), OrgChartServiceHelper.isToday(queryDate) ? null : queryDate});
        LOG.info("getPersonMemberInfo: {}, projectTeamIds: {}, date {}", JSONObject.toJSONString(personResult), new ArrayList(projectTeamIds),
                JSONObject.toJSONString(queryDate));
        Map<String, List<Map<String, Object>>> orgIdPersonInfoMap = new HashMap<>();
        // Groups the member records by their "projectTeamId" value as a string, keeping the order
        // in which the service returned them.
        personResult.forEach(personMap -> {
            List<Map<String, Object>> orgPersonInfos = orgIdPersonInfoMap.getOrDefault(personMap.get("projectTeamId").toString(), new ArrayList<>());
            orgPersonInfos.add(personMap);
            orgIdPersonInfoMap.put(personMap.get("projectTeamId").toString(), orgPersonInfos);
        });
        return orgIdPersonInfoMap;
    }

    /**
     * Returns the masked form of the given name string when isDesensitize is 1. Otherwise it
     * re-queries the node's members and returns their plain names joined with ";", or "" when
     * there are none.
     */
    public static Object getPersonDesensitizeValue(String currentNodeId, String personname, int isDesensitize, Date queryDate) {
        Object resultValue = "";
        if (isDesensitize == 1) {
            resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name", Lang.get().toString(), "LIST", null, personname);
        } else {
            Map<String, List<Map<String, Object>>> orgIdPersonInfoMap = getPersonMemberInfo(Collections.singleton(Long.parseLong(currentNodeId)), queryDate);
            List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(currentNodeId);
            if (!CollectionUtils.isEmpty(personInfoMaps)) {
                Set<String> personNames = new HashSet<>();
                personInfoMaps.forEach(info -> personNames.add(info.get("name").toString()));
                resultValue = String.join(";", personNames);
            }
        }
        return resultValue;
    }

    /**
     * Builds the display parameters for a loaded scheme; the parameter object must be non-null,
     * since getQueryDate reads it directly.
     */
    public static Map<String, Object> getQueryShowParamsByScheme(ProjectChartQueryParam orgChartQueryParam, FilterScheme defaultScheme) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("queryDate", getQueryDate(orgChartQueryParam));
        final ChartStyle chartStyle = OrgChartServiceHelper.getChartStyleById(orgChartQueryParam.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", OrgChartServiceHelper.getChartStyleById(orgChartQueryParam.getChartStyleId()));
        // isShowEye is decided from the scheme's chart style and the desensitized fields of the
        // project card dimension.
        result.put("isShowEye", OrgChartServiceHelper.getIsShowEye(chartStyle, OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.PROJECT_CARDDISSION)));
        result.put("showLevel", orgChartQueryParam.getShowLevel());
        result.put("orgchartdirection", orgChartQueryParam.getOrgChartDirection());
        result.put("orgs", OrgChartServiceHelper.getOrgInfo(orgChartQueryParam.getOrgs()));
        result.put("showScheme", defaultScheme);
        return result;
    }

    /**
     * Converts one structure row into a child node: ids, org, parent and level come from the row,
     * and the node starts collapsed.
     */
    public static OrgChartTreeNode wrapTreeNode(DynamicObject dynamicObject, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap) {
        OrgChartTreeNode rootNode = new OrgChartTreeNode();
        rootNode.setId(dynamicObject.getString("orgteam.id"));
        rootNode.setBoid(dynamicObject.getString("orgteam.boid"));
        rootNode.setOrg(dynamicObject.getString("orgteam.org"));
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setParentid(dynamicObject.get("parentorgteam").toString());
        rootNode.setLevel(dynamicObject.getInt("level"));
        rootNode.setLeaf(dynamicObject.getBoolean("isleaf"));
        // Non-leaf nodes get an empty child list so children can be added later without a null
        // check.
        if (!rootNode.isLeaf()) {
            rootNode.setChildren(new ArrayList<>());
        }
        rootNode.setIsOpened(false);
        // Project info found through getOrgTeamOrgType replaces the row's name and number and
        // supplies the sort index.
        final ChartOrgInfo orgTypeInfo = orgTeamIdOrgTypeMap.get(Long.parseLong(rootNode.getId()));
        if (orgTypeInfo != null) {
            rootNode.setText(orgTypeInfo.getName());
            rootNode.setNumber(orgTypeInfo.getNumber());
            rootNode.setIndex(orgTypeInfo.getIndex() != null ? orgTypeInfo.getIndex() : 0L);
        } else {
            String oldNumber = dynamicObject.getString("number");
            // Without project info, the row's number drops its first four characters when longer
            // than four, e.g. "ABCD1234" becomes "1234".
            rootNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
            rootNode.setIndex(0L);
        }
        rootNode.setOtclassify(dynamicObject.getString("orgteam.otclassify"));
        // The classify id is also stored as the node data and picks the icon below.
        rootNode.setData(dynamicObject.getString("orgteam.otclassify"));
        setIconForNode(rootNode);
        return rootNode;
    }

    /**
     * Maps orgteam id to project display info, so that wrapTreeNode and getRootTreeNode can show
     * current names and numbers.
     */
    public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(DynamicObjectCollection treeViewCollection, Date queryDate) {
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
        Map<Long, Long> orgTeamIdOrgIdMap = new HashMap<>();
        // Records every row's orgteam id to boid pair; getProjectInfo walks this full map.
        for (DynamicObject dynamicObject : treeViewCollection) {
            orgTeamIdOrgIdMap.put(dynamicObject.getLong("orgteam.id"), dynamicObject.getLong("orgteam.boid"));
        }
        final Map<String, Set<Long>> otClassifyIdBoIds = treeViewCollection.stream().collect(Collectors.groupingBy(dy -> dy.getString("orgteam.otclassify"), Collectors.mapping(dy -> dy.getLong("orgteam.boid"), Collectors.toSet())));
        otClassifyIdBoIds.forEach((otClassifyId, orgBoIds) -> {
            // Only the boids of classify "1020" rows are looked up in the project base-info table.
            if ("1020".equals(otClassifyId)) {
                final Map<Long, ChartOrgInfo> projectInfo = getProjectInfo(queryDate, orgTeamIdOrgIdMap, orgBoIds);
                orgTeamIdOrgTypeMap.putAll(projectInfo);
            }
        });
        return orgTeamIdOrgTypeMap;
    }

    /**
     * Builds the root node, which starts expanded, unlike nodes from wrapTreeNode; a parent id of
     * "0" is stored as null to mark the top.
     */
    public static OrgChartTreeNode getRootTreeNode(DynamicObject rootNodeDynamicObj, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, boolean isParent) {
        OrgChartTreeNode treeNode = new OrgChartTreeNode(null, rootNodeDynamicObj.getString("orgteam.id"), rootNodeDynamicObj.getString("name"), isParent);
        final ChartOrgInfo orgTypeInfo = orgTeamIdOrgTypeMap.get(Long.parseLong(treeNode.getId()));
        if (orgTypeInfo != null) {
            treeNode.setText(orgTypeInfo.getName());
            treeNode.setNumber(orgTypeInfo.getNumber());
            treeNode.setIndex(orgTypeInfo.getIndex() != null ? orgTypeInfo.getIndex() : 0L);
        } else {
            // Same four-character number trimming as in wrapTreeNode when no project info exists.
            String oldNumber = rootNodeDynamicObj.getString("number");
            treeNode.setNumber(oldNumber.length() > 4 ? oldNumber.substring(4) : oldNumber);
            treeNode.setIndex(0L);
        }
        treeNode.setOtclassify(rootNodeDynamicObj.getString("orgteam.otclassify"));
        treeNode.setData(rootNodeDynamicObj.getString("orgteam.otclassify"));
        setIconForNode(treeNode);
        treeNode.setIsOpened(true);
        treeNode.setBoid(rootNodeDynamicObj.getString("orgteam.boid"));
        treeNode.setParentid("0".equals(rootNodeDynamicObj.getString("parentorgteam")) ? null : rootNodeDynamicObj.getString("parentorgteam"));
        treeNode.setOrg(rootNodeDynamicObj.getString("orgteam.org"));
        return treeNode;
    }

    /**
     * Classifies "1010" and "1020" get font icon classes; any other classify leaves the icon
     * unset.
     */
    private static void setIconForNode(OrgChartTreeNode node) {
        switch (node.getOtclassify()) {
            case "1010":
                node.setIcon("kdfont kdfont-shitizuzhi");
                break;
            case "1020":
                node.setIcon("kdfont kdfont-xiangmutuandui4");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the current user's saved homs_projectchart schemes, plus permission flags when
     * isQueryPerm is true.
     */
    public static Map<String, Object> getInitQueryParams(boolean isQueryPerm) {
        Map<String, Object> result = new HashMap<>();
        if (isQueryPerm) {
            projectChartPermQuery(result);
        }
        List<FilterScheme> schemes = OrgChartServiceHelper.getScheme("homs_projectchart", RequestContext.get().getUserId(), true);
        result.put("schemes", schemes);
        return result;
    }

    public static void projectChartPermQuery(Map<String, Object> result) {
        final String appId = BizAppServiceHelp.getAppIdByFormNum("homs_projectchart");
        // Both checks run against the homs_projectchart form in its own app for the current user;
        // the results go into the map as 1 or 0.
        boolean hasChartExportPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_projectchart", "4730fc9f000004ae");
        boolean hasAdminOrgDetailsPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_projectchart", "2O23MLUIT2BS");
        result.put("hasChartExportPerm", hasChartExportPerm ? 1 : 0);
        result.put("hasProjectDetailsPerm", hasAdminOrgDetailsPerm ? 1 : 0);
    }

    /**
     * Builds ChartOrgInfo for each orgteam id whose boid has a base-info row at queryDate; teams
     * without one are left out, so callers fall back to the row's own data.
     */
    public static Map<Long, ChartOrgInfo> getProjectInfo(Date queryDate, Map<Long, Long> orgTeamIdOrgIdMap, Set<Long> orgBoIds) {
        QFilter queryDateFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        final Map<Long, DynamicObject> orgIdOrgTypeMap = getProjectBaseInfo(orgBoIds, queryDateFilter);
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
        orgTeamIdOrgIdMap.forEach((orgTeamId, orgId) -> {
            final DynamicObject orgType = orgIdOrgTypeMap.get(orgId);
            ChartOrgInfo chartOrgInfo = new ChartOrgInfo();
            if (orgType != null) {
                chartOrgInfo.setId(orgId + "");
                chartOrgInfo.setName(orgType.getString("name"));
                chartOrgInfo.setNumber(orgType.getString("number"));
                chartOrgInfo.setIndex(orgType.getLong("index"));
                orgTeamIdOrgTypeMap.put(orgTeamId, chartOrgInfo);
            }
        });
        return orgTeamIdOrgTypeMap;
    }

    public static Map<Long, DynamicObject> getProjectBaseInfo(Set<Long> orgBoIds, QFilter queryDateFilter) {
        // An empty boid set returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>(16);
        }
        QFilter orgIdFilter = new QFilter("boid", "in", orgBoIds);
        String selectFields = "id,boid,name,number,index";
        DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance("haos_projteambaseinfo").queryColl(selectFields, new QFilter[]{orgIdFilter, queryDateFilter}, null);
        Map<Long, DynamicObject> orgIdOrgTypeMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Keyed by boid; if several rows share a boid, the last one read is kept.
                orgIdOrgTypeMap.put(dynamicObject.getLong("boid"), dynamicObject);
            }
        }
        return orgIdOrgTypeMap;
    }


    /**
     * Wraps an error type and message into the map the chart client reads.
     */
    public static Map<String, String> getShowErrorInfo(String type, String text) {
        Map<String, String> showErrorMap = new HashMap<>();
        showErrorMap.put("type", type);
        showErrorMap.put("text", text);
        return showErrorMap;
    }

    /**
     * With all-org permission every style of the dimension is returned. Otherwise it returns the
     * union of styles bound to the permitted teams' long structure numbers (with subordinates) and
     * styles bound directly to those team ids.
     */
    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> permProjectOrgIds, Long crtsStyDimensionId) {
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return CommonOrgChartServiceHelper.getChartStyleIdsByCardDimensionId(crtsStyDimensionId);
        }
        Set<String> orgWithSubLongStructNumbers = CommonOrgChartServiceHelper.getOrgTeamStructLongNumber(permProjectOrgIds);
        Set<String> chartStyleIds = OrgChartServiceHelper.getChartStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers, Collections.singletonList(crtsStyDimensionId));
        Set<String> chartStyleIdsByTeamOrgIds = OrgChartServiceHelper.getChartStyleIdsByTeamOrgIds(permProjectOrgIds, Collections.singletonList(crtsStyDimensionId));
        chartStyleIds.addAll(chartStyleIdsByTeamOrgIds);
        return chartStyleIds;
    }

}
