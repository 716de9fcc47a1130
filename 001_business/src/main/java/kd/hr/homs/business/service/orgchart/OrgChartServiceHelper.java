package kd.hr.homs.business.service.orgchart;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.rpc.HRPIRPCServiceHelper;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

public class OrgChartServiceHelper {
    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);
    private static final String IHBPM_POSITION_SERVICE = "IPositionService";
    private static final String IHBPM_PERSON_COUNT_SERVICE = "IHRPIDepempService";
    private static final String HBPM = "hbpm";
    private static final String HRPI = "hrpi";
    public static final String VIRTUALORG_CHARTSTYLE = "1004";
    public static final String VIRTUALORG_STYLE = "virtualorg_style";
    /**
     * Filled once at class load and keyed by card dimension id.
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
        positionDefaultColor.put("topbordercolor", "");
        CARDDIMENSION_ID_DEFAULT_COLOR.put("1110", positionDefaultColor);
    }

    /**
     * With isDesensitize 1, the given name is masked and no query runs. Otherwise the distinct
     * names of persons on the node's org are joined with ";" in unstable HashSet order. Returns ""
     * when no persons are found or the lookup fails.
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
            try {
                long orgId = Long.parseLong(currentNodeId);
                List<Map<String, Object>> personInfoMaps = orgIdPersonInfoMap.get(orgId);
                if (!CollectionUtils.isEmpty(personInfoMaps)) {
                    Set<String> personnames = new HashSet<>();
                    personInfoMaps.forEach(info -> {
                        // A null name throws here, and the catch leaves the result at "".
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
     * Opens a modal single-select lookup list at a fixed 960x620 px. formId is set only when
     * non-empty, and orderBy is passed through even when null.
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
     * Prunes in place. A child that fails the condition is dropped with its whole subtree, even if
     * some descendants would match, because recursion only enters kept children. Every child must
     * be an OrgChartTreeNode or the cast throws.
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
            currentNode.setChildren(afterChildren);
            if (!CollectionUtils.isEmpty(afterChildren)) {
                for (TreeNode treeNode : afterChildren) {
                    findTreeNode(treeNode, searchChartData);
                }
            }
        }
    }

    /**
     * Builds the tree under rootNode from a flat list. A node whose parent id is neither the
     * root's id nor the id of another node in the list is left unattached. A node carrying the
     * root's own id is never used as a parent.
     */
    public static void addChildNodes(TreeNode rootNode, List<? extends TreeNode> childNodeList) {
        List<TreeNode> list = new ArrayList<>();
        Map<String, TreeNode> dctItems = new HashMap<>(childNodeList.size());
        for(TreeNode node : childNodeList) {
            if (!rootNode.getId().equals(node.getId())) {
                dctItems.put(node.getId(), node);
            }
        }

        Set<TreeNode> parentNodes = new HashSet<>();
        parentNodes.add(rootNode);
        for(TreeNode node : childNodeList) {
            node.setLeaf(true);
            TreeNode parentNode = dctItems.get(node.getParentid());
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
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

        for (TreeNode treeNode : list) {
            boolean isLeaf = treeNode.getChildren() == null || treeNode.getChildren().isEmpty();
            treeNode.setLeaf(isLeaf);
        }

        rootNode.addChildren(list);

        // Only the root and parents that gained more than one child are sorted by index, since a
        // single child needs no ordering.
        for (TreeNode parentNode : parentNodes) {
            if (!CollectionUtils.isEmpty(parentNode.getChildren())) {
                // The sort keeps only OrgChartTreeNode children, so any other TreeNode type is
                // removed here.
                List<TreeNode> treeNodes = sortOrgChartTreeNodes(parentNode.getChildren());
                parentNode.setChildren(treeNodes);
            }
        }
    }
    /**
     * Returns a new list ordered by index and drops nodes of other types. Equal indexes keep their
     * input order, because sorting an ordered stream is stable.
     */
    public static List<TreeNode> sortOrgChartTreeNodes(List<TreeNode> childrenTreeNodes) {
        return childrenTreeNodes.stream().filter(node -> node instanceof OrgChartTreeNode)
            .map(x -> (OrgChartTreeNode)x).sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex))
            .collect(Collectors.toList());
    }


    public static List<TreeNode> sortTreeNodes(List<OrgChartTreeNode> childrenTreeNodes) {
        // The identity map lets a stream of OrgChartTreeNode be collected as List<TreeNode>.
        return childrenTreeNodes.stream().sorted(Comparator.comparingLong(OrgChartTreeNode::getIndex)).map(dy -> dy)
            .collect(Collectors.toList());
    }

    public static void setShowFieldInfoToTreeNodes(List<OrgChartTreeNode> chartTreeNodeList,
        ChartStyle matchChartStyle, OrgChartTreeNode treeNode, SearchChartData searchChartData,
        String structProjectId, List<Long> permOrgResultWithSub) {
        LOG.info("setShowFieldInfoToTreeNodes begin.");
        // toMap throws IllegalStateException if two card styles share a card dimension id.
        Map<String, CardStyle> cardStyleIdCardStyleMap =
            matchChartStyle.getCardStyles().stream().collect(Collectors.toMap(CardStyle::getCarddimensionId, Function.identity()));
        // groupingBy throws NullPointerException on a null otclassify. A group whose otclassify
        // has no matching card style keeps its show fields unchanged.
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

    private static void setTreeNodeShowFields(List<CardStyleField> cardStyleFields,
        List<OrgChartTreeNode> chartTreeNodeList, OrgChartTreeNode rootNode, SearchChartData searchChartData,
        String structProjectId, List<Long> permOrgResultWithSub) {
        LOG.info("setTreeNodeShowFields begin.");
        // 按照主数据 api 分组
        Map<String, Set<String>> formIdFieldsMap = cardStyleFields.stream()
            .collect(Collectors.groupingBy(CardStyleField::getEntityidentifier,
                Collectors.mapping(CardStyleField::getFieldidentifier, Collectors.toSet())));
        // Every boid must be numeric, or the parse throws here.
        Set<Long> orgIds = chartTreeNodeList.stream().map(dy -> Long.parseLong(dy.getBoid())).collect(Collectors.toSet());
        Map<String, Map<String, Object>> orgIdShowFieldInfos = new HashMap<>();
        formIdFieldsMap.forEach((formId, fieldNames1) -> {
            // 根据字段返回查询结果
            getOrgTeamShowFields(orgIds, formId, fieldNames1, orgIdShowFieldInfos,
                searchChartData.getDateField() == null ? new Date() : searchChartData.getDateField(), structProjectId);
        });
        Set<String> fieldNames = formIdFieldsMap.get("calculate_api");
        Map<String, Long> parentIdChildCountMap = Maps.newHashMapWithExpectedSize(chartTreeNodeList.size());
        // Org counts are fetched only when the calculate_api group lists orgcount. Orgs missing
        // from the result show 0.
        if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
            LOG.info("setTreeNodeShowFields invoke queryOrgChildCountWithPerm.");
            parentIdChildCountMap = queryOrgChildCountWithPerm(searchChartData.getDateField(), orgIds, Collections.singletonList(OrgChartConstants.DEFAULT_OTCCLASSIFY_ID), structProjectId,
                permOrgResultWithSub);
        }
        for (OrgChartTreeNode treeNode : chartTreeNodeList) {
            Map<String, Object> showFieldInfos = orgIdShowFieldInfos.get(treeNode.getBoid());
            if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.contains("orgcount")) {
                if (showFieldInfos == null) {
                    showFieldInfos = new HashMap<>();
                }
                showFieldInfos.put("orgcount",
                    parentIdChildCountMap.getOrDefault(treeNode.getBoid(), 0L));
            }
            // Replaces any earlier show fields. The value is null for an org that got no data and
            // no orgcount.
            treeNode.setShowFields(showFieldInfos);
        }

        Set<String> personFieldNames = formIdFieldsMap.get("person_api");
        if (!CollectionUtils.isEmpty(personFieldNames) && personFieldNames.contains("totalpersoncount") ) {
            // The roll-up runs only after every node of this group has its show fields set, since
            // it reads them from the whole subtree under rootNode.
            calculateOrgAllPersonCount(rootNode);
        }
    }

    /**
     * Post-order sum: a node with children gets its own totalpersoncount plus all of its
     * descendants', and leaves keep their own value. Example: root 3 with leaf children 2 and 4
     * becomes 9. It is not repeatable on the same tree, because a second run adds the summed
     * values again and the root would become 15. Every node reached needs non-null show fields
     * whose value parses as an int.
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
        // Unknown entity identifiers are ignored here, including calculate_api, which
        // setTreeNodeShowFields handles itself.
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
                // Must run after getPersonDataInfo. That call writes totalpersoncount 0 for orgs
                // without persons, and this call then overwrites totalpersoncount with the
                // primary-relation count when the service reports success.
                getPersonCountInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            case "staff_api": // 组织编制
                getStaffDataInfo(orgIds, orgIdShowFieldInfos, queryDate);
                break;
            default:
                break;
        }
    }

    private static void getStaffDataInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos,
        Date queryDate) {
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        // Any exception is only logged, and the staff fields of orgs not yet handled stay unset.
        try {
            Map<String, Map<String, Object>> orgIdStaffInfoMap =
                staffOccupyService.queryUseStaffInfo(queryDate, new ArrayList<>(orgIds));
            LOG.info("编制数据查询结果: {}, 组织ids: {}, 日期 {}", JSONObject.toJSONString(orgIdStaffInfoMap),
                JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
            if (orgIdStaffInfoMap == null) {
                orgIdStaffInfoMap = new HashMap<>();
            }
            Map<String, Map<String, Object>> finalOrgIdStaffInfoMap = orgIdStaffInfoMap;
            // An org with no staff result gets 0 for all three fields.
            orgIds.forEach(orgId -> {
                Map<String, Object> staffInfoMaps = finalOrgIdStaffInfoMap.get(String.valueOf(orgId));
                Map<String, Object> fieldInfoMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(staffInfoMaps)) {
                    // 组装编制信息
                    fieldInfoMap.put("staffcount", staffInfoMaps.getOrDefault("staffNum", 0));
                    fieldInfoMap.put("avaliablestaffcount", staffInfoMaps.getOrDefault("remainStaffNum", 0));
                    // Held staff is total minus remaining, so 10 and 3 give 7. Both values must be
                    // Integer for the casts to succeed.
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

    private static void getPersonCountInfo(Set<Long> orgIds, Map<String, Map<String, Object>> orgIdShowFieldInfos,
        Date queryDate) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("orgIds", new ArrayList<>(orgIds));
        // Counts the org itself only; totals that include sub-orgs come from
        // calculateOrgAllPersonCount.
        requestMap.put("includeSubOrg", false);
        requestMap.put("dateTime",
            isToday(queryDate) ? HRDateTimeUtils.truncateDate(new Date()) : queryDate);
        requestMap.put("jumpFilterBusinessStatus", Boolean.TRUE);
        // Only primary relations are counted.
        requestMap.put("customFilter", new QFilter("isprimary", "=", "1"));
        Map<String, Object> personResult =
            (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService",
                "listMainEmpOrgRelByAdminOrg", new Object[] {requestMap});
        LOG.info("listMainEmpOrgRelByAdminOrg: {}, orgIds: {}, queryDate: {}",
            JSONObject.toJSONString(personResult), JSONObject.toJSONString(orgIds), JSONObject.toJSONString(queryDate));
        // The result must hold a boolean success. When it is false, no count fields are written
        // and the values from getPersonDataInfo stay.
        if ((boolean)personResult.get("success")) {
            Map<Long, Map<String, Object>> orgIdPersonInfoMap =
                (Map<Long, Map<String, Object>>)personResult.get("data");
            orgIds.forEach(orgId -> {
                // The data map is keyed by the Long org id, while show fields are keyed by its
                // string form.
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
                // Names are deduplicated in a HashSet, so the joined order is not stable. Null
                // entries and null names are skipped.
                Set<String> personNames = Sets.newHashSetWithExpectedSize(personInfoMaps.size());
                for (Map<String, Object> info : personInfoMaps) {
                    if (info != null && info.get("name") != null) {
                        personNames.add(info.get("name").toString());
                    }
                }
                String originalValue = String.join(";", personNames);
                if (!StringUtils.isEmpty(originalValue)) {
                    // The joined string is masked as a whole, not name by name.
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
                // Set to 0 here; getPersonCountInfo, which runs next for person_api, may overwrite
                // it.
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
}
