package kd.hr.homs.business.service.orgchart;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListFilterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

public class OrgChartServiceHelper {

    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);

    /**
     * Checks the saved scheme and returns the names of its invalid parts, each followed by "、";
     * an empty string means the scheme is valid.
     */
    public static String checkScheme(SearchChartData schemeSearchChartData, String rootId, AuthorizedOrgResultWithSub permOrgResultWithSub, HasPermOrgResult permOrg, String structProjectId) {
        // The default date filter is narrowed to the structure project. structProjectId must be
        // numeric, because Long.parseLong throws on anything else, including an empty string.
        QFilter defaultFilter = getDefaultFilter(schemeSearchChartData.getDateField());
        DynamicObject rootDyn = null;
        LOG.info("rootId:{}", rootId);
        defaultFilter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        // With an empty rootId, rootDyn stays null and the query-organization part is always
        // reported as invalid below.
        if (!StringUtils.isEmpty(rootId)) {
            rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
        }
        StringBuilder sb = new StringBuilder();
        // A chart style passes only if it is among the styles this user may use and it also exists
        // in homs_chartstyle. "1001" is always added to the allowed set, but it still has to
        // exist.
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        chartStyleIds.add("1001");
        // An empty style id is replaced by 0 so that Long.parseLong is never given an empty
        // string.
        QFilter chartStyleIdFilter = new QFilter("id", "in", StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0L : Long.parseLong(schemeSearchChartData.getChartStyleId()));
        DynamicObject[] dynamicObjects = queryBaseData("homs_chartstyle", new QFilter[]{chartStyleIdFilter});
        if (ArrayUtils.isEmpty(dynamicObjects) || !chartStyleIds.contains(schemeSearchChartData.getChartStyleId())) {
            sb.append(ResManager.loadKDString("\u7ed3\u6784\u56fe\u6837\u5f0f", "OrgChartServiceHelper_8", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        // The check is short-circuited, so checkRootDynPerm only runs when a root record was
        // found.
        if (rootDyn == null || !checkRootDynPerm(permOrg, rootDyn, permOrgResultWithSub, schemeSearchChartData.getDateField(), structProjectId)) {
            sb.append(ResManager.loadKDString("\u67e5\u8be2\u7ec4\u7ec7", "OrgChartServiceHelper_9", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        String personalStyleId = schemeSearchChartData.getPersonalStyleId();
        // The personal style is optional. An empty id or "0" means none was chosen, and the check
        // is skipped.
        if (HRStringUtils.isNotEmpty(personalStyleId) && Long.parseLong(personalStyleId) != 0L) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_personalstyle");
            boolean exists = helper.isExists(personalStyleId);
            if (!exists) {
                sb.append(ResManager.loadKDString("\u4e2a\u6027\u5316\u6837\u5f0f", "OrgChartServiceHelper_6", "odc-homs-business", new Object[0]));
                sb.append("\u3001");
            }
        }
        if (!adminOrgTypeIsExist(schemeSearchChartData.getAdminOrgTypes())) {
            sb.append(ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7\u7c7b\u578b", "OrgChartServiceHelper_7", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        if (!orgIsExist(schemeSearchChartData.getOrgs(), permOrg)) {
            sb.append(ResManager.loadKDString("\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7", "OrgChartServiceHelper_10", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        if (!teamCoopRelTypeIsExist(schemeSearchChartData.getCoopRelTypes())) {
            sb.append(ResManager.loadKDString("\u6c47\u62a5\u53ca\u534f\u4f5c\u5173\u7cfb", "OrgChartServiceHelper_11", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        return sb.toString();
    }

    /**
     * An empty list passes, because containsAll of nothing is true. The size test counts
     * duplicates in coopRelTypes against distinct ids, so ["a","a"] against {"a"} fails, since 2 >
     * 1.
     */
    private static boolean teamCoopRelTypeIsExist(List<String> coopRelTypes) {
        QFilter teamCoopRelTypeFilters = OrgChartServiceHelper.getTeamCoopRelTypeFilters(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
        DynamicObject[] query = helper.query(teamCoopRelTypeFilters.toArray());
        Set<String> ids = Arrays.stream(query).map(dy -> dy.getString("id")).collect(Collectors.toSet());
        return ids.size() >= coopRelTypes.size() && ids.containsAll(coopRelTypes);

    }

    /**
     * The checks run in order. Full organization permission on either result grants access at
     * once. Otherwise the root's orgteam.org must be a permitted org. Then the root must either be
     * an org authorized without subordinates, or lie under a permitted subtree by prefix. For
     * example, the prefix "1!5" covers "1!5!9".
     */
    private static boolean checkRootDynPerm(HasPermOrgResult permOrg, DynamicObject rootDyn, AuthorizedOrgResultWithSub permOrgResultWithSub, Date queryDate, String structProjectId) {
        if (permOrgResultWithSub.isHasAllOrgPerm() || permOrg.hasAllOrgPerm()) {
            return true;
        }
        List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
        long orgTeamOrgId = rootDyn.getLong("orgteam.org");
        if (!hasPermOrgs.contains(orgTeamOrgId)) {
            LOG.warn("hasPermOrgs:{},org:{}", hasPermOrgs, orgTeamOrgId);
            return false;
        }

        String structlongnumber = rootDyn.getString("structlongnumber");
        LOG.info("structlongnumber:{}", structlongnumber);
        List<String> structLongNumberList = new ArrayList<>(16);
        List<Long> orgIdWithOutSub = new ArrayList<>(16);
        OrgChartServiceHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, structProjectId);

        if (orgIdWithOutSub.stream().anyMatch(id -> id == rootDyn.getLong("orgteam.boid"))) {
            return true;
        }
        for (String sln : structLongNumberList) {
            if (structlongnumber.startsWith(sln)) {
                return true;
            }
        }
        LOG.warn("checkRootDynPerm return false");
        return false;
    }

    /**
     * An empty or null list is always invalid. Ids are collected into a set, so duplicates count
     * once. Each id must be numeric, or Long.valueOf throws.
     */
    public static boolean orgIsExist(List<String> orgIdList, HasPermOrgResult permOrg) {
        if (!CollectionUtils.isEmpty(orgIdList)) {
            if (permOrg.hasAllOrgPerm()) {
                return true;
            }
            Set<Long> orgIds = Sets.newHashSetWithExpectedSize(orgIdList.size());
            orgIdList.forEach(org -> orgIds.add(Long.valueOf(org)));
            return orgIds.size() <= permOrg.getHasPermOrgs().size() && permOrg.getHasPermOrgs().containsAll(orgIds);
        }
        return false;
    }

    /**
     * An empty selection is invalid. Every id must be numeric, because it is parsed only to
     * validate it and count it. The membership test then compares the raw strings with the queried
     * ids.
     */
    private static boolean adminOrgTypeIsExist(List<String> adminOrgTypes) {
        if (CollectionUtils.isEmpty(adminOrgTypes)) {
            return false;
        }
        List<Long> adminOrgTypeIds = adminOrgTypes.stream().map(Long::parseLong).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter adminOrgTypeFilter = OrgChartServiceHelper.getAdminOrgTypeFilter();
        DynamicObject[] dynamicObjects = helper.query(adminOrgTypeFilter.toArray());
        List<String> permAdminOrgTypes = Arrays.stream(dynamicObjects).map(dy -> dy.getString("id")).distinct().collect(Collectors.toList());
        return adminOrgTypeIds.size() <= permAdminOrgTypes.size() && permAdminOrgTypes.containsAll(adminOrgTypes);
    }

    /**
     * Keeps only the last segment of each long number. For example, "1!5!9" gives "9". A value
     * without '!' is kept whole, and a trailing '!' gives an empty segment, which is dropped.
     */
    public static Set<String> getChildStructNumbers(Set<String> childStructLongNumbers) {
        Set<String> childStructNumbers = new HashSet<>();
        if (CollectionUtils.isEmpty(childStructLongNumbers)) {
            return childStructNumbers;
        }
        childStructLongNumbers.forEach(childStructLongNumber -> {
            String childStructNumber = childStructLongNumber.substring(childStructLongNumber.lastIndexOf('!') + 1);
            if (!StringUtils.isEmpty(childStructNumber)) {
                childStructNumbers.add(childStructNumber);
            }
        });
        return childStructNumbers;
    }

    public static FilterContainer getFilterContainer(IFormView view, String formId) {
        FilterContainer filterContainer = new FilterContainer();
        filterContainer.setFilterModelClassName(ListFilterModel.class.getName());
        filterContainer.setBillFormId(formId);
        filterContainer.setView(view);
        return filterContainer;
    }

    /**
     * The permission flags are added only when isQueryPerm is true. Every other key is always
     * present.
     */
    public static Map<String, Object> getInitQueryParams(boolean isQueryPerm, String structProjectId, boolean showAllArea) {
        Map<String, Object> result = new HashMap<>(16);
        if (isQueryPerm) {
            orgChartPermQuery(result);
        }
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart", RequestContext.get().getUserId(), true, structProjectId);
        result.put("schemes", schemes);
        result.put("structProjectTypes", OrgChartServiceHelper.getStructProjectTypes(showAllArea));
        result.put("otclassifys", OrgChartServiceHelper.getOtClassifys(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID)));
        result.put("adminOrgTypes", OrgChartServiceHelper.getAdminOrgTypes(null));
        result.put("desensitizeFields", OrgChartServiceHelper.getDesensitizeFields(OrgChartConstants.ORG_CARDDISSION));
        return result;
    }

    /**
     * Maps a chart field name to an hrpi_person field. Only the person name is mapped, and only
     * for the three listed card contents, so any other cardContentId yields an empty list. The
     * check uses the current language and the LIST scene.
     */
    public static List<String> getDesensitizeFields(long cardContentId) {
        List<String> myFieldNames = new ArrayList<>();
        Map<String, String> myFieldNameFieldNameMap = new HashMap<>();
        if (OrgChartConstants.ORG_CARDDISSION.longValue() == cardContentId || OrgChartConstants.PROJECT_CARDDISSION.longValue() == cardContentId || OrgChartConstants.POSITION_CARDDISSION.longValue() == cardContentId) {
            myFieldNameFieldNameMap.put("personname", "name");
        }
        myFieldNameFieldNameMap.forEach((myFieldName, fieldName) -> {
            boolean flag = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_person", fieldName, Lang.get().toString(), "LIST", null);
            if (flag) {
                myFieldNames.add(myFieldName);
            }
        });
        return myFieldNames;
    }

    /**
     * Returns "1" only if some card shows at least one desensitized field and the user may click
     * to view the person name. In every other case, including null or empty inputs, it returns
     * "0".
     */
    public static String getIsShowEye(ChartStyle chartStyle, List<String> desensitizeFields) {
        String isShowEye = "0";
        if (!CollectionUtils.isEmpty(desensitizeFields) && chartStyle != null && !CollectionUtils.isEmpty(chartStyle.getCardStyles())) {
            for (CardStyle cardStyle : chartStyle.getCardStyles()) {
                if (!CollectionUtils.isEmpty(cardStyle.getCardStyleFieldNames())) {
                    List<String> commonFieldNames = cardStyle.getCardStyleFieldNames().stream().filter(desensitizeFields::contains).collect(Collectors.toList());
                    boolean hasPersonNameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_person", "name");
                    if (!CollectionUtils.isEmpty(commonFieldNames) && hasPersonNameClickView) {
                        isShowEye = "1";
                        return isShowEye;
                    }
                }
            }
            return isShowEye;
        }
        return isShowEye;
    }

    /**
     * Each flag is stored as 1 or 0 rather than as a boolean.
     */
    public static void orgChartPermQuery(Map<String, Object> result) {
        String appId = BizAppServiceHelp.getAppIdByFormNum("homs_orgchart");
        boolean hasCardEditPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart", "0AQ3YJ2LET+U");
        boolean hasChartExportPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart", "4730fc9f000004ae");
        boolean hasAdminOrgDetailsPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "11", appId, "homs_orgchart", "2IGF5UN0V4EG");
        result.put("hasCardEditPerm", hasCardEditPerm ? 1 : 0);
        result.put("hasChartExportPerm", hasChartExportPerm ? 1 : 0);
        result.put("hasAdminOrgDetailsPerm", hasAdminOrgDetailsPerm ? 1 : 0);
    }

    public static DynamicObjectCollection getAllCoopRelInfos(List<String> coopRelTypes, Date queryDate) {
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter baseCommonFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        baseCommonFilter.and(new QFilter("coopreltype", "in", Long.parseLong(coopRelTypes.get(0))));
        return coopRelHelper.queryOriginalCollection("id,org.id,org.org,coopreltype.id,cooporgteam.id,cooporgteam.org", new QFilter[]{baseCommonFilter});
    }

    public static DynamicObjectCollection getOrgTeamCoopRelInfos(List<String> coopRelTypes, Date queryDate, Long orgTeamId) {
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter baseCommonFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        QFilter orgTeamIdFilter = new QFilter("org.id", "=", orgTeamId);
        baseCommonFilter.and(orgTeamIdFilter);
        baseCommonFilter.and(new QFilter("coopreltype", "in", Long.parseLong(coopRelTypes.get(0))));
        return coopRelHelper.queryOriginalCollection("id,org.id,org.org,coopreltype.id,cooporgteam.id,cooporgteam.org", new QFilter[]{baseCommonFilter});
    }

    /**
     * Depth-first walk from startNodeId. The start node is added, then all of its direct partners,
     * then each partner is visited in turn. A partner is therefore added both when listed and when
     * visited. With A→{B} and no partners for B, the list becomes [A, B, B]. Only nodes that have
     * partners get an entry in orgIdCoopOrgIdsMap.
     */
    public static void findCoopOrgIds(Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap, Map<Long, Set<Long>> orgIdCoopOrgIdsMap, final List<Long> coopRelNodeIds, long startNodeId) {
        Set<Long> coopOrgIds = orgIdCoopOrgIdsAllMap.get(startNodeId);
        coopRelNodeIds.add(startNodeId);
        if (!CollectionUtils.isEmpty(coopOrgIds)) {
            coopRelNodeIds.addAll(orgIdCoopOrgIdsAllMap.get(startNodeId));
            orgIdCoopOrgIdsMap.put(startNodeId, coopOrgIds);
            for (Long coopRelNodeId : coopOrgIds) {
                findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds, coopRelNodeId);
            }
        }
    }


    /**
     * The root's id must be numeric. Partner ids with no record in orgIdOrgMap are skipped. Each
     * built node is appended to the flat list and then expanded recursively. The root's children
     * are replaced only when it has partners.
     */
    public static void buildCoopRelOrgTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, Map<Long, DynamicObject> orgIdOrgMap, OrgChartTreeNode rootNode, List<OrgChartTreeNode> orgChartTreeNodes) {
        Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.get(Long.parseLong(rootNode.getId()));
        if (!CollectionUtils.isEmpty(coopOrgIds)) {
            List<TreeNode> children = new ArrayList<>();
            for (Long coopOrgId : coopOrgIds) {
                DynamicObject dynamicObject = orgIdOrgMap.get(coopOrgId);
                if (dynamicObject != null) {
                    OrgChartTreeNode treeNode = wrapTreeNode(dynamicObject, orgTeamIdOrgTypeMap);
                    treeNode.setParentid(rootNode.getId() + "");
                    orgChartTreeNodes.add(treeNode);
                    children.add(treeNode);
                    buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, treeNode, orgChartTreeNodes);
                }
            }
            rootNode.setChildren(children);
        }
    }

    /**
     * Breadth-first count of levels, where each pass of the outer loop drains one whole level. A
     * root without children gives 1, and root→child→grandchild gives 3. Null children are ignored.
     */
    public static int calculateLevel(OrgChartTreeNode rootNode) {
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(rootNode);
        int level = 0;
        while (!queue.isEmpty()) {
            int count = queue.size();
            while (count-- > 0) {
                TreeNode poll = queue.poll();
                assert poll != null;
                if (!CollectionUtils.isEmpty(poll.getChildren())) {
                    for (final TreeNode child : poll.getChildren()) {
                        if (child != null) {
                            queue.offer(child);
                        }
                    }
                }
            }
            level++;
        }
        return level;
    }

    /**
     * Returns an empty list when no structure rows match the view.
     */
    public static List<Long> getOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
        QFilter viewFilter = new QFilter("view.number", "=", "21");
        DynamicObject[] dys = helper.query("id,org", new QFilter[]{viewFilter});
        if (dys != null && dys.length > 0) {
            orgIds = Arrays.stream(dys).map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
        }
        return orgIds;
    }

    /**
     * The ancestor list is ordered from the immediate parent upward. The first one whose org is
     * present in the tree is therefore the nearest shown ancestor. Returns null if none is present
     * or if the target has no '!'.
     */
    public static String findTopParentStructLongNumber(String targetStructLongNumber, ITreeModel treeModel, QFilter qFilter) {
        List<String> allParentStructLongNumbers = getAllParentStructLongNumbers(targetStructLongNumber);
        String selectStructFields = "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        QFilter orgTeamIdFilter = new QFilter("structlongnumber", "in", allParentStructLongNumbers);
        DynamicObjectCollection belongAdminOrgStructCollection = structInstance.queryColl(selectStructFields, new QFilter[]{orgTeamIdFilter, qFilter}, null);
        Map<String, DynamicObject> structLongNumberOrgMap = new HashMap<>();
        belongAdminOrgStructCollection.forEach(dy -> {
            // If several rows share a long number, the last one read wins.
            DynamicObject object = structLongNumberOrgMap.put(dy.getString("structlongnumber"), dy);
        });
        for (String structLongNumber : allParentStructLongNumbers) {
            DynamicObject dy = structLongNumberOrgMap.get(structLongNumber);
            if (dy != null) {
                String orgId = dy.getString("orgteam.boid");
                TreeNode treeNode = treeModel.getRoot().getTreeNode(orgId);
                if (treeNode != null) {
                    return structLongNumber;
                }
            }
        }
        return null;
    }

    /**
     * "1!5!9" gives ["1!5", "1"], nearest first. The loop stops at a leading '!', and a value
     * without '!' gives an empty list.
     */
    public static List<String> getAllParentStructLongNumbers(String structLongNumber) {
        List<String> allParentStructLongNumbers = Lists.newArrayListWithCapacity(15);
        while (structLongNumber.indexOf("!") > 0) {
            int lastIndex = structLongNumber.lastIndexOf("!");
            structLongNumber = structLongNumber.substring(0, lastIndex);
            allParentStructLongNumbers.add(structLongNumber);
        }
        return allParentStructLongNumbers;
    }

    /**
     * Without a structure project, the counts are not limited to one project.
     */
    public static String getOrgChildCountSql(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds) {
        return getOrgChildCountSql(queryDate, parentIds, otClassifyIds, null);
    }

    /**
     * Placeholders must be bound in this order: queryDate four times (start and end checks on t1,
     * then on t2), then one per parent id in the set's iteration order. With two parents, that
     * makes six parameters. Classification ids are written inline as numbers.
     */
    public static String getOrgChildCountSql(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds, String structProjectId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT  t1.fparentid,count(*)as orgcount from t_haos_orgteamstruct t1  \n");
        sb.append("LEFT JOIN t_haos_orgteam t2 on t1.forgteamid=t2.fboid ");
        sb.append("where ").append(" t1.fiscurrentversion='0' and t1.finitstatus='2' and t1.fenable='1' and " +
                "t1.fdatastatus in ('1','2') ");
        sb.append(" and t1.fbsed <= ? ").append(" and   t1.fbsled >= ? ");
        sb.append(" and t2.fiscurrentversion='0' and t2.finitstatus='2' and t2.fenable='1' and " +
                "t2.fdatastatus in ('1','2') ");
        sb.append(" and t2.fbsed <= ? ").append(" and   t2.fbsled >= ? ");
        if (HRStringUtils.isNotEmpty(structProjectId)) {
            // parsed as a number so that no text can reach the SQL
            sb.append(" and t1.fstructprojectid = ").append(Long.parseLong(structProjectId.trim()));
        }
        if (!CollectionUtils.isEmpty(otClassifyIds)) {
            sb.append(" and t2.fotclassify in (");
            for (int i = 0; i < otClassifyIds.size(); i++) {
                sb.append(otClassifyIds.get(i));
                if (i < otClassifyIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }
        if (!CollectionUtils.isEmpty(parentIds)) {
            sb.append(" and t1.fparentid in (");
            for (int i = 0; i < parentIds.size(); i++) {
                sb.append('?');
                if (i < parentIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }
        sb.append(" GROUP BY t1.fparentid");
        return sb.toString();
    }
}
