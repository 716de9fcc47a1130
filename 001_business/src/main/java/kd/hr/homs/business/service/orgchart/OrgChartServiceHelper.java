/*
 * Supplies the static building blocks behind the org chart screens. It turns saved filter schemes
 * or permission defaults into SearchChartData and QFilters, builds and prunes OrgChartTreeNode
 * trees from structure rows, and fills each node's showFields from several data sources keyed by
 * boid. Display data passes through one shared Map<String, Map<String, Object>> keyed by org id
 * text, and every source merges into the entry for its org, so sources can run in any order
 * without erasing each other's fields. Permission results are split into orgs granted with their
 * subtree, matched by struct long number prefix, and orgs granted alone, matched by id. That split
 * drives the level-count SQL, chart style visibility and scheme checks, while chart styles are
 * loaded together with their card styles in one batch.
 */
package kd.hr.homs.business.service.orgchart;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.SchemeQuery;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListFilterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.rpc.HRPIRPCServiceHelper;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.proxy.ProxyUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartFilterConfig;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.PersonalStyleData;
import kd.hr.homs.common.model.SearchChartData;

/**
 * Static helpers that build org chart search defaults, query filters and tree nodes, and merge
 * extra display fields into per-org maps keyed by the org id as a string.
 * Static helpers for the org chart: shared QFilter building, chart and card style ids visible
 * under an org permission result, and per-level org counts below a root org.
 * 组织树工具类
 */
public class OrgChartServiceHelper {
    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);
    /**
     * These service names and app codes hold the same text as the literals passed to
     * HRMServiceHelper.invokeHRMPService further down.
     */
    private static final String IHBPM_POSITION_SERVICE = "IPositionService";
    private static final String IHBPM_PERSON_COUNT_SERVICE = "IHRPIDepempService";
    private static final String HBPM = "hbpm";
    private static final String HRPI = "hrpi";
    /**
     * Same id that getChartStyleByIds always adds to the requested ids; VIRTUALORG_STYLE is the
     * key under which getQueryShowParamsByScheme stores that style.
     */
    public static final String VIRTUALORG_CHARTSTYLE = "1004";
    public static final String VIRTUALORG_STYLE = "virtualorg_style";
    /**
     * Filled by the static block below; each value is a JSON object holding backgroundcolor,
     * bordercolor and topbordercolor, keyed by card dimension id text.
     */
    public static final Map<String, JSONObject> CARDDIMENSION_ID_DEFAULT_COLOR = new HashMap<>();

    // 各卡片维度的默认颜色
    static {
        JSONObject orgDefaultColor = new JSONObject();
        orgDefaultColor.put("backgroundcolor", "#FFFFFF");
        orgDefaultColor.put("bordercolor", "#CCCCCC");
        orgDefaultColor.put("topbordercolor", "#276FF5");
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1010", orgDefaultColor);
        JSONObject projectDefaultColor = new JSONObject();
        projectDefaultColor.put("backgroundcolor", "#FFFFFF");
        projectDefaultColor.put("bordercolor", "#CCCCCC");
        projectDefaultColor.put("topbordercolor", "#1BA854");
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1020", projectDefaultColor);
        JSONObject positionDefaultColor = new JSONObject();
        positionDefaultColor.put("backgroundcolor", "#F4F8FE");
        positionDefaultColor.put("bordercolor", "#276FF5");
        // An empty topbordercolor is stored for this dimension, so a lookup finds the key with an
        // empty value rather than no key.
        positionDefaultColor.put("topbordercolor", "");
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1110", positionDefaultColor);
    }

    /**
     * With isDesensitize equal to 1, the given personName is passed through the privacy center
     * masking for hrpi_person.name in list context. Any other value ignores personName and fetches
     * the person records the HRPI service returns for currentNodeId on queryDate, returning their
     * distinct names joined by ';', or an empty string when there are none or reading them fails.
     * currentNodeId must parse as a long, because it is parsed before the try block.
     */
    public static Object getPersonDesensitizeValue(String currentNodeId, String personName, int isDesensitize,
        Date queryDate) {
        Object resultValue = "";
        if (isDesensitize == 1) {
            resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name",
                Lang.get().toString(), "LIST", null, personName);
        } else {
            //  hrpi获取一个或多个组织 任职信息 根据组织查询人数与信息
            Map<Long, List<Map<String, Object>>> orgIdPersonInfoMap =
                HRPIRPCServiceHelper.getPersonCountAndChangeInfo(Collections.singleton(Long.parseLong(currentNodeId)), queryDate);
            // Failures while reading the result are logged, and the empty-string result is kept.
            try {
                long orgId = Long.parseLong(currentNodeId);
                List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(orgId);
                if (!CollectionUtils.isEmpty(personInfoMaps)) {
                    // A HashSet removes duplicate names, so the joined order does not follow the
                    // order of the returned records.
                    Set<String> personnames = new HashSet<>();
                    personInfoMaps.forEach(info -> {
                        personnames.add(info.get("name").toString());
                    });
                    resultValue = String.join(";", personnames);
                }
            } catch (Exception exception) {
                LOG.error("getPersonDesensitizeValue error  ", exception);
            }
        }
        return resultValue;
    }

    /**
     * Builds a modal, single-select lookup list of fixed 960x620 pixel size for billFormId. formId
     * is set only when non-empty, a null qFilter leaves the list unfiltered, and orderBy is always
     * applied.
     */
    public static ListShowParameter getListShowParameter(String billFormId, String formId,
        QFilter qFilter, String orderBy) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isEmpty(formId)) {
            showParameter.setFormId(formId);
        }
        showParameter.setBillFormId(billFormId);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        showParameter.getOpenStyle().setInlineStyleCss(cssValue);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        // 过滤条件和排序
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        if (qFilter != null) {
            listFilterParameter.setFilter(qFilter);
        }
        // 排序
        listFilterParameter.setOrderBy(orderBy);
        showParameter.setMultiSelect(false);
        return showParameter;
    }

    /**
     * Prunes the tree in place, top-down: each child that fails isMatchCondition is dropped
     * together with its whole subtree, and only the surviving children are searched further. For
     * example, with root→{A→{B}} and A's type not selected, the root ends with no children even if
     * B would match. Children must be OrgChartTreeNode instances because of the cast.
     */
    public static void findTreeNode(TreeNode currentNode, SearchChartData searchChartData) {
        List<TreeNode> children = currentNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            List<TreeNode> afterChildren = new ArrayList<>();
            for (TreeNode treeNode : children) {
                // 当前节点是否满足查询条件
                if (isMatchCondition((OrgChartTreeNode)treeNode, searchChartData)) {
                    afterChildren.add(treeNode);
                }
            }
            // The children list is replaced rather than edited, so a node whose children all fail
            // ends up with an empty list, not null.
            currentNode.setChildren(afterChildren);
            if (!CollectionUtils.isEmpty(afterChildren)) {
                for (TreeNode treeNode : afterChildren) {
                    findTreeNode(treeNode, searchChartData);
                }
            }
        }
    }

    /**
     * Links a flat node list into a tree under rootNode by parentid. A node whose parent is in the
     * list goes under that parent, a node whose parentid equals the root id goes directly under
     * the root, and any other node is left unattached. Example: root R and list [A(parent R),
     * B(parent A), C(parent A), D(parent Z)] give R→{A→{B,C}}, D is dropped, and A's two children
     * are sorted by index.
     */
    public static void addChildNodes(TreeNode rootNode, List<? extends TreeNode> childNodeList) {
        List<TreeNode> list = new ArrayList<>();
        Map<String, TreeNode> dctItems = new HashMap<>(childNodeList.size());
        for(TreeNode node : childNodeList) {
            // Every node starts as a leaf and is switched to non-leaf only when it turns out to be
            // some other node's parent.
            node.setLeaf(true);
            // A node carrying the root's id is not registered as a parent target, so other nodes
            // cannot attach to it through the map.
            if (!rootNode.getId().equals(node.getId())) {
                dctItems.put(node.getId(), node);
            }
        }

        // Collects the nodes whose children need sorting: the root always, and any parent once it
        // holds two or more children, because a single child needs no ordering.
        Set<TreeNode> parentNodes = new HashSet<>();
        parentNodes.add(rootNode);
        for(TreeNode node : childNodeList) {
            TreeNode parentNode = dctItems.get(node.getParentid());
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    // Makes sure a children list exists before the first child is added.
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
                parentNode.setLeaf(false);
                if (parentNode.getChildren().size() > 1) {
                    parentNodes.add(parentNode);
                }
            } else {
                String parentId = node.getParentid();
                if (rootNode.getId().equals(parentId)) {
                    list.add(node);
                }
            }
        }

        // Direct children of the root are checked again, so one that never gained children stays a
        // leaf.
        for (TreeNode treeNode : list) {
            boolean isLeaf = treeNode.getChildren() == null || treeNode.getChildren().isEmpty();
            treeNode.setLeaf(isLeaf);
        }

        // The root's direct children are added in list order here and are sorted in the loop
        // below, because the root is always in parentNodes.
        rootNode.addChildren(list);

        for (TreeNode parentNode : parentNodes) {
            if (!CollectionUtils.isEmpty(parentNode.getChildren())) {
                // sortOrgChartTreeNodes also drops any child that is not an OrgChartTreeNode.
                List<TreeNode> treeNodes = sortOrgChartTreeNodes(parentNode.getChildren());
                parentNode.setChildren(treeNodes);
            }
        }
    }
    /**
     * Returns a new list ordered by ascending index. Elements that are not OrgChartTreeNode are
     * left out, and the stream sort is stable, so equal indexes keep their input order.
     */
    public static List<TreeNode> sortOrgChartTreeNodes(List<TreeNode> childrenTreeNodes) {
        return childrenTreeNodes.stream().filter(node -> node instanceof OrgChartTreeNode)
            .map(x -> (OrgChartTreeNode)x).sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex))
            .collect(Collectors.toList());
    }


    /**
     * Same ordering for a list already typed as OrgChartTreeNode; the map step only widens the
     * element type to TreeNode.
     */
    public static List<TreeNode> sortTreeNodes(List<OrgChartTreeNode> childrenTreeNodes) {
        return childrenTreeNodes.stream().sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex)).map(dy -> dy)
            .collect(Collectors.toList());
    }

    /**
     * Groups the nodes by otclassify and uses the card style whose card dimension id equals that
     * otclassify value to decide which fields to load. Groups without a matching card style keep
     * their current showFields. Two card styles with the same card dimension id make
     * Collectors.toMap throw IllegalStateException.
     */
    public static void setShowFieldInfoToTreeNodes(List<OrgChartTreeNode> chartTreeNodeList,
        ChartStyle matchChartStyle, OrgChartTreeNode treeNode, SearchChartData searchChartData,
        String structProjectId, List<Long> permOrgResultWithSub) {
        LOG.info("setShowFieldInfoToTreeNodes begin.");
        Map<String, CardStyle> cardStyleIdCardStyleMap =
            matchChartStyle.getCardStyles().stream().collect(Collectors.toMap(CardStyle::getCarddimensionId, Function.identity()));
        Map<String, List<OrgChartTreeNode>> otclassifyTreeNodesMap =
            chartTreeNodeList.stream().collect(Collectors.groupingBy(OrgChartTreeNode::getOtclassify));
        otclassifyTreeNodesMap.forEach((key, value) -> {
            CardStyle cardStyle = cardStyleIdCardStyleMap.get(key);
            if (cardStyle != null) {
                List<CardStyleField> cardStyleFields = cardStyle.getCardStyleFields();
                setTreeNodeShowFields(cardStyleFields, value, treeNode, searchChartData, structProjectId, permOrgResultWithSub);
            }
        });

    }

    /**
     * Loads every field the card style lists, grouped by the entity identifier that serves it,
     * into one map keyed by boid text, then hands each node its entry. The pseudo entity
     * calculate_api with field orgcount adds the permission-filtered child count per org.
     * person_api with totalpersoncount triggers a subtree sum from rootNode once every node has
     * its own count.
     */
    private static void setTreeNodeShowFields(List<CardStyleField> cardStyleFields,
        List<OrgChartTreeNode> chartTreeNodeList, OrgChartTreeNode rootNode, SearchChartData searchChartData,
        String structProjectId, List<Long> permOrgResultWithSub) {
        LOG.info("setTreeNodeShowFields begin.");
        // 按照主数据 api 分组
        Map<String, Set<String>> formIdFieldsMap = cardStyleFields.stream()
            .collect(Collectors.groupingBy(CardStyleField::getEntityidentifier,
                Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
        // Every node's boid must be numeric; the ids go into a set, so each org is queried once.
        Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
        formIdFieldsMap.forEach((formId, fieldNames1) -> {
            // 根据字段返回查询结果
            getOrgTeamShowFields(orgIds, formId, fieldNames1, orgIdShowFieldInfos,
                searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), structProjectId);
        });
        Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
        if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
            LOG.info("setTreeNodeShowFields invoke queryOrgChildCountWithPerm.");
            parentIdChildCountMap = queryOrgChildCountWithPerm(searchChartData.getDateField(), orgIds, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), structProjectId,
                permOrgResultWithSub);
        }
        // Nodes with no loaded fields get a null showFields map unless orgcount was requested, in
        // which case a new map holding only orgcount is created. Orgs without children get 0.
        for (OrgChartTreeNode treeNode : chartTreeNodeList) {
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
            if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
                if (showFieldInfos == null) {
                    showFieldInfos = new HashMap<>();
                }
                showFieldInfos.put("orgcount",
                    parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
            }
            treeNode.setShowFields(showFieldInfos);
        }

        Set<String> personFieldNames = formIdFieldsMap.get("person_api");
        // The total must run after every node's showFields is set, because
        // calculateOrgAllPersonCount reads each node's own totalpersoncount.
        if (!CollectionUtils.isEmpty(personFieldNames) && personFieldNames.contains("totalpersoncount") ) {
            calculateOrgAllPersonCount(rootNode);
        }
    }

    /**
     * Post-order sum: returns the node's own totalpersoncount plus the totals of all its children,
     * and writes that sum back on each node that has children, while leaves keep their own value.
     * Example: root 2 with children A 3 (child A1 1) and B 4 writes A=4 and root=10. Every visited
     * node must have a non-null showFields map, and a stored value must parse as an int.
     */
    private static int calculateOrgAllPersonCount(OrgChartTreeNode rootNode) {
        List<TreeNode> children = rootNode.getChildren();
        int count = Integer.parseInt(rootNode.getShowFields().get("totalpersoncount") != null
            ? rootNode.getShowFields().get("totalpersoncount").toString() : "0");
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode chartTreeNode : children) {
                count += calculateOrgAllPersonCount((OrgChartTreeNode)chartTreeNode);
            }
            Map<String, Object> showFields = rootNode.getShowFields();
            showFields.put("totalpersoncount", count);
        }
        return count;
    }

    /**
     * 单个team的查询
     */
    public static void getOrgTeamShowFields(Set<Long> orgIds, String formId, Set<String> fieldNames,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate, String structProjectId) {
        // Each source merges into orgIdShowFieldInfos under the org id text. Form ids not listed
        // here, including calculate_api, are ignored, and position_api, person_api and staff_api
        // fill fixed field sets regardless of fieldNames. For person_api, getPersonCountInfo runs
        // second and overwrites the totalpersoncount of 0 that getPersonDataInfo sets for orgs
        // without people.
        switch (formId) {
            case "haos_adminorgdetail": // 主团队
                getMainAdminOrgData(orgIds, fieldNames, orgIdShowFieldInfos, queryDate);
                break;
            case "haos_adminorgstructure": // 组织团队
                getOrgStructure(orgIds, fieldNames, orgIdShowFieldInfos, queryDate, structProjectId);
                break;
            case "position_api": // 岗位
                getPositionDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            case "person_api": // 人员
                getPersonDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                getPersonCountInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            case "staff_api": // 组织编制
                getStaffDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            default:
                break;
        }
    }

    /**
     * Fills staffcount, avaliablestaffcount and holdstaff for every requested org, with zeros when
     * the service has no entry; the service result is keyed by org id text. Example: staffNum 10
     * and remainStaffNum 3 give holdstaff 7. Any exception is logged and ends the loop, so orgs
     * after the failure get no staff fields.
     */
    private static void getStaffDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos,
        Date queryDate) {
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        try {
            Map<String, Map<String, Object>> orgIdStaffInfoMap =
                staffOccupyService.queryUseStaffInfo(queryDate, new ArrayList<>(orgIds));
            LOG.info("编制数据查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(orgIdStaffInfoMap),
                JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
            if (orgIdStaffInfoMap == null) {
                orgIdStaffInfoMap = new HashMap<>();
            }
            Map<String, Map<String, Object>> finalOrgIdStaffInfoMap = orgIdStaffInfoMap;
            orgIds.forEach(orgId -> {
                Map<String, Object> staffInfoMaps = finalOrgIdStaffInfoMap.get(String.valueOf(orgId));
                Map<String, Object> fieldInfoMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(staffInfoMaps)) {
                    // 组装编制信息
                    fieldInfoMap.put("staffcount", staffInfoMaps.getOrDefault("staffNum", 0));
                    fieldInfoMap.put("avaliablestaffcount", staffInfoMaps.getOrDefault("remainStaffNum", 0));
                    // The int casts require the service to return Integer values; any other number
                    // type throws ClassCastException, which the catch below logs.
                    fieldInfoMap.put("holdstaff", (int) fieldInfoMap.get("staffcount")
                        - (int) fieldInfoMap.get("avaliablestaffcount"));
                } else {
                    fieldInfoMap.put("staffcount", 0);
                    fieldInfoMap.put("avaliablestaffcount", 0);
                    fieldInfoMap.put("holdstaff", 0);
                }
                Map<String, Object> showFieldInfos =
                    orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
            });
        } catch (Exception e) {
            LOG.error("getStaffDataInfo error ", e);
        }
    }

    /**
     * Asks the HRPI depemp service for each org's primary-post person count without sub-orgs,
     * skipping the business status filter. When the query date is today, the truncated current
     * date is sent instead of the current time. Both personcount and totalpersoncount start as the
     * org's own count, and totalpersoncount is summed over the subtree later.
     */
    private static void getPersonCountInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos,
        Date queryDate) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("orgIds", new ArrayList<>(orgIds));
        requestMap.put("includeSubOrg", false);
        requestMap.put("dateTime",
            isToday(queryDate) ? HRDateTimeUtils.truncateDate(new Date()) : queryDate);
        requestMap.put("jumpFilterBusinessStatus", Boolean.TRUE);
        requestMap.put("customFilter", new QFilter("isprimary", "=", "1"));
        Map<String, Object> personResult =
            (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
                "listMainEmpOrgRelByAdminOrg", new Object[] {requestMap});
        LOG.info("listMainEmpOrgRelByAdminOrg: {}, orgIds: {}, queryDate: {}",
            JSONObject.toJSONString(personResult), JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
        // Only a result with success true is read, and its data map is keyed by Long org id; on
        // false nothing is written, so any totalpersoncount set by getPersonDataInfo stays.
        if ((boolean)personResult.get("success")) {
            Map<Long, Map<String, Object>> orgIdPersonInfoMap =
                (Map<Long, Map<String, Object>>)personResult.get("data");
            orgIds.forEach(orgId -> {
                Map<String, Object> personInfoMap =  orgIdPersonInfoMap.get(orgId);
                Map<String, Object> fieldInfoMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(personInfoMap)) {
                    fieldInfoMap.put("personcount", personInfoMap.get("count") == null ? 0 : personInfoMap.get("count"));
                    fieldInfoMap.put("totalpersoncount", personInfoMap.get("count") == null ? 0 : personInfoMap.get("count"));
                } else {
                    fieldInfoMap.put("personcount", 0);
                    fieldInfoMap.put("totalpersoncount", 0);
                }
                Map<String, Object> showFieldInfos =
                    orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
            });
        }
    }

    /**
     * For each org, fetches its person records and sets personname to the distinct names joined by
     * ';' after privacy masking. personavtor is the first record's full head image URL when
     * exactly one record exists, and hasMorePrimaryPerson is 1 when there are several. Orgs
     * without records get an empty name and avatar and totalpersoncount 0.
     */
    private static void getPersonDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos,
        Date queryDate) {
        LOG.info("getPersonCountAndChangeInfo start time: {}", System.currentTimeMillis());
        //  hrpi获取一个或多个组织 任职信息 根据组织查询人数与信息
        Map<Long, List<Map<String, Object>>> orgIdPersonInfoMap =
            HRPIRPCServiceHelper.getPersonCountAndChangeInfo(orgIds, queryDate);
        LOG.info("getPersonCountAndChangeInfo end time: {}", System.currentTimeMillis());
        // 处理人员信息字段
        orgIds.forEach(orgId -> {
            List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(orgId);
            Map<String, Object> fieldInfoMap = new HashMap<>();
            int hasMorePrimaryPerson = 0;
            if (!CollectionUtils.isEmpty(personInfoMaps)) {
                // head sculpture
                Map<String, Object> personInfoMap = personInfoMaps.get(0);
                String headSculpture = HRImageUrlUtil.getImageFullUrl(
                    personInfoMap.get("headsculpture") == null ? "" : personInfoMap.get("headsculpture").toString());
                // 返回头像姓名
                fieldInfoMap.put("personavtor", personInfoMaps.size() > 1 ? "" : headSculpture);
                Set<String> personNames = Sets.newHashSetWithExpectedSize(personInfoMaps.size());
                for (Map<String, Object> info : personInfoMaps) {
                    if (info != null && info.get("name") != null) {
                        personNames.add(info.get("name").toString());
                    }
                }
                String originalValue = String.join(";", personNames);
                // Masking runs once on the whole joined string, not per name; when every name is
                // null, masking is skipped and the empty string is stored.
                if (!StringUtils.isEmpty(originalValue)) {
                    Object resultValue = PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name",
                        Lang.get().toString(), "LIST", null, originalValue);
                    fieldInfoMap.put("personname", resultValue);
                } else {
                    fieldInfoMap.put("personname", originalValue);
                }
                hasMorePrimaryPerson = personInfoMaps.size() > 1 ? 1 : 0;
            } else {
                // 没有人的话设置为空
                fieldInfoMap.put("personname", "");
                fieldInfoMap.put("personavtor", "");
                fieldInfoMap.put("totalpersoncount", 0);
            }
            fieldInfoMap.put("hasMorePrimaryPerson", hasMorePrimaryPerson);
            Map<String, Object> showFieldInfos =
                orgIdShowFieldInfos.getOrDefault(orgId.toString(), new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
        });
        LOG.info("for each end time: {}", System.currentTimeMillis());
    }

    /**
     * Fetches position history for all orgs in one hbpm call and groups the positions by their
     * adminorg value. For each org, positioncount is the number of positions, and positionname
     * joins by ';' the distinct names of those whose isleader is '1'. Orgs without positions get
     * '' and 0, and nothing at all is written unless the response code is '200'.
     */
    private static void getPositionDataInfo(Set<Long> orgIds,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date queryDate) {
        Map<String, Object> params = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hbpm",
            "IPositionService", "queryPositionHisByOrgIds",
            new Object[] {new ArrayList(orgIds), queryDate});
        LOG.info("岗位查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(params),
            JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
        // The code check calls toString on code, so a non-empty response must carry a code key.
        if (!CollectionUtils.isEmpty(params)
            && "200".equals(params.get("code").toString())) {
            List<Map<String, Object>> positionList =
                (List<Map<String, Object>>)params.get("data");
            Map<String, List<Map<String, Object>>> orgIdPositionInfoMap = new HashMap<>();
            // adminorg is keyed as text, matching the toString of each requested id in the loop
            // below.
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
                        if ("1".equals(info.get("isleader"))) {
                            positionNames.add(info.get("name").toString());
                        }
                    });
                    fieldInfoMap.put("positionname", String.join(";", positionNames));
                    fieldInfoMap.put("positioncount", positionInfoMaps.size());
                } else {
                    fieldInfoMap.put("positionname", "");
                    fieldInfoMap.put("positioncount", 0);
                }
                showFieldInfos.putAll(fieldInfoMap);
                orgIdShowFieldInfos.put(orgId.toString(), showFieldInfos);
            });
        }
    }

    /**
     * Reads the requested fields from the admin org detail entity for rows valid on the date,
     * including disabled rows, and keys the results by boid.
     */
    private static void getMainAdminOrgData(Set<Long> orgIds, Set<String> fieldNames,
        Map<String, Map<String, Object>> orgIdShowFieldInfos, Date datefield) {
        QFilter orgIdFilter = new QFilter("boid", "in", orgIds);
        QFilter[] filters =
            new QFilter[] {orgIdFilter, OrgChartServiceHelper.getBaseCommonWithoutEnableFilter(datefield)};
        setFieldInfos("haos_adminorgdetail", filters, "boid", fieldNames, orgIdShowFieldInfos);
    }

    /**
     * Reads structure fields for the given org teams within one struct project, using the enabled,
     * date-valid filter, and keys the results by orgteam.id; structProjectId must parse as a long.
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
     * Queries entityName for the requested fields plus the key field and, for each dotted field
     * such as 'parent.name', the matching 'parent.id'. Each row's values are then merged into
     * orgIdShowFieldInfos under the row's key value, and the key field itself is not copied into
     * the row map. The key is added to the caller's fieldNames set, so that set is changed by this
     * call.
     */
    private static void setFieldInfos(String entityName, QFilter[] filters, String key,
        Set<String> fieldNames, Map<String, Map<String, Object>> orgIdShowFieldInfos) {
        fieldNames.add(key);
        Set<String> completeFieldNames = new HashSet<>(fieldNames.size());
        fieldNames.forEach(fieldName -> {
            completeFieldNames.add(fieldName);
            // lastIndexOf keeps everything but the final segment, so 'a.b.c' adds 'a.b.id'.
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
                if (!HRStringUtils.equals(key, fieldName)) {
                    if ("isvirtualorg".equals(fieldName)) {
                        // isvirtualorg is stored as one of two literal display characters rather
                        // than as a boolean.
                        fieldInfoMap.put(fieldName, queryInfo.getBoolean(fieldName) ? "是" : "否");
                    } else {
                        fieldInfoMap.put(fieldName, queryInfo.getString(fieldName));
                    }
                    // establishmentdate is first stored as the raw string and then replaced by its
                    // yyyy-MM-dd form.
                    if ("establishmentdate".equals(fieldName)) {
                        fieldInfoMap.put(fieldName, HRDateTimeUtils
                            .format(queryInfo.getDate(fieldName), "yyyy-MM-dd"));
                    }
                }
            });
            // Two rows with the same key merge into one entry, and values from the later row win.
            String orgId = queryInfo.getString(key);
            Map<String, Object> showFieldInfos =
                orgIdShowFieldInfos.getOrDefault(orgId, new HashMap<>());
            showFieldInfos.putAll(fieldInfoMap);
            orgIdShowFieldInfos.put(orgId, showFieldInfos);
        }
    }

    /**
     * True when date falls on the current calendar day in the JVM default time zone; null gives
     * false.
     */
    public static boolean isToday(Date date) {
        return isEquals(new Date(), date);
    }

    /**
     * Compares only the yyyy-MM-dd text in the default time zone, so two times on the same day are
     * equal, and either argument being null gives false. A new SimpleDateFormat is made for each
     * call because that class is not thread-safe.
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
     * Builds a collapsed child node from a structure row: ids, parent, level and leaf flag come
     * from the row, and the display name, type, number, index and extra info come from the
     * ChartOrgInfo keyed by orgteam.id when one exists. Non-leaf nodes get an empty children list
     * so that later code can add to it. parentorgteam must be non-null because toString is called
     * on it.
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

        if (!rootNode.isLeaf()){
            rootNode.setChildren(Lists.newArrayList());
        }
        rootNode.setIsOpened(false);

        ChartOrgInfo orgTypeInfo = orgTeamIdOrgTypeMap.get(Long.parseLong(rootNode.getId()));
        if (orgTypeInfo != null){
            rootNode.setData(orgTypeInfo.getOrgType());
            rootNode.setOrgType(orgTypeInfo.getOrgType());
            rootNode.setText(orgTypeInfo.getName());
            rootNode.setNumber(orgTypeInfo.getNumber());
            rootNode.setIndex((orgTypeInfo.getIndex() != null) ? orgTypeInfo.getIndex().longValue() : 0L);
            // Extra info is copied key by key into the node's own map, so isMatchCondition can
            // later read it for the extension filters.
            orgTypeInfo.getOtherInfo().forEach((key, value) -> rootNode.getOtherInfo().put(key, value));
            //设置虚拟类型为需要标记的节点
            setIsvirtualorgLable(rootNode, orgTypeInfo);
        }else { // 兜底
            // Without org info the node falls back to data and type '1010', index 0, the row's
            // name, and the row number with its first four characters removed when it is longer
            // than four, so 'ABCD0012' becomes '0012'.
            rootNode.setData("1010");
            rootNode.setOrgType("1010");
            String oldNumber = dynamicObject.getString("number");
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
        // Unlike wrapTreeNode, the root is created from the row's team id and name with the
        // caller's isParent flag and is marked as opened; it uses the same fallback when no org
        // info exists.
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
        // A parentorgteam of '0' is stored as a null parent id.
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
        // Defaults are every admin org type the user may see, coop rel type '1010', show level
        // '3', direction '1', the default team classification, and all orgs from getDefaultOrg as
        // text. getDefaultOrg is called several times here, and each call repeats the permission
        // lookup and query.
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
     * Same defaults as getDefaultSearchChartData, plus a preselection for extension filters. A
     * config outside the default filter numbers, of type '1' and with mustInput other than '0',
     * gets every audited id of its metadata entity. getExtSearchData must return a non-null map,
     * because values are put into it.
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
                    if (!"0".equals(chartFilterConfig.getMustInput())) {
                        searchChartData.getExtSearchData().put(chartFilterConfig.getNumber(), getValues(chartFilterConfig.getMetaDataNumber()));
                    }
                }
            }
        }
        return searchChartData;
    }

    /**
     * Returns the ids of rows in entityNumber with status 'C' and enable '1' or '0', so disabled
     * rows are included; no rows give an empty list.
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

    /**
     * Uses the permission item of the homs_orgchart form.
     */
    public static List<Long> getDefaultOrg() {
        return getDefaultOrg("homs_orgchart");
    }

    /**
     * With all-org permission, returns every org in the org structure view numbered '21';
     * otherwise returns the orgs the permission result lists. The result is always a new list.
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
        // A missing query param means default search data for the current time.
        if (orgChartQueryParam == null){
            return getDefaultSearchChartData(new Date());
        }
        SearchChartData searchChartData = new SearchChartData();
        searchChartData.setAdminOrgTypes(orgChartQueryParam.getAdminOrgTypes());
        searchChartData.setCoopRelTypes(orgChartQueryParam.getCoopRelTypes());
        searchChartData.setShowLevel(orgChartQueryParam.getShowLevel());
        searchChartData.setOrgChartDirection(orgChartQueryParam.getOrgChartDirection());
        // An unparsable date falls back to the current time inside getQueryDate.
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
     * The text 'today' or an unparsable text yields the current time; any other text is read with
     * the yyyy-MM-dd pattern.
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
     * Loads the personal style row, parses its content_tag JSON into PersonalStyleData and sets
     * the id from the row. An empty id or a missing row gives null, and the id must parse as a
     * long.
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
        // The base filter requires enable '1', so disabled teams are excluded.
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
     * An explicit queryDate takes priority over the scheme's date. Only the first team
     * classification of the scheme is used, so that list must be non-empty and numeric.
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
     * Turns a permission result into a structure filter. Subtree grants match structlongnumber
     * through a full-text like on the collected long numbers, single-org grants match
     * orgteam.boid, and both are combined with OR when both exist. Null is returned when the user
     * has neither kind of grant.
     */
    public static QFilter getPermOrgQFilter(AuthorizedOrgResultWithSub permOrgResultWithSub,Date queryDate,String structProjectId) {
        List<String> structLongNumberList = new ArrayList(16);
        List<Long> orgIdWithOutSub = new ArrayList(16);
        getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub, orgIdWithOutSub, structLongNumberList, queryDate, structProjectId);
        if (!CollectionUtils.isEmpty(structLongNumberList) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            QFilter structLongNumberFilter =
                QFilter.ftlike(true, structLongNumberList.toArray(new String[0]), new String[] {"structlongnumber"});
            QFilter permOrgsFilter = new QFilter("orgteam.boid", "in", orgIdWithOutSub);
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
        // Returns null when no orgs are given; every id must parse as a long.
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        List<Long> orgs = Lists.newArrayListWithExpectedSize(orgIds.size());
        orgIds.forEach(orgId -> orgs.add(Long.parseLong(orgId)));
        return new QFilter("orgteam.org", "in", orgs);
    }

    /**
     * A virtual org always passes. Otherwise the node's org type must be among the selected admin
     * org types, and on the new chart each extension filter with a selection must contain the
     * node's value for that filter's identifier. A node lacking that value, or a filter with no
     * selection, does not fail the node, and a null node passes. AtomicBoolean is used only
     * because the result is set inside a lambda.
     */
    public static boolean isMatchCondition(OrgChartTreeNode currentNode,SearchChartData searchChartData) {
        if (currentNode != null && "是".equals(currentNode.getIsvirtualorg())) {
            return true;
        }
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

    /*
    Filter on the effective date (today when no date is given) plus the common base conditions
     */
    public static QFilter getBaseCommonFilterWithDate(Date queryDate) {
        // bsled >= date and bsed <= date keep the records whose validity range covers the date,
        // both ends included.
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter.and(getBaseCommonFilter());
    }

    /**
     * Same date window without the enable condition, so disabled but otherwise current records are
     * found.
     */
    public static QFilter getBaseCommonWithoutEnableFilter(Date queryDate) {
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter.and(getBaseCommonWithoutEnableFilter());
    }

    /**
     * enable '1' plus the shared version, data status and init status conditions.
     */
    public static QFilter getBaseCommonFilter() {
        QFilter enableFilter = new QFilter("enable", "=", '1');
        enableFilter.and(getBaseCommonWithoutEnableFilter());
        return enableFilter;
    }

    /**
     * The shared conditions are iscurrentversion '0', datastatus '0', '1' or '2', and initstatus
     * '2'.
     */
    public static QFilter getBaseCommonWithoutEnableFilter() {
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2", "0"));
        currentVersionFilter.and(dataStatusFilter);
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        currentVersionFilter.and(initStatusFilter);
        return currentVersionFilter;
    }

    /*
    根据真实根节点(主要是作用配置的根开始组织)获取全路径。
    作用:节点查询时，qfilter添加上这个获取的路径。
     */
    public static QFilter getRealRootOrgStructLongNumberQFilter(String realRootOrgStructLongNumber) {
        // A prefix like on the long number selects the root and all of its descendants; an empty
        // path gives null.
        if (StringUtils.isEmpty(realRootOrgStructLongNumber)) {
            return null;
        }
        return new QFilter("structlongnumber", "like", realRootOrgStructLongNumber + "%");
    }

    /**
     * Returns the ids of chart styles for one card dimension that the permission result may use.
     * Full permission takes every style of the dimension; otherwise, styles linked to
     * subtree-granted orgs match by long number prefix and styles linked to single granted orgs
     * match by boid. For the org card dimension on the old chart, the set is then narrowed to
     * styles whose card styles all have cardstyleflag other than '1'. The set is returned without
     * narrowing when no such card style exists at all.
     */
    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub, Long crtsStyDimensionId) {
        // Has all org permissions
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            Set<String> chartStyleIds = CommonOrgChartServiceHelper.getChartStyleIdsByCardDimensionId(crtsStyDimensionId);
            if (OrgChartConstants.ORG_CARDDISSION.equals(crtsStyDimensionId) && !OrgChartNewServiceHelper.isUseNewStructureChart() && !chartStyleIds.isEmpty()) {
                QFilter cardIdFilter = new QFilter("cardstyleflag", "!=", "1");
                List<Long> collect = chartStyleIds.stream()
                        .map(Long::parseLong).collect(Collectors.toList());
                DynamicObject[] chartStyles = OrgChartNewServiceHelper.getChartStyleHelper().query("id,chartstyleentry,chartstyleentry.cardstyle",
                        new QFilter[]{
                                new QFilter("id", "in", collect)
                        });
                // Map of chart style id to the card style ids in its entries, used for the comparison below
                Map<String, Set<Long>> idToCardStyleIds = Maps.newHashMapWithExpectedSize(16);
                for (DynamicObject dyn : chartStyles) {
                    Set<Long> cardStyleIds = dyn.getDynamicObjectCollection("chartstyleentry").stream().map(dynObj -> dynObj.getLong("cardstyle.id")).collect(Collectors.toSet());
                    idToCardStyleIds.put(dyn.getString("id"), cardStyleIds);
                }
                // Card style ids whose cardstyleflag is not 1
                DynamicObject[] query = OrgChartNewServiceHelper.getCardStyleNewHelper().query("id", new QFilter[]{cardIdFilter});

                List<Long> idList = Arrays.stream(query).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

                if (!idList.isEmpty()) {
                    return Arrays.stream(chartStyles).filter(chartStyle -> {
                        Set<Long> idSet = idToCardStyleIds.get(chartStyle.getString("id"));
                        // containsAll keeps a style only if every card style in its entries is in
                        // idList; a style with no entries has an empty set and is kept.
                        return idList.containsAll(idSet);
                    }).map(chartStyle -> String.valueOf(chartStyle.getLong("id"))).collect(Collectors.toSet());
                }
            }
            return chartStyleIds;
        }

        List<OrgSubInfo> orgWithSubs = permOrgResultWithSub.getHasPermOrgsWithSub();
        Set<String> orgWithSubLongStructNumbers = new HashSet<>();
        Set<Long> orgNotSubIds = new HashSet<>();
        orgWithSubs.forEach(orgSubInfo -> {
            if (orgSubInfo.isContainsSub()) {
                orgWithSubLongStructNumbers.add(orgSubInfo.getLongStructNumber());
            } else {
                orgNotSubIds.add(orgSubInfo.getOrgId());
            }
            // Orgs of struct project 1010 are also matched by their long number
            if (orgSubInfo.getStructProjectId() != null && orgSubInfo.getStructProjectId().equals(1010L)) {
                orgWithSubLongStructNumbers.add(orgSubInfo.getLongStructNumber());
            }
        });
        // Both lookups consider only enabled, audited styles of the given dimension.
        Set<String> chartStyleIds = getChartStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers,
                Collections.singletonList(crtsStyDimensionId));
        Set<String> chartStyleIdsByTeamOrgIds = getChartStyleIdsByTeamOrgIds(orgNotSubIds, Collections.singletonList(crtsStyDimensionId));
        chartStyleIds.addAll(chartStyleIdsByTeamOrgIds);
        if (OrgChartConstants.ORG_CARDDISSION.equals(crtsStyDimensionId) && !OrgChartNewServiceHelper.isUseNewStructureChart() && !chartStyleIds.isEmpty()) {
            QFilter cardIdFilter = new QFilter("cardstyleflag", "!=", "1");
            List<Long> collect = chartStyleIds.stream()
                    .map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] chartStyles = OrgChartNewServiceHelper.getChartStyleHelper().query("id,chartstyleentry.cardstyle",
                    new QFilter[]{
                            new QFilter("id", "in", collect)
                    });
            // 获得部分卡片下卡片id集合map，准备未来做比较
            Map<String, Set<Long>> idToCardStyleIds = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dyn : chartStyles) {
                Set<Long> cardStyleIds = dyn.getDynamicObjectCollection("chartstyleentry").stream().map(dynObj -> dynObj.getLong("cardstyle_id")).collect(Collectors.toSet());
                idToCardStyleIds.put(dyn.getString("id"), cardStyleIds);
            }
            // 计算cardstyleflag不为1的卡片样式id
            DynamicObject[] query = OrgChartNewServiceHelper.getCardStyleNewHelper().query("id", new QFilter[]{cardIdFilter});

            List<Long> idList = Arrays.stream(query).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

            if (!idList.isEmpty()) {
                return Arrays.stream(chartStyles).filter(chartStyle -> {
                    Set<Long> idSet = idToCardStyleIds.get(chartStyle.getString("id"));
                    return idList.containsAll(idSet);
                }).map(chartStyle -> String.valueOf(chartStyle.getLong("id"))).collect(Collectors.toSet());
            }
        }
        return chartStyleIds;
    }

    /**
     * Same split as getChartStyleIds, but for card styles, without the struct project case and
     * without flag narrowing; full permission returns all enabled, audited card styles.
     */
    public static Set<Long> getCardStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,permOrgResultWithSub:" + JSONObject.toJSONString(permOrgResultWithSub));
        // have all permissions
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return getAllCardStyleIds(null);
        }

        List<OrgSubInfo> orgWithSubs = permOrgResultWithSub.getHasPermOrgsWithSub();
        Set<Long> orgNotSubIds = new HashSet<>();
        Set<String> orgWithSubLongStructNumbers = new HashSet<>();
        orgWithSubs.forEach(orgSubInfo -> {
            if (orgSubInfo.isContainsSub()) {
                orgWithSubLongStructNumbers.add(orgSubInfo.getLongStructNumber());
            } else {
                orgNotSubIds.add(orgSubInfo.getOrgId());
            }
        });
        Set<Long> cardStyleIds = getCardStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers);
        LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,cardStyleIds:" + JSONObject.toJSONString(cardStyleIds));
        Set<Long> cardStyleIdsByTeamOrgIds = getCardStyleIdsByTeamOrgIds(orgNotSubIds);
        LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIds,cardStyleIdsByTeamOrgIds:" + JSONObject.toJSONString(cardStyleIdsByTeamOrgIds));
        cardStyleIds.addAll(cardStyleIdsByTeamOrgIds);
        return cardStyleIds;
    }

    /**
     * Query the ids of all enabled and audited card styles
     *
     * @param filter additional query criteria, may be null
     * @return card style ids
     */
    public static Set<Long> getAllCardStyleIds(QFilter filter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_cardstyle");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and(new QFilter("status", "=", "C"));
        if (filter != null) {
            enableFilter.and(filter);
        }
        // The optional filter is added with AND to the enable and status conditions.
        DynamicObject[] cardStyles = serviceHelper.query(enableFilter.toArray());
        Set<Long> cardStyleIds = new HashSet<>();
        Stream.of(cardStyles).forEach(dy -> cardStyleIds.add(dy.getLong("id")));
        return cardStyleIds;
    }


    /**
     * Calculate the levels under the root organization to query, as long as the total org count stays within the limit
     *
     * @param rootOrgLevel                  The level of the root organization
     * @param rootOrgStructLongNumber       Full path of root organization
     * @param date                          effective date
     * @param permOrgIds                    Authorized organization IDs without subordinate organizations
     * @param structLongNumberList          Authorized organization path (including sub-organizations)
     * @param otClassifyIds                 organization classification filtering conditions
     * @param isLeftTree                    Whether to always include the level directly below the root organization
     * @return levels to query
     */
    public static Set<Integer> calculateQueryLevelsByRootOrg(int rootOrgLevel, String rootOrgStructLongNumber,
                                                             Date date, List<Long> permOrgIds, List<String> structLongNumberList,
                                                             List<Long> otClassifyIds, boolean isLeftTree, List<String> orgIds, String structProjectId) {
        // TreeSet keeps the levels sorted and unique, so the root+1 level added for the left tree
        // is not duplicated when the query also returns it.
        Set<Integer> orgLevels = new TreeSet<>();
        if (isLeftTree) {
            orgLevels.add(rootOrgLevel + 1);
        }
        // Total org count over the collected levels
        long count = 0;
        AbstractPKTempTable pkTempTable = null;
        try {
            // The order must match the placeholders built by getQueryLevelsSql: the two dates
            // first, then the inline org ids, then one LIKE value per long number.
            List<Object> params = new ArrayList<>(permOrgIds.size() + structLongNumberList.size());
            params.add(date);
            params.add(date);
            // Below the IN threshold the permitted ids are bound as parameters; at or above it a
            // temp table is taken and passed to the SQL building instead, and no id parameters are
            // added.
            if (permOrgIds.size() < HugeInConfig.inThreshold()) {
                params.addAll(permOrgIds);
            } else {
                pkTempTable = CommonOrgChartServiceHelper.getPKTempTable(1);
            }
            params.addAll(structLongNumberList);
            String sql = getQueryLevelsSql(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds, structLongNumberList, otClassifyIds, orgIds, pkTempTable, structProjectId);
            // params always holds at least the two dates, so a parameter array is always passed
            // here.
            try (DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql, CollectionUtils.isEmpty(params) ? null : params.toArray(new Object[0]))) {
                // Rows come ordered by level, and the first level that would push the running
                // total above 3000 ends the loop, so no deeper level is added even if it is small.
                // Example: counts 1200, 1500 and 900 give 2700 after two levels and 3600 with the
                // third, so only the first two levels are added.
                while(rs.hasNext()) {
                    Row data = rs.next();
                    Long orgCount = data.getLong("orgcount");
                    // Stop once the total org count would exceed 3000
                    long tempCount = count + orgCount;
                    if (tempCount > 3000) {
                        break;
                    }
                    count = tempCount;
                    orgLevels.add(data.getInteger("flevel"));
                }
            }
        } finally {
            if (pkTempTable != null) {
                pkTempTable.close();
            }
        }
        return orgLevels;
    }

    /**
     * 根据根组织获取各层级的组织数量
     *
     * @param rootOrgStructLongNumber 根组织的路径
     * @return levelAndCountMap:key-组织层级，value-组织数量
     */
    public static Map<Integer, Long> getLevelAndOrgCountByRootOrg(int rootOrgLevel, String rootOrgStructLongNumber,
                                                                  Date date, List<Long> permOrgIds, List<String> structLongNumberList, List<Long> otClassifyIds, List<String> orgIds, String structProjectId) {
        // Runs the same level query as calculateQueryLevelsByRootOrg with the same parameter
        // order, but returns every level's count without the 3000 limit.
        List<Object> params = new ArrayList<>(permOrgIds.size() + structLongNumberList.size());
        params.add(date);
        params.add(date);
        Map<Integer, Long> levelAndCountMap = new HashMap<>();
        AbstractPKTempTable pkTempTable = null;
        try {
            if (permOrgIds.size() < HugeInConfig.inThreshold()) {
                params.addAll(permOrgIds);
            } else {
                pkTempTable = CommonOrgChartServiceHelper.getPKTempTable(1);
            }
            params.addAll(structLongNumberList);
            String sql = getQueryLevelsSql(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds, structLongNumberList, otClassifyIds, orgIds, pkTempTable, structProjectId);
            try (DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql, CollectionUtils.isEmpty(params) ? null : params.toArray(new Object[0]))) {
                while (rs.hasNext()) {
                    Row data = rs.next();
                    levelAndCountMap.put(data.getInteger("flevel"), data.getLong("orgcount"));
                }
            }
        } finally {
            if (pkTempTable != null) {
                pkTempTable.close();
            }
        }
        return levelAndCountMap;
    }

    /**
     * 根据权限组织信息获取包含下级的权限组织的长编码列表及不包含下级的权限组织id
     *
     * @param permOrgResultWithSub  权限组织
     * @param orgIdWithOutSub       “不包含权限下子组织”的组织id
     * @param structLongNumberList  “包含权限下子组织”时获得的长编码
     * @param queryDate             查询日期
     * @param structProjectId       结构类型
     */
    public static void getHisPermStructLongNumberLikeAndOutSub(AuthorizedOrgResultWithSub permOrgResultWithSub, List<Long> orgIdWithOutSub, List<String> structLongNumberList, Date queryDate, String structProjectId) {
        // Output parameters: orgIdWithOutSub receives the single-org grants directly, and
        // structLongNumberList receives the long numbers, within the struct project and on the
        // date, of orgs granted with their subtree. Both lists are appended to, not cleared.
        List<OrgSubInfo> permOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
        List<Long> orgWithSub = new ArrayList<>(permOrgWithSub.size());
        for (OrgSubInfo subInfo : permOrgWithSub) {
            if (subInfo.isContainsSub()) {
                orgWithSub.add(subInfo.getOrgId());
                continue;
            }
            orgIdWithOutSub.add(subInfo.getOrgId());
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter filter = new QFilter("orgteam.boid", "in", orgWithSub);
        filter.and(getDefaultFilter(queryDate));
        filter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", filter.toArray());
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> structLongNumberList.add(dynamicObject.getString("structlongnumber")));
        LOG.info("getHisPermStructLongNumberLikeAndOutSub:{}", structLongNumberList);
    }

    private static String getQueryLevelsSql(int rootOrgLevel, String rootOrgStructLongNumber, Date date,
                                            List<Long> permOrgIdWithOutSubs, List<String> structLongNumberList, List<Long> otClassifyIds, List<String> orgIds, AbstractPKTempTable pkTempTable, String structProjectId) {
        // Counts enabled, current structure rows per level below rootOrgLevel under the root's
        // long number prefix and valid on the date, optionally limited to a struct project, org
        // ids and team classifications, plus the permission conditions. Placeholders appear in
        // this order: the two dates, then whatever buildSourceSql emits for permitted ids, then
        // one per long number. The callers fill their parameter lists in that same order.
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.flevel,count(*) orgcount   from T_HAOS_ORGTEAMSTRUCT t1 \n" + "LEFT JOIN T_HAOS_ORGTEAM t2 on t1.forgteamid=t2.fid where t1.finitstatus='2' AND " +
                "t1.fiscurrentversion = '0' and t1.fenable='1' and t1.fdatastatus in ('1','2') ");
        sb.append(" and t1.flevel>").append(rootOrgLevel);
        if(HRStringUtils.isNotEmpty(structProjectId)){
            sb.append(" and t1.fstructprojectid = ").append(Long.parseLong(structProjectId));
        }
        sb.append(" and t1.flevel>").append(rootOrgLevel);
        // orgIds and otClassifyIds are written into the SQL text separated by commas, so they add
        // no placeholders.
        if (!CollectionUtils.isEmpty(orgIds)) {
            sb.append(" and t2.forgid in (");
            for(int i = 0; i < orgIds.size(); ++i) {
                sb.append(orgIds.get(i));
                if (i < orgIds.size() - 1) {
                    sb.append(',');
                }
            }

            sb.append(')');
        }
        // Quotes are doubled so the value stays inside the SQL literal
        sb.append(" and t1.fstructlongnumber like '").append(String.valueOf(rootOrgStructLongNumber).replace("'", "''")).append("%'");
        sb.append(" and t1.fbsed <= ? ").append("and   t1.fbsled >= ? ");
        if(!CollectionUtils.isEmpty(otClassifyIds)){
            sb.append(" and t2.fotclassify in (");
            for(int i = 0; i < otClassifyIds.size(); ++i) {
                sb.append(otClassifyIds.get(i));
                if (i < otClassifyIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }
        // 若权限、组织均无数据，则不会添加过滤了
        sb.append(getPermOrgQuerySql(permOrgIdWithOutSubs, structLongNumberList, pkTempTable));
        sb.append(" GROUP BY t1.flevel ORDER BY t1.flevel");
        return sb.toString();
    }

    /**
     * Assemble PermOrg Query SQL
     *
     * @param permOrgIdWithOutSubs       Permission organization IDs without subordinate organization permissions
     * @param structLongNumberList       Permission organizational hierarchy long encoding
     * @param pkTempTable                临时id表
     * @return Query SQL
     */
    public static String getPermOrgQuerySql(List<Long> permOrgIdWithOutSubs, List<String> structLongNumberList,
        AbstractPKTempTable pkTempTable) {
        // Returns an AND clause that limits rows to permitted orgs: single-org grants by t2.fboid
        // IN the built source, and subtree grants by one 't1.fstructlongnumber LIKE ?' per long
        // number, joined with OR when both exist. With neither it returns '' and adds no
        // restriction. For two long numbers and no ids the clause reads ' and ( ... LIKE ? OR ...
        // LIKE ? )'.
        if (CollectionUtils.isEmpty(permOrgIdWithOutSubs) && CollectionUtils.isEmpty(structLongNumberList)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(permOrgIdWithOutSubs) && !CollectionUtils.isEmpty(structLongNumberList)) {
            sb.append(" and (");
            sb.append(" t2.fboid in (");
            sb.append(CommonOrgChartServiceHelper.buildSourceSql(permOrgIdWithOutSubs, pkTempTable));
            sb.append(")");
            sb.append(" or ");
            for (int i = 0; i < structLongNumberList.size(); i++) {
                sb.append(" t1.fstructlongnumber  LIKE ?");
                if (i < structLongNumberList.size() - 1) {
                    sb.append(" OR ");
                }
            }
            sb.append(" )");
        }

        if (!CollectionUtils.isEmpty(permOrgIdWithOutSubs) && CollectionUtils.isEmpty(structLongNumberList)) {
            sb.append(" and ");
            sb.append(" t2.fboid in (");
            sb.append(CommonOrgChartServiceHelper.buildSourceSql(permOrgIdWithOutSubs, pkTempTable));
            sb.append(")");
        }

        if (CollectionUtils.isEmpty(permOrgIdWithOutSubs) && !CollectionUtils.isEmpty(structLongNumberList)) {
            sb.append(" and (");
            for (int i = 0; i < structLongNumberList.size(); i++) {
                sb.append(" t1.fstructlongnumber  LIKE ?");
                if (i < structLongNumberList.size() - 1) {
                    sb.append(" OR ");
                }
            }
            sb.append(" )");
        }
        return sb.toString();
    }

    /**
     * get the card style ID of the card team organization
     *
     * @param orgWithSubLongStructNumbers  Organization node long number
     */
    public static Set<Long> getCardStyleIdsByTeamOrgWithSubIds(Set<String> orgWithSubLongStructNumbers) {
        // Reads every card style org entry marked as containing lower orgs, together with the
        // current long number of its org. A card style is kept when any of its long numbers
        // equals, is a prefix of, or extends a granted subtree long number. The query is not
        // limited by the permission set, so all entries are compared in memory.
        Map<Long, Set<String>> cardStyleIdStructLongNumbersMap = new HashMap<>();
        String sb = "select t1.fid,t2.fboid,t3.forgteamid,t3.fstructlongnumber from   t_homs_cardstyleorgentry t1 LEFT JOIN T_HAOS_ORGTEAM t2 on t1.fadminorgid " +
                "= t2.fid LEFT JOIN T_HAOS_ORGTEAMSTRUCT t3 on t2.fid = t3.forgteamid where t3.fiscurrentversion='1' and t1.fiscontainslower='1'";
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), sb, null)) {
            // Collect the struct long numbers of each card style, sorted with the longest first
            for (Row data : rs) {
                Long cardStyleId = data.getLong("fid");
                // Longest first, ties in text order: {'01!02', '01!02!03', '01!05'} iterates as
                // '01!02!03', '01!02', '01!05'. Equal strings compare as 0, so duplicates
                // collapse.
                Set<String> structLongNumbers = cardStyleIdStructLongNumbersMap.getOrDefault(cardStyleId, new TreeSet<>((o1, o2) -> {
                    // 长的在前,长度相同时，按照字典顺序排序(小的在前)
                    int n1 = o2.length() - o1.length();
                    int n2 = o1.compareTo(o2);
                    return n1 == 0 ? n2 : n1;
                }));
                structLongNumbers.add(data.getString("fstructlongnumber"));
                cardStyleIdStructLongNumbersMap.put(cardStyleId, structLongNumbers);
            }
        }
        // Filter permission-less card style Ids
        Set<Long> cardStyleIds = new HashSet<>();
        LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIdsByTeamOrgWithSubIds,cardStyleIdStructLongNumbersMap:" + JSONObject.toJSONString(cardStyleIdStructLongNumbersMap));
        cardStyleIdStructLongNumbersMap.forEach((cardStyleId, structLongNumbers) -> {
            for (String structLongNumber : structLongNumbers) {
                // The exact match is checked before the prefix scan; either one adds the style and
                // stops at the first hit.
                if (orgWithSubLongStructNumbers.contains(structLongNumber)) {
                    cardStyleIds.add(cardStyleId);
                    break;
                } else if (findInStrStartInSet(structLongNumber, orgWithSubLongStructNumbers)) {
                    cardStyleIds.add(cardStyleId);
                    break;
                }
            }
        });
        return cardStyleIds;
    }

    /**
     * Chart style counterpart of the card style lookup, limited to enabled, audited styles and
     * optionally to the given card dimensions, whose ids are written into the SQL text. An empty
     * long number set returns an empty set without querying.
     */
    public static Set<String> getChartStyleIdsByTeamOrgWithSubIds(Set<String> orgWithSubLongStructNumbers,
                                                                  List<Long> cardDimensionIds) {
        Set<String> chartStyleIds = new HashSet<>();
        if (CollectionUtils.isEmpty(orgWithSubLongStructNumbers)) {
            return chartStyleIds;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(
                "select t1.fid,t2.fboid,t3.forgteamid,t3.fstructlongnumber from   t_homs_chastyorgentry t1 LEFT JOIN "
                        + "T_HAOS_ORGTEAM t2 on t1.fadminorgid = t2.fid LEFT JOIN T_HAOS_ORGTEAMSTRUCT t3 on t2"
                        + ".fid = t3.forgteamid LEFT JOIN T_HOMS_CHARTSTYLE t5 on  t5.fid=t1.fid  where t3"
                        + ".fiscurrentversion='1' and t1.fiscontainslower='1' and t5.fenable='1' and t5.fstatus='C'");
        if (!CollectionUtils.isEmpty(cardDimensionIds)) {
            sb.append(" and t5.fcarddimensionid in (");
            for (int i = 0; i < cardDimensionIds.size(); i++) {
                sb.append(cardDimensionIds.get(i));
                if (i < cardDimensionIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }
        Map<String, Set<String>> chartStyleIdStructLongNumbersMap = new HashMap<>();
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chastyorgentry", new DBRoute("haos"), sb.toString(), null)) {
            for (Row data : rs) {
                String chartStyleId = data.getString("fid");
                // 排序
                Set<String> structLongNumbers = chartStyleIdStructLongNumbersMap.getOrDefault(chartStyleId,
                        new TreeSet<>((o1, o2) -> {
                            int n1 = o2.length() - o1.length();
                            int n2 = o1.compareTo(o2);
                            return n1 == 0 ? n2 : n1;
                        }));
                structLongNumbers.add(data.getString("fstructlongnumber"));
                chartStyleIdStructLongNumbersMap.put(chartStyleId, structLongNumbers);
            }
        }
        chartStyleIdStructLongNumbersMap.forEach((chartStyleId, structLongNumbers) -> {
            // 按长度从长到短依次匹配，命中即停止
            for (String structLongNumber : structLongNumbers) {
                if (orgWithSubLongStructNumbers.contains(structLongNumber)) {
                    chartStyleIds.add(chartStyleId);
                    break;
                }
                if (findInStrStartInSet(structLongNumber, orgWithSubLongStructNumbers)) {
                    chartStyleIds.add(chartStyleId);
                    break;
                }
            }
        });
        return chartStyleIds;
    }

    /**
     * 判断结构长编码与集合中任一长编码是否存在前缀关系
     */
    public static boolean findInStrStartInSet(String structLongNumber, Set<String> orgWithSubLongStructNumbers) {
        // True when one string is a prefix of the other, in either direction, and also when they
        // are equal: '01!02' matches '01!02!07', and '01!02!07' matches '01!02'.
        for (String orgWithSubLongStructNumber : orgWithSubLongStructNumbers) {
            if (structLongNumber.length() < orgWithSubLongStructNumber.length()
                    && orgWithSubLongStructNumber.startsWith(structLongNumber)) {
                return true;
            }
            if (structLongNumber.length() >= orgWithSubLongStructNumber.length()
                    && structLongNumber.startsWith(orgWithSubLongStructNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds enabled, audited chart styles linked directly to any of the given org boids, with one
     * '?' per id bound in the collection's iteration order. An empty collection returns an empty
     * set without querying.
     */
    public static Set<String> getChartStyleIdsByTeamOrgIds(Collection<Long> teamOrgIds, List<Long> cardDimensionIds) {
        Set<String> chartStyleIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(teamOrgIds)) {
            StringBuilder sb = new StringBuilder();
            sb.append(
                    "select DISTINCT a.fid,a.fadminorgid,b.fname  from t_homs_chastyorgentry a LEFT JOIN t_homs_chartstyle b on  a.fid=b.fid  left JOIN t_haos_orgteam c on a.fadminorgid=c.fid where b.fenable='1' and b.fstatus='C' ");
            if (!CollectionUtils.isEmpty(cardDimensionIds)) {
                sb.append(" and b.fcarddimensionid in (");
                for (int i = 0; i < cardDimensionIds.size(); i++) {
                    sb.append(cardDimensionIds.get(i));
                    if (i < cardDimensionIds.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(')');
            }
            // This fragment starts without a space and relies on the previous fragment ending in a
            // space or ')'.
            sb.append("and c.fboid in(");
            for (int i = 0; i < teamOrgIds.size(); i++) {
                sb.append('?');
                if (i < teamOrgIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
            try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chastyorgentry", new DBRoute("haos"), sb.toString(),
                    teamOrgIds.toArray())) {
                rs.forEach(data -> chartStyleIds.add(data.getString("fid")));
            }
        }
        return chartStyleIds;
    }

    /**
     * Card style counterpart of getChartStyleIdsByTeamOrgIds, which additionally requires fusage
     * '1'.
     */
    public static Set<Long> getCardStyleIdsByTeamOrgIds(Collection<Long> teamOrgIds) {
        Set<Long> cardStyleIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(teamOrgIds)) {
            StringBuilder sb = new StringBuilder();
            sb.append(
                    "select DISTINCT a.fid,a.fadminorgid,b.fname  from t_homs_cardstyleorgentry a LEFT JOIN t_homs_cardstyle b on  a.fid=b.fid  left JOIN t_haos_orgteam c on a.fadminorgid=c.fid where b.fenable='1' and b.fstatus='C' and b.fusage='1' and c.fboid in(");
            for (int i = 0; i < teamOrgIds.size(); i++) {
                sb.append('?');
                if (i < teamOrgIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
            try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), sb.toString(),
                    teamOrgIds.toArray())) {
                rs.forEach(data -> cardStyleIds.add(data.getLong("fid")));
            }
        }
        return cardStyleIds;
    }

    /**
     * Loads one chart style with its card styles; an empty or unknown id gives null.
     */
    public static ChartStyle getChartStyleById(String chartStyleId) {
        if (StringUtils.isEmpty(chartStyleId)) {
            return null;
        } else {
            return getChartStyles(Collections.singleton(chartStyleId)).get(chartStyleId);
        }
    }


    /**
     * Loads the requested chart style together with style '1004' in one query; the map holds
     * whichever of the two exist, and a null requested id is skipped by getChartStyles.
     */
    public static Map<String, ChartStyle> getChartStyleByIds(String chartStyleId) {
        List<String> chartStyleIds = new ArrayList<>();
        chartStyleIds.add(chartStyleId);
        chartStyleIds.add("1004");
        return getChartStyles(chartStyleIds);
    }

    /**
     * Collects what the chart page needs to show a saved scheme: date, matched chart style and the
     * '1004' style, eye flag, personal style info, selected classifications, org types and coop
     * rel types with their names, direction, orgs and the scheme itself. Selected id lists are
     * turned into id/name/number objects, and an empty selection yields an empty list rather than
     * all records.
     */
    public static Map<String, Object> getQueryShowParamsByScheme(OrgChartQueryParam orgChartQueryParam,
                                                                 FilterScheme defaultScheme) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("queryDate", getQueryDate(orgChartQueryParam));
        Map<String, ChartStyle> chartStyleMap = getChartStyleByIds(orgChartQueryParam.getChartStyleId());
        ChartStyle chartStyle = chartStyleMap.get(orgChartQueryParam.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        result.put("virtualorg_style", chartStyleMap.get("1004"));
        result.put("isShowEye", getIsShowEye(chartStyle, getDesensitizeFields(OrgChartConstants.ORG_CARDDISSION)));
        result.put("isOpenPersonalStyle", orgChartQueryParam.isOpenPersonalStyle() ? 1 : 0);
        result.put("hasPersonalStyle", !StringUtils.isEmpty(orgChartQueryParam.getPersonalStyleId()) ? 1 : 0);
        result.put("personalStyle", getPersonalStyleById(orgChartQueryParam.getPersonalStyleId()));
        result.put("showLevel", orgChartQueryParam.getShowLevel());
        if (!CollectionUtils.isEmpty(orgChartQueryParam.getTeamotclassify())) {
            List<Long> otclassifyIds = orgChartQueryParam.getTeamotclassify().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
            result.put("showOtclassifys", getOtClassifys(otclassifyIds));
        } else {
            result.put("showOtclassifys", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(orgChartQueryParam.getAdminOrgTypes())) {
            List<Long> adminOrgTypeIds = orgChartQueryParam.getAdminOrgTypes().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
            result.put("showAdminOrgTypes", getAdminOrgTypes(adminOrgTypeIds));
        } else {
            result.put("showAdminOrgTypes", new ArrayList<>());
        }
        if (!CollectionUtils.isEmpty(orgChartQueryParam.getCoopRelTypes())) {
            List<Long> cooprelTypeIds = orgChartQueryParam.getCoopRelTypes().stream().map(Long::parseLong)
                    .collect(Collectors.toList());
            result.put("showCooprelTypes", getCoopRelTypes(cooprelTypeIds));
        } else {
            result.put("showCooprelTypes", new ArrayList<>());
        }
        result.put("orgchartdirection", orgChartQueryParam.getOrgChartDirection());
        result.put("orgs", getOrgInfo(orgChartQueryParam.getOrgs()));
        result.put("showScheme", defaultScheme);
        return result;
    }

    /**
     * Returns id, name and number for the given orgs found in the org structure view numbered
     * '21'. Orgs missing from that view are omitted, and empty input gives an empty list.
     */
    public static List<JSONObject> getOrgInfo(List<String> orgs) {
        if (!CollectionUtils.isEmpty(orgs)) {
            List<Long> orgIds = Lists.newArrayListWithExpectedSize(orgs.size());
            orgs.forEach(org -> {
                orgIds.add(Long.valueOf(org));
            });
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter orgFilter = new QFilter("org.id", "in", orgIds);
            DynamicObject[] dys = helper.query("org", new QFilter[]{viewFilter, orgFilter});
            if (ArrayUtils.isEmpty(dys)) {
                return new ArrayList<>();
            }
            List<JSONObject> orgInfos = Lists.newArrayListWithExpectedSize(dys.length);
            Stream.of(dys).forEach(dy -> {
                JSONObject orgInfo = new JSONObject();
                orgInfo.put("id", dy.getString("org.id"));
                orgInfo.put("name", dy.getString("org.name"));
                orgInfo.put("number", dy.getString("org.number"));
                orgInfos.add(orgInfo);
            });
            return orgInfos;
        }
        return new ArrayList<>();
    }

    /**
     * Null ids are dropped and the rest must parse as longs; full objects are loaded so their
     * entry collections can be read.
     */
    public static Map<String, ChartStyle> getChartStyles(Collection<String> chartStyleIds) {
        if (CollectionUtils.isEmpty(chartStyleIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
        List<Long> chartStyleIdList = chartStyleIds.stream().filter(Objects::nonNull).map(Long::parseLong)
                .collect(Collectors.toList());
        QFilter chartStyleIdFilter = new QFilter("id", "in", chartStyleIdList);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{chartStyleIdFilter});
        return getChartStyleMap(dynamicObjects);
    }

    public static DynamicObject[] queryBaseData(String formId, QFilter[] qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        return serviceHelper.query(qFilters);
    }

    /**
     * 给图形样式带卡片
     */
    public static Map<String, ChartStyle> getChartStyleMap(DynamicObject[] dynamicObjects) {
        // Works in two passes. The first builds each ChartStyle and gathers all referenced card
        // style ids, so toCardStyle loads them in one query. The second attaches the loaded card
        // styles in entry order. A card style id with no loaded row is skipped, and if two card
        // styles share a dimension, the later one wins in the dimension map.
        List<String> cardStyleIdList = new ArrayList<>();
        List<ChartStyle> chartStyles = new ArrayList<>();
        Map<String, ChartStyle> chartStyleIdChartStyleMap = new HashMap<>();
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            Stream.of(dynamicObjects).forEach(dy -> {
                ChartStyle chartStyle = getChartStyle(dy);
                chartStyles.add(chartStyle);
                cardStyleIdList.addAll(chartStyle.getCardStyleIds());
            });
            Map<String, CardStyle> cardStyleMap = toCardStyle(cardStyleIdList);
            chartStyles.forEach(chartStyle -> {
                List<CardStyle> cardStyles = new ArrayList<>();
                Map<String, CardStyle> carddimensionIdCardStyleMap = new HashMap<>();
                chartStyle.getCardStyleIds().forEach(cardStyleId -> {
                    CardStyle cardStyle = cardStyleMap.get(cardStyleId);
                    if (cardStyle != null) {
                        cardStyles.add(cardStyle);
                        carddimensionIdCardStyleMap.put(cardStyle.getCarddimensionId(), cardStyle);
                    }
                });
                chartStyle.setCardStyles(cardStyles);
                chartStyle.setCarddimensionIdCardStyleMap(carddimensionIdCardStyleMap);
                chartStyleIdChartStyleMap.put(chartStyle.getId(), chartStyle);
            });
        }
        return chartStyleIdChartStyleMap;
    }

    private static ChartStyle getChartStyle(DynamicObject dy) {
        ChartStyle chartStyle = new ChartStyle();
        chartStyle.setId(dy.getString("id"));
        chartStyle.setName(dy.getString("name"));
        chartStyle.setNumber(dy.getString("number"));
        // Card style ids keep entry order, which later decides the order of the style's card list.
        DynamicObjectCollection chartstyleentry = dy.getDynamicObjectCollection("chartstyleentry");
        List<String> cardStyleIds = new ArrayList<>();
        chartstyleentry.forEach(entry -> {
            cardStyleIds.add(entry.getString("cardstyle.id"));
        });
        chartStyle.setCardStyleIds(cardStyleIds);
        List<Long> matchOrgIds = new ArrayList<>();
        // matchOrgIds holds the admin org ids linked to the style.
        DynamicObjectCollection chastyorgentry = dy.getDynamicObjectCollection("chastyorgentry");
        chastyorgentry.forEach(entry -> {
            matchOrgIds.add(entry.getLong("adminorg.id"));
        });
        chartStyle.setMatchOrgIds(matchOrgIds);
        return chartStyle;
    }

    /**
     * Batch-loads card styles by id after dropping nulls. The map key is the id text, which
     * matches the text ids gathered from chart style entries.
     */
    public static Map<String, CardStyle> toCardStyle(List<String> cardStyleIdList) {
        Map<String, CardStyle> cardStyleIdCardStyleMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(cardStyleIdList)) {
            List<Long> cardStyleIds = cardStyleIdList.stream().filter(Objects::nonNull).map(Long::parseLong)
                    .collect(Collectors.toList());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_cardstyle");
            QFilter cardStyleIdFilter = new QFilter("id", "in", cardStyleIds);
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{cardStyleIdFilter});
            Stream.of(dynamicObjects).forEach(dy -> {
                CardStyle cardStyle = getCardStyle(dy);
                cardStyleIdCardStyleMap.put(cardStyle.getId(), cardStyle);
            });
        }
        return cardStyleIdCardStyleMap;
    }

    private static CardStyle getCardStyle(DynamicObject dy) {
        CardStyle cardStyle = new CardStyle();
        cardStyle.setId(dy.getString("id"));
        cardStyle.setName(dy.getString("name"));
        cardStyle.setNumber(dy.getString("number"));
        cardStyle.setCarddimensionId(dy.getString("carddimension.id"));
        cardStyle.setCarddimensionName(dy.getString("carddimension.name"));
        cardStyle.setBackgroundcolor(dy.getString("backgroundcolor"));
        cardStyle.setBordercolor(dy.getString("bordercolor"));
        cardStyle.setTopbordercolor(dy.getString("topbordercolor"));
        DynamicObjectCollection cardEntryEntity = dy.getDynamicObjectCollection("cardentryentity");
        List<CardStyleField> cardStyleFields = new ArrayList<>();
        List<String> cardStyleFieldNames = new ArrayList<>();
        // contentadaptation is a card-level flag copied into every field as 1 or 0.
        int contentAdaptation = dy.getBoolean("contentadaptation") ? 1 : 0;
        cardEntryEntity.forEach(entry -> {
            CardStyleField cardStyleField = getCardStyleField(contentAdaptation, entry);

            cardStyleFieldNames.add(cardStyleField.getFieldidentifier());
            cardStyleFields.add(cardStyleField);
        });
        cardStyle.setCardStyleFieldNames(cardStyleFieldNames);
        cardStyle.setCardStyleFields(cardStyleFields);
        return cardStyle;
    }

    /**
     * Copies layout and content settings from one card entry, with the before text, after text and
     * content name in the current locale. The content's sampledate text is also split on '!' into
     * sampledates, so 'A!B!C' yields three values, and an empty sampledate leaves sampledates
     * unset.
     */
    public static CardStyleField getCardStyleField(int contentAdaptation, DynamicObject entry) {
        CardStyleField cardStyleField = new CardStyleField();
        cardStyleField.setId(entry.getString("id"));
        cardStyleField.setCardcontentid(entry.getString("cardcontentid.id"));
        cardStyleField.setFieldidentifier(entry.getString("cardcontentid.fieldidentifier"));
        cardStyleField.setEntityidentifier(entry.getString("cardcontentid.entityidentifier"));
        cardStyleField.setBeforecontent(entry.getLocaleString("beforecontent").getLocaleValue());
        cardStyleField.setAftercontent(entry.getLocaleString("aftercontent").getLocaleValue());
        cardStyleField.setRows(entry.getString("rows"));
        cardStyleField.setWordsize(entry.getString("wordsize"));
        cardStyleField.setBold(entry.getBoolean("bold") ? 1 : 0);
        cardStyleField.setXcoordinate(entry.getInt("xcoordinate"));
        cardStyleField.setYcoordinate(entry.getInt("ycoordinate"));
        cardStyleField.setWide(entry.getInt("wide"));
        cardStyleField.setHigh(entry.getInt("high"));
        cardStyleField.setFontjustification(entry.getString("fontjustification"));
        cardStyleField.setContentadaptation(contentAdaptation);
        cardStyleField.setName(entry.getDynamicObject("cardcontentid").getLocaleString("name").getLocaleValue());
        //取值范围,字段范围
        cardStyleField.setSampledate(entry.getString("cardcontentid.sampledate"));
        if (!StringUtils.isEmpty(cardStyleField.getSampledate())) {
            cardStyleField.setSampledates(cardStyleField.getSampledate().split("!"));
        }
        return cardStyleField;
    }

    /**
     * Returns the style with the smallest number in text order, skipping ignoreChartStyleId, or
     * null when none remain. ignoreChartStyleId must be non-null, and because numbers compare as
     * strings, '10' sorts before '9'.
     */
    public static ChartStyle findBestMatchChartStyle(Map<String, ChartStyle> chartStyleIdChartStyleMap,
                                                     String ignoreChartStyleId) {
        List<ChartStyle> chartStyles = chartStyleIdChartStyleMap.values().stream()
                .filter(s -> !ignoreChartStyleId.equals(s.getId())).sorted(Comparator.comparing(ChartStyle::getNumber))
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(chartStyles) ? null : chartStyles.get(0);
    }

    /**
     * Returns enabled team classifications as id/name/number objects; with no ids given, all
     * enabled ones are returned.
     */
    public static List<JSONObject> getOtClassifys(Collection<Long> otClassifyIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_otclassify");
        QFilter filter = new QFilter("enable", "=", "1");
        if (!CollectionUtils.isEmpty(otClassifyIds)) {
            QFilter idFilter = new QFilter("id", "in", otClassifyIds);
            filter.and(idFilter);
        }
        DynamicObject[] dynamicObjects = helper.query(filter.toArray());
        List<JSONObject> otClassifies = new ArrayList<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            JSONObject otClassify = new JSONObject();
            otClassify.put("id", dy.getString("id"));
            otClassify.put("name", dy.getString("name"));
            otClassify.put("number", dy.getString("number"));
            otClassifies.add(otClassify);
        });
        return otClassifies;
    }

    /**
     * 查询有权限的组织类型
     *
     * @param adminOrgTypeIds 指定的组织类型ID，为空时按权限查询
     */
    public static List<JSONObject> getAdminOrgTypes(Collection<Long> adminOrgTypeIds) {
        //查询组织类型
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
        // Returns audited org types, enabled or not. With ids given, those ids are returned.
        // Without ids, a user lacking full permission sees only the types shared to their default
        // orgs, or nothing when they have none, while full permission sees all types.
        QFilter filter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(enableFilter);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        if (!CollectionUtils.isEmpty(adminOrgTypeIds)) {
            QFilter idFilter = new QFilter("id", "in", adminOrgTypeIds);
            filter.and(idFilter);
            DynamicObject[] objects = helper.query(new QFilter[]{filter});
            dynamicObjects.addAll(Arrays.asList(objects));
        }else{
            //增加权限控制
            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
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

    /**
     * Returns coop rel types with enable '1' or '0' and no status condition; no ids means all of
     * them.
     */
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
        // showAllArea is passed through to the repository, which selects the user's struct
        // projects.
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
     * Returns the ids of the admin org types getAdminOrgTypes(null) gives for the current user.
     */
    public static List<String> getAdminOrgTypeIds(List<Long> orgIds) {
        // 查询组织类型过滤
        return getAdminOrgTypes(null).stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
    }

    /**
     * Maps each org team id in the collection to its ChartOrgInfo. Rows are grouped by otclassify
     * and only the '1010' group is looked up, so teams whose boid is outside that group get no
     * entry. Those teams then fall back in wrapTreeNode and getRootTreeNode.
     */
    public static Map<Long, ChartOrgInfo> getOrgTeamOrgType(DynamicObjectCollection treeViewCollection, java.util.Date queryDate){
        // key是组织团队ID
        Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap = new HashMap<>();
        // key是组织团队ID
        Map<Long, Long> orgTeamIdOrgIdMap = new HashMap<>();
        for (DynamicObject dynamicObject : treeViewCollection) {
            orgTeamIdOrgIdMap.put(dynamicObject.getLong("orgteam.id"),dynamicObject.getLong("orgteam.boid"));
        }
        // 按照组织类别来分类，如果有 客户 供应商 等其他基础资料，可以在此分支特殊处理
        // 常规组织，组织分类为 1010
        Map<String, Set<Long>> otClassifyIdBoIds = treeViewCollection.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("orgteam.otclassify"),
                        Collectors.mapping(dy -> dy.getLong("orgteam.boid"),
                                Collectors.toSet())));

        otClassifyIdBoIds.forEach((otClassifyId, orgBoIds) -> {
            if ("1010".equals(otClassifyId)) {
                // 常规组织，根据Id过滤查询模型中的组织详细信息， 再根据组织详细表里面的 组织类型获取IDs
                Map<Long, ChartOrgInfo> adminOrgInfo = getAdminOrgInfo(queryDate, orgTeamIdOrgIdMap, orgBoIds);
                orgTeamIdOrgTypeMap.putAll(adminOrgInfo);
            }
        });
        return orgTeamIdOrgTypeMap;
    }

    /**
     * Loads detail and sort rows for the given boids on the date, ignoring enable, and builds a
     * ChartOrgInfo for each team whose boid has a detail row; index stays unset without a sort
     * row. On the new chart, each non-default filter's identifier is also read from the detail row
     * into otherInfo, which isMatchCondition later compares against the selected values.
     */
    private static Map<Long, ChartOrgInfo> getAdminOrgInfo(Date queryDate, Map<Long, Long> orgTeamIdOrgIdMap, Set<Long> orgBoIds) {
        QFilter queryDateFilter = OrgChartServiceHelper.getBaseCommonWithoutEnableFilter(queryDate);
        List<ChartFilterConfig> chartFilterConfigList = null;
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
        List<ChartFilterConfig> finalChartFilterConfigList = chartFilterConfigList;
        orgTeamIdOrgIdMap.forEach((orgTeamId, orgId) -> {
            DynamicObject orgType = orgIdOrgTypeMap.get(orgId);
            ChartOrgInfo chartOrgInfo = new ChartOrgInfo();
            if (orgType != null) {
                chartOrgInfo.setId(orgId + "");
                chartOrgInfo.setName(orgType.getString("name"));
                chartOrgInfo.setNumber(orgType.getString("number"));
                chartOrgInfo.setOrgType(orgType.getString("adminorgtype"));
                chartOrgInfo.setIsvirtualorg(orgType.getString("isvirtualorg"));
                DynamicObject orgSortCode = orgIdOrgSortCodeMap.get(orgId);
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

    /**
     * Keyed by adminorg id; if several sort rows match one org, the last row read wins.
     */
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
                orgIdOrgSortCodeMap.put(orgSortCode.getLong("adminorg"), orgSortCode);
            }
        }
        return orgIdOrgSortCodeMap;
    }

    /**
     * The select list is the base fields plus each extension filter's identifier, so those
     * identifiers must be fields of the detail entity. Results are keyed by boid, and the last row
     * wins.
     */
    private static Map<Long, DynamicObject> getAdminOrgBaseInfo(Set<Long> orgBoIds, QFilter queryDateFilter, List<ChartFilterConfig> chartFilterConfigList) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        StringBuilder sb = new StringBuilder();
        String selectFields = "id,boid,name,number,adminorgtype,isvirtualorg";
        sb.append(selectFields);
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
                orgIdOrgTypeMap.put(dynamicObject.getLong("boid"), dynamicObject);
            }
        }
        return orgIdOrgTypeMap;
    }

    /**
     * Builds filter configs for one card dimension, including each config's enum entries as name
     * to value; no configs give an empty list.
     */
    public static List<ChartFilterConfig> getChartFilterConfigList(Long cardDimensionId) {
        // 查询维度配置
        QFilter qFilter = new QFilter("carddimension", "=", cardDimensionId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_chartfilterconfig");
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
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
        // Checks the root, then all direct children, before recursing into each child in order, so
        // a qualifying child at depth one wins over a qualifying grandchild under an earlier
        // sibling. A node qualifies when its org is in orgIds and, without full permission, its
        // boid is also in permOrgIds. Children must be OrgChartTreeNode instances, and their boids
        // must be numeric.
        if (rootNode == null) {
            return null;
        }

        if (hasAllOrgPerm) {
            if (orgIds.contains(rootNode.getOrg())) {
                return rootNode;
            }
        } else if (permOrgIds.contains(Long.parseLong(rootNode.getBoid())) && orgIds.contains(rootNode.getOrg())) {
            return rootNode;
        }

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
                OrgChartTreeNode permOrgNode = findFirstPermOrgNode(treeNode, permOrgIds, orgIds, hasAllOrgPerm);
                if (permOrgNode != null) {
                    return permOrgNode;
                }
            }
        }

        return null;
    }

    public static void addOperateLog(DynamicObject dynamicObject, int operateType) {

        // Writes an app log entry for the object's form under the current user; operateType 1
        // records a save and any other value records an update, each with localized labels.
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
        // Returns a placeholder node when the platform root org has no detail row with initstatus
        // '2', and null once it has one.
        QFilter orgIdFilter = new QFilter("id", "=", PlatformRootUtils.getLongRootIdOfPlatform());
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        DynamicObject dynamicObject = HRBaseDaoFactory.getInstance("haos_adminorgdetail").queryOne(new QFilter[]{orgIdFilter, initStatusFilter}, null);
        if (dynamicObject == null) {
            return new OrgChartTreeNode("", "notInit100000", ResManager.loadKDString("未初始化根组织", "OrgChartServiceHelper_5", "odc-homs-business", new Object[0]), false);
        }
        return null;
    }

    /**
     * 根据表单标识和用户 获取方案，如果有filter 还需要将方案与架构方案TYPE过滤
     */
    public static List<FilterScheme> getSchemeWithFilter(String formId, String userId, boolean isDecode, String structProjectId) {
        // Returns the user's schemes for formId in the reversed order getScheme produces. With a
        // struct project id, a scheme is kept only when it is linked to that project in
        // homs_strprotofilter, and that link table is read for the current request user, not for
        // userId. An empty form id or user id returns an empty list.
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
            return new ArrayList<>();
        }
        List<FilterScheme> schemes = getScheme(formId, userId, isDecode);
        if (HRStringUtils.isEmpty(structProjectId)) {
            return schemes;
        }
        // 查询当前架构方案类型下有方案测试
        Set<String> schemeIds = getSchemesWithFilter(structProjectId);
        return schemes.stream().filter(scheme -> schemeIds.contains(scheme.getId())).collect(Collectors.toList());
    }

    /**
     * Returns null when the user has no default scheme or when that scheme is not linked to the
     * struct project. Here structProjectId must be numeric, while getSchemeWithFilter skips the
     * link check when it is empty.
     */
    public static FilterScheme getDefaultSchemeWithFilter(String formId,String userId,String structProjectId) {
        FilterScheme defaultScheme = getDefaultScheme(formId, userId);
        // 查询当前架构方案类型下有方案测试
        if (defaultScheme == null) {
            return null;
        }
        Set<String> schemeIds = getSchemesWithFilter(structProjectId);
        if (schemeIds.contains(defaultScheme.getId())) {
            return defaultScheme;
        }
        return null;
    }

    private static Set<String> getSchemesWithFilter(String structProjectId) {
        HRBaseServiceHelper structureSchemeHelper = new HRBaseServiceHelper("homs_strprotofilter");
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
        // With isDecode, each scheme's Base64 body is replaced by the first value of the first
        // row's FieldName, which is the JSON that analyzeScheme parses. The list is then reversed
        // in place.
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(userId)) {
            return new ArrayList<>();
        }
        SchemeQuery schemeQuery = new SchemeQuery();
        List<FilterScheme> filterSchemes = schemeQuery.getScheme(formId, userId);
        if (isDecode) {
            filterSchemes.forEach(filterScheme -> {
                List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(filterScheme.getScheme());
                filterScheme.setScheme(rows.get(0).get("FieldName").get(0).toString());
            });
        }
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

    /**
     * Decodes the serialized scheme rows and parses the first row's first FieldName value as
     * OrgChartQueryParam. It expects the raw serialized scheme, so a scheme already decoded by
     * getScheme with isDecode true cannot be passed here.
     */
    public static OrgChartQueryParam analyzeScheme(FilterScheme filterScheme) {
        if (filterScheme == null) {
            return null;
        }
        String scheme = filterScheme.getScheme();
        List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(scheme);
        scheme = rows.get(0).get("FieldName").get(0).toString();
        return JSONObject.parseObject(scheme, OrgChartQueryParam.class);
    }

    /**
     * Selects the structure row of the org team whose boid is rootId under the given filter, with
     * team number and name aliased as number and name, which is how the tree builders read them.
     */
    public static DynamicObject getRootDynByRootId(QFilter qFilter, Long rootId){
        String selectFields = "id,orgteam.id,orgteam.number number, orgteam.boid ,orgteam.org,orgteam.name name,orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter[] filters = {new QFilter("orgteam.boid", "=", rootId), qFilter};
        return serviceHelper.queryOriginalOne(selectFields,filters);
    }

    /**
     * Checks the saved scheme and returns the names of its invalid parts, each followed by "、";
     * an empty string means the scheme is valid.
     */
    public static String checkScheme(SearchChartData schemeSearchChartData, String rootId, AuthorizedOrgResultWithSub permOrgResultWithSub, HasPermOrgResult permOrg, String structProjectId) {
        // Each failed check adds one localized label and a separator. The checks fail when the
        // chart style is unknown or not visible to the user (style '1001' always counts as
        // visible), when the root org is missing on the date or not permitted, when a personal
        // style id is set but no longer exists, and when the selected org types, orgs or coop rel
        // types are not all available. An empty chart style id is looked up as 0.
        QFilter defaultFilter = getDefaultFilter(schemeSearchChartData.getDateField());
        DynamicObject rootDyn = null;
        LOG.info("rootId:{}", rootId);
        // The struct project condition is added to the shared filter before the root lookup, so
        // structProjectId must be numeric.
        defaultFilter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        if (!StringUtils.isEmpty(rootId)) {
            rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
        }
        StringBuilder sb = new StringBuilder();
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        chartStyleIds.add("1001");
        QFilter chartStyleIdFilter = new QFilter("id", "in", StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0L : Long.parseLong(schemeSearchChartData.getChartStyleId()));
        DynamicObject[] dynamicObjects = queryBaseData("homs_chartstyle", new QFilter[]{chartStyleIdFilter});
        if (ArrayUtils.isEmpty(dynamicObjects) || !chartStyleIds.contains(schemeSearchChartData.getChartStyleId())) {
            sb.append(ResManager.loadKDString("\u7ed3\u6784\u56fe\u6837\u5f0f", "OrgChartServiceHelper_8", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        if (rootDyn == null || !checkRootDynPerm(permOrg, rootDyn, permOrgResultWithSub, schemeSearchChartData.getDateField(), structProjectId)) {
            sb.append(ResManager.loadKDString("\u67e5\u8be2\u7ec4\u7ec7", "OrgChartServiceHelper_9", "odc-homs-business", new Object[0]));
            sb.append("\u3001");
        }
        String personalStyleId = schemeSearchChartData.getPersonalStyleId();
        // A personal style id of 0 counts as none and is not checked.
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
     * True when every selected coop rel type is among those available for the default team
     * classification under the user's permissions. An empty selection is true, because containsAll
     * of nothing holds.
     */
    private static boolean teamCoopRelTypeIsExist(List<String> coopRelTypes) {
        QFilter teamCoopRelTypeFilters = OrgChartServiceHelper.getTeamCoopRelTypeFilters(Collections.singleton(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");
        DynamicObject[] query = helper.query(teamCoopRelTypeFilters.toArray());
        Set<String> ids = Arrays.stream(query).map(dy -> dy.getString("id")).collect(Collectors.toSet());
        return ids.size() >= coopRelTypes.size() && ids.containsAll(coopRelTypes);

    }

    /**
     * Passes when either result grants full permission. Otherwise the root's org must be
     * permitted, and the root must then be a single-org grant by boid or lie under a subtree
     * grant, tested by its long number starting with a granted long number. Example: the grant
     * '01!02' admits root '01!02!05' but not '01!03'.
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

        // The Long from the list is unboxed against the long value, so the ids compare by value.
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
     * False for an empty selection and true for any selection under full permission; otherwise
     * every selected org must be permitted. Ids must parse as longs.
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
     * An empty selection fails. Otherwise every selected type id must be among the text ids of the
     * types getAdminOrgTypeFilter allows.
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
     * Keeps the text after the last '!' of each long number: '01!02!07' gives '07', a value
     * without '!' is kept whole, and a value ending in '!' adds nothing.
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

    /**
     * Builds a list filter container bound to the view and formId, using the list filter model
     * class.
     */
    public static FilterContainer getFilterContainer(IFormView view, String formId) {
        FilterContainer filterContainer = new FilterContainer();
        filterContainer.setFilterModelClassName(ListFilterModel.class.getName());
        filterContainer.setBillFormId(formId);
        filterContainer.setView(view);
        return filterContainer;
    }

    /**
     * Gathers the first-load data for the org chart page: optional operation permission flags, the
     * user's decoded schemes for the struct project, struct project types, the default team
     * classification, admin org types and desensitized field names.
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
     * Only the three card dimensions tested here are checked, and each only for personname, which
     * maps to hrpi_person.name. personname is returned when the privacy center marks that field as
     * desensitized in list context, and any other dimension gives an empty list.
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
     * Returns '1' when some card of the style shows a desensitized field and the user may click to
     * view person names, and '0' otherwise, including for a null style or no desensitized fields.
     * The click-view check repeats for each card until a match is found.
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
     * Stores 1 or 0 for three org chart operation permissions of the current user, each checked
     * against a fixed permission item id within the org chart app.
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

    /**
     * Reads coop relations that are enabled and valid on the date for the first selected coop rel
     * type only; the list must be non-empty and numeric.
     */
    public static DynamicObjectCollection getAllCoopRelInfos(List<String> coopRelTypes, Date queryDate) {
        HRBaseServiceHelper coopRelHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter baseCommonFilter = OrgChartServiceHelper.getBaseCommonFilterWithDate(queryDate);
        baseCommonFilter.and(new QFilter("coopreltype", "in", Long.parseLong(coopRelTypes.get(0))));
        return coopRelHelper.queryOriginalCollection("id,org.id,org.org,coopreltype.id,cooporgteam.id,cooporgteam.org", new QFilter[]{baseCommonFilter});
    }

    /**
     * Same as getAllCoopRelInfos, limited to relations whose org is orgTeamId.
     */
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
     * then each partner not yet expanded is visited in turn. A partner is therefore added both when listed and when
     * visited. With A→{B} and no partners for B, the list becomes [A, B, B]. Only nodes that have
     * partners get an entry in orgIdCoopOrgIdsMap.
     */
    public static void findCoopOrgIds(Map<Long, Set<Long>> orgIdCoopOrgIdsAllMap, Map<Long, Set<Long>> orgIdCoopOrgIdsMap, final List<Long> coopRelNodeIds, long startNodeId) {
        Set<Long> coopOrgIds = orgIdCoopOrgIdsAllMap.get(startNodeId);
        coopRelNodeIds.add(startNodeId);
        if (!CollectionUtils.isEmpty(coopOrgIds)) {
            coopRelNodeIds.addAll(orgIdCoopOrgIdsAllMap.get(startNodeId));
            orgIdCoopOrgIdsMap.put(startNodeId, coopOrgIds);
            // orgIdCoopOrgIdsMap also serves as the visited set: a partner already expanded is not
            // walked again, which stops cycles such as A→B→A because A is recorded before its
            // partners are visited.
            for (Long coopRelNodeId : coopOrgIds) {
                if (orgIdCoopOrgIdsMap.containsKey(coopRelNodeId)) {
                    continue;
                }
                findCoopOrgIds(orgIdCoopOrgIdsAllMap, orgIdCoopOrgIdsMap, coopRelNodeIds, coopRelNodeId);
            }
        }
    }


    public static void buildCoopRelOrgTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, Map<Long, DynamicObject> orgIdOrgMap, OrgChartTreeNode rootNode, List<OrgChartTreeNode> orgChartTreeNodes) {
        buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, rootNode, orgChartTreeNodes, new HashSet<>());
    }

    /**
     * A partner that is already an ancestor on the current path is skipped, so partners that list each other do not recurse forever.
     */
    private static void buildCoopRelOrgTreeNode(Map<Long, Set<Long>> orgIdCoopOrgIdsMap, Map<Long, ChartOrgInfo> orgTeamIdOrgTypeMap, Map<Long, DynamicObject> orgIdOrgMap, OrgChartTreeNode rootNode, List<OrgChartTreeNode> orgChartTreeNodes, Set<Long> pathOrgIds) {
        long rootId = Long.parseLong(rootNode.getId());
        Set<Long> coopOrgIds = orgIdCoopOrgIdsMap.get(rootId);
        if (!CollectionUtils.isEmpty(coopOrgIds)) {
            pathOrgIds.add(rootId);
            List<TreeNode> children = new ArrayList<>();
            for (Long coopOrgId : coopOrgIds) {
                DynamicObject dynamicObject = orgIdOrgMap.get(coopOrgId);
                if (dynamicObject != null && !pathOrgIds.contains(coopOrgId)) {
                    OrgChartTreeNode treeNode = wrapTreeNode(dynamicObject, orgTeamIdOrgTypeMap);
                    // The parent id is set to the node whose partner this is, not to the row's own
                    // parentorgteam.
                    treeNode.setParentid(rootNode.getId() + "");
                    orgChartTreeNodes.add(treeNode);
                    children.add(treeNode);
                    buildCoopRelOrgTreeNode(orgIdCoopOrgIdsMap, orgTeamIdOrgTypeMap, orgIdOrgMap, treeNode, orgChartTreeNodes, pathOrgIds);
                }
            }
            // Removing the id after the loop lets the same partner appear again on a different
            // branch, where it is not an ancestor.
            pathOrgIds.remove(rootId);
            rootNode.setChildren(children);
        }
    }

    /**
     * Breadth-first walk that counts tree depth: a lone root gives 1, a root with children gives
     * 2, and so on; null children are skipped.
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
     * Returns the org ids of the org structure view numbered '21', or an empty list when there are
     * none.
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
     * Walks the target's ancestor long numbers from nearest to farthest and returns the first one
     * whose structure row under qFilter has a boid present as a node in treeModel. The result is
     * the nearest such ancestor, or null when none is in the tree.
     */
    public static String findTopParentStructLongNumber(String targetStructLongNumber, ITreeModel treeModel, QFilter qFilter) {
        List<String> allParentStructLongNumbers = getAllParentStructLongNumbers(targetStructLongNumber);
        String selectStructFields = "id,orgteam.id,orgteam.number,orgteam.boid ,orgteam.org, structlongnumber, parentorgteam,orgteam.name name,orgteam.otclassify, isleaf,level";
        IHRBaseDao structInstance = HRBaseDaoFactory.getInstance("haos_adminorgstructure");
        QFilter orgTeamIdFilter = new QFilter("structlongnumber", "in", allParentStructLongNumbers);
        DynamicObjectCollection belongAdminOrgStructCollection = structInstance.queryColl(selectStructFields, new QFilter[]{orgTeamIdFilter, qFilter}, null);
        Map<String, DynamicObject> structLongNumberOrgMap = new HashMap<>();
        belongAdminOrgStructCollection.forEach(dy -> {
            structLongNumberOrgMap.put(dy.getString("structlongnumber"), dy);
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
     * Strips one '!' segment at a time: '01!02!03' gives ['01!02', '01']. The loop stops when no
     * '!' remains after the first character, so a value without '!' or one starting with '!' gives
     * an empty list.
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

    public static String getOrgChildCountSql(Date queryDate, Set<Long> parentIds, List<Long> otClassifyIds) {
        return getOrgChildCountSql(queryDate, parentIds, otClassifyIds, null);
    }

    /**
     * Counts structure rows per parent id that are valid on the date in both the structure and
     * team tables. Placeholders are four dates (structure start and end, team start and end)
     * followed by one per parent id, which is the order queryOrgChildCount binds them.
     * Classification ids and the struct project id are written into the text and add none. With no
     * parent ids, every parent is counted.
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
        // SqlBuilder keeps each value next to its fragment, so the parameters stay in step with
        // the SQL without a separate list. An empty permitted list adds no boid condition, so all
        // children are counted. otClassifyIds and permOrgResultWithSub must be non-null, because
        // their sizes are logged.
        LOG.info("otClassifyIds = {},permOrgResultWithSub = {}", otClassifyIds.size(), permOrgResultWithSub.size());
        SqlBuilder sb = new SqlBuilder();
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
            sb.append(" and t1.fstructprojectid = ? ", new Object[]{Long.parseLong(structProjectId)});
        }
        if (!CollectionUtils.isEmpty(otClassifyIds)) {
            sb.appendIn("and t2.fotclassify", Lists.newArrayList(otClassifyIds));
        }
        if (!CollectionUtils.isEmpty(parentIds)) {
            sb.appendIn("and t1.fparentid", Lists.newArrayList(parentIds));
        }
        if (!permOrgResultWithSub.isEmpty()) {
            sb.appendIn("and t2.fboid ", Lists.newArrayList(permOrgResultWithSub));
        }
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
        // Binds the four dates and then the parent ids in the set's own iteration order, the same
        // order in which getOrgChildCountSql writes one '?' per id. Result keys are parent ids as
        // text, and a parent without children has no entry, so callers default to 0.
        List<Object> params = new ArrayList<>(16);
        params.add(queryDate);
        params.add(queryDate);
        params.add(queryDate);
        params.add(queryDate);
        params.addAll(parentIds);
        String sql = getOrgChildCountSql(queryDate, parentIds, otClassifyIds, structProjectId);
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
        // Same result shape as queryOrgChildCount, but only children whose team boid is in the
        // permitted list are counted when that list is non-empty.
        SqlBuilder sql = getOrgChildCountSqlWithPerm(queryDate, parentIds, otClassifyIds, structProjectId, permOrgResultWithSub);
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(parentIds.size());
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
        // Marks the payload with code '200' and an empty error message.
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
        // The current time is added, so two calls with the same data still set different payloads.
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
        // Reports a change when the dates differ by calendar day (a null date counts as changed),
        // when the new org list is empty, or when the lists differ by containment or size.
        // Example: new ['1','2'] and old ['2','1'] are unchanged, while new ['1','1'] and old
        // ['1','2'] are reported as changed through containsAll.
        boolean dateChanged = !isEquals(newDate, oldDate);
        boolean orgsChanged = CollectionUtils.isEmpty(newOrgIds) || !newOrgIds.containsAll(oldOrgIds) || (newOrgIds.size() != oldOrgIds.size());
        return dateChanged || orgsChanged;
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
        // Sets isUphole to '1' when the root may show an upward arrow. Without coop rel type
        // '1010' selected, the arrow depends on getOrgTeamCoopOregTeamId finding a visible coop
        // partner. With it, the root needs a parent id other than '0' and a known parent org that
        // is among the selected orgs, and without full permission the parent id must also be
        // permitted. A null root is left unchanged.
        if (orgChartRootNode != null) {
            //在默认全字段查询的基础上是否需要计算向上
            boolean teamCoopTypeIsContainOrgupStru = searchChartData.getCoopRelTypes().contains("1010");
            if (!teamCoopTypeIsContainOrgupStru) {//汇报需要处理
                Long orgTeamCoopOregTeamId = getOrgTeamCoopOregTeamId(Long.parseLong(orgChartRootNode.getBoid()), permOrgResultWithSub, permOrgIds, searchChartData);
                LOG.info("other CoopRelType orgTeamCoopOregTeamId={}", orgTeamCoopOregTeamId);
                orgChartRootNode.setIsUphole(orgTeamCoopOregTeamId == null ? "0" : "1");
            } else {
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
        // Returns the first coop partner team of currentOrgId whose org is among the selected orgs
        // and, without full permission, whose team id is permitted; null when none qualifies. Only
        // the first selected coop rel type is queried.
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
        // Returns the org of the team with boid orgBoId under qFilter, or '' when the id is empty
        // or no row matches.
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
     * Each element must be a JSONObject with a numeric id; number and name are copied as given.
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
        // Builds the audited org type filter, enabled or not. Without full permission and with
        // permitted orgs, it runs one query per permitted org to gather the types shared to that
        // org, then restricts to those ids, even when the gathered set is empty. With no permitted
        // orgs, no id restriction is added.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_orgchart");
        QFilter filter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        filter.and(enableFilter);
        QFilter statusFilter = new QFilter("status", "=", "C");
        filter.and(statusFilter);
        if (!permOrg.hasAllOrgPerm() && !CollectionUtils.isEmpty(permOrg.getHasPermOrgs())) {
            List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
            Set<Long> adminOrgTypeIdSet = new HashSet<>();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgtype");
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
        // Restricts audited coop rel types to those whose orgteamtype entries include one of
        // otclassifyIds, but adds no id condition when none match, so every audited type then
        // passes. Without full permission and with permitted orgs, a base data sharing condition
        // is also added.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcoopreltype");

        QFilter filter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        QFilter statusFilter = new QFilter("status", "=", "C");
        filter.and(statusFilter);

        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(filter.toArray());
        Set<Long> teamCoopRelTypeIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("orgteamtype");
            dynamicObjectCollection.forEach(dy -> {
                Long classifyId = dy.getLong("fbasedataid.id");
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
        // Created as a parent node with an empty parent id and a fixed id text instead of a
        // database id.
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
        // Does nothing for a preset struct project. Otherwise, when showCompanyName is set, each
        // node's company name is appended in full-width parentheses, so 'Finance' becomes
        // 'Finance（North Branch）'. Nodes without a boid are looked up under 0, and any node whose
        // lookup gives an empty name is left unchanged. structProjectId must parse as a long.
        DynamicObject structProject = StructProjectRepository.getInstance().queryOneByStructProjectId("issyspreset", Long.parseLong(structProjectId));
        if (structProject != null && structProject.getBoolean("issyspreset")) {
            return;
        }
        if (showCompanyName) {
            Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
            Map<Long, String> proxyResult = ProxyUtils.getLeftTreeNodeNames(orgIds, datefield, structProjectId);
            for (OrgChartTreeNode orgChartTreeNode : chartTreeNodeList) {
                Long boId = Optional.ofNullable(orgChartTreeNode.getBoid())
                        .map(Long::parseLong)
                        .orElse(0L);
                String belongCompanyName = proxyResult.get(boId);
                if (HRObjectUtils.isEmpty(belongCompanyName)) {
                    continue;
                }
                String name = String.format(Locale.ROOT, "%s（%s）", orgChartTreeNode.getText(), belongCompanyName);
                orgChartTreeNode.setText(name);
            }
        }
    }

    /**
     * The node's isvirtualorg holds one of the two display characters, and isMatchCondition tests
     * for the same character. Only the text 'true' counts as virtual, and virtual nodes also get a
     * single coloured label shown with label type 1.
     */
    private static void setIsvirtualorgLable(OrgChartTreeNode treeNode, ChartOrgInfo orgTypeInfo) {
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

        // Same flow as setTreeNodeShowFields, but it takes the grouped field map directly and
        // counts children with queryOrgChildCount, which applies no permission filter.
        Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
        formIdFieldsMap.forEach((formId, fieldNames1) -> getOrgTeamShowFields(orgIds, formId, fieldNames1, orgIdShowFieldInfos,
                searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), structProjectId));
        Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
        if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
            parentIdChildCountMap = queryOrgChildCount(searchChartData.getDateField(), orgIds, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), structProjectId);
        }
        for (OrgChartTreeNode treeNode : chartTreeNodeList) {
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
            //团队的下级组织数量计算,其中 boId是团队id
            if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
                if (showFieldInfos == null) {
                    showFieldInfos = new HashMap<>();
                }
                showFieldInfos.put("orgcount", parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
            }
            treeNode.setShowFields(showFieldInfos);
        }
        //从根节点起汇总人员总数
        Set<String> personFieldNames = formIdFieldsMap.get("person_api");
        if (!CollectionUtils.isEmpty(personFieldNames) && personFieldNames.contains("totalpersoncount")) {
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
        // Unlike checkScheme, the struct project condition is added only when a root id is given,
        // and neither the chart style nor the personal style is reported.
        DynamicObject rootDyn = null;
        if (!StringUtils.isEmpty(rootId)) {
            defaultFilter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
            rootDyn = getRootDynByRootId(defaultFilter, Long.parseLong(rootId));
        }
        StringBuilder sb = new StringBuilder();
        //可用的图表样式
        Set<String> chartStyleIds = getChartStyleIds(permOrgResultWithSub, OrgChartConstants.ORG_CARDDISSION);
        chartStyleIds.add("1001");
        QFilter chartStyleFilter = new QFilter("id", "in", StringUtils.isEmpty(schemeSearchChartData.getChartStyleId()) ? 0L : Long.parseLong(schemeSearchChartData.getChartStyleId()));
        if (rootDyn == null || !checkRootDynPerm(permOrg, rootDyn, permOrgResultWithSub, schemeSearchChartData.getDateField(), structProjectId)) {
            sb.append(queryOrgLabel());
            sb.append("、");
        }
        //行政组织类型是否存在
        if (!adminOrgTypeIsExist(schemeSearchChartData.getAdminOrgTypes())) {
            sb.append(adminOrgTypeLabel());
            sb.append("、");
        }
        //组织体系管理组织是否存在
        if (!orgIsExist(schemeSearchChartData.getOrgs(), permOrg)) {
            sb.append(orgBuLabel());
            sb.append("、");
        }
        //汇报及协作关系是否存在
        if (!teamCoopRelTypeIsExist(schemeSearchChartData.getCoopRelTypes())) {
            sb.append(coopRelTypeLabel());
            sb.append("、");
        }
        return sb.toString();
    }

    /**
     * These labels use the same resource keys as checkScheme, so both checks show the same text.
     */
    private static String queryOrgLabel() {
        return ResManager.loadKDString("查询组织", "OrgChartServiceHelper_9", "odc-homs-business", new Object[0]);
    }

    private static String adminOrgTypeLabel() {
        return ResManager.loadKDString("行政组织类型", "OrgChartServiceHelper_7", "odc-homs-business", new Object[0]);
    }

    private static String orgBuLabel() {
        return ResManager.loadKDString("组织体系管理组织", "OrgChartServiceHelper_10", "odc-homs-business", new Object[0]);
    }

    private static String coopRelTypeLabel() {
        return ResManager.loadKDString("汇报及协作关系", "OrgChartServiceHelper_11", "odc-homs-business", new Object[0]);
    }
}
