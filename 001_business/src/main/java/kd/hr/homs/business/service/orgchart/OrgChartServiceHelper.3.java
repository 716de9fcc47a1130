package kd.hr.homs.business.service.orgchart;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;

/**
 * Static helpers for the org chart: shared QFilter building, chart and card style ids visible
 * under an org permission result, and per-level org counts below a root org.
 */
public class OrgChartServiceHelper {

    private static final Log LOG = LogFactory.getLog(OrgChartServiceHelper.class);

    /*
    Filter on the effective date (today when no date is given) plus the common base conditions
     */
    public static QFilter getBaseCommonFilterWithDate(Date queryDate) {
        // A record matches when bsed <= date <= bsled. The and() return values are ignored, so
        // this relies on and() extending queryDateFilter in place.
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter.and(getBaseCommonFilter());
    }

    /**
     * Same validity window as above, but without enable = 1, so disabled records also match.
     */
    public static QFilter getBaseCommonWithoutEnableFilter(Date queryDate) {
        QFilter queryDateFilter = new QFilter("bsled", ">=", queryDate == null ? new Date() : queryDate);
        queryDateFilter.and(new QFilter("bsed", "<=", queryDate == null ? new Date() : queryDate));
        return queryDateFilter.and(getBaseCommonWithoutEnableFilter());
    }

    public static QFilter getBaseCommonFilter() {
        QFilter enableFilter = new QFilter("enable", "=", '1');
        enableFilter.and(getBaseCommonWithoutEnableFilter());
        return enableFilter;
    }

    public static QFilter getBaseCommonWithoutEnableFilter() {
        // The data status and init status conditions are ANDed onto this first filter, which is
        // the one returned.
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
        // Null or empty input gives null rather than a filter, so callers must check before adding
        // it to a query.
        if (StringUtils.isEmpty(realRootOrgStructLongNumber)) {
            return null;
        }
        // A prefix match covers the root itself and every node under it, e.g. root 0102 matches
        // 0102 and 010203.
        return new QFilter("structlongnumber", "like", realRootOrgStructLongNumber + "%");
    }

    public static Set<String> getChartStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub, Long crtsStyDimensionId) {
        // Has all org permissions
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            Set<String> chartStyleIds = CommonOrgChartServiceHelper.getChartStyleIdsByCardDimensionId(crtsStyDimensionId);
            // Narrowing applies only to the org card dimension on the old structure chart. In
            // every other case the dimension's styles are returned as is.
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

                // If no card style passes the flag filter, there is no narrowing and the full set
                // is returned.
                if (!idList.isEmpty()) {
                    // A chart style is kept only if every card style in its entries has
                    // cardstyleflag other than 1. One with no entries has an empty set and is
                    // kept. The result is built from queried rows, so ids without a chart style
                    // row are dropped.
                    return Arrays.stream(chartStyles).filter(chartStyle -> {
                        Set<Long> idSet = idToCardStyleIds.get(chartStyle.getString("id"));
                        return idList.containsAll(idSet);
                    }).map(chartStyle -> String.valueOf(chartStyle.getLong("id"))).collect(Collectors.toSet());
                }
            }
            return chartStyleIds;
        }

        List<OrgSubInfo> orgWithSubs = permOrgResultWithSub.getHasPermOrgsWithSub();
        Set<String> orgWithSubLongStructNumbers = new HashSet<>();
        Set<Long> orgNotSubIds = new HashSet<>();
        // Each org goes into one set by its contains-sub flag, but an org of struct project 1010
        // without subs ends up in both.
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
        Set<String> chartStyleIds = getChartStyleIdsByTeamOrgWithSubIds(orgWithSubLongStructNumbers,
                Collections.singletonList(crtsStyDimensionId));
        Set<String> chartStyleIdsByTeamOrgIds = getChartStyleIdsByTeamOrgIds(orgNotSubIds, Collections.singletonList(crtsStyDimensionId));
        // addAll here needs the set returned by getChartStyleIdsByTeamOrgWithSubIds to be mutable.
        chartStyleIds.addAll(chartStyleIdsByTeamOrgIds);
        // Same narrowing as in the all-permission branch, applied to the merged set.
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

    public static Set<Long> getCardStyleIds(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        // Serializes the whole permission result to JSON on every call.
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
        // getCardStyleIdsByTeamOrgWithSubIds returns a new HashSet, so it can take the merged ids.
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
        // A null filter leaves only the enable and status conditions.
        if (filter != null) {
            enableFilter.and(filter);
        }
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
        // The TreeSet returns the levels in ascending order.
        Set<Integer> orgLevels = new TreeSet<>();
        if (isLeftTree) {
            // The level directly below the root is added whatever the count limit.
            orgLevels.add(rootOrgLevel + 1);
        }
        // Total org count over the collected levels
        long count = 0;
        AbstractPKTempTable pkTempTable = null;
        try {
            // The order must match the placeholders built by getQueryLevelsSql2: the two dates
            // first, then the inline org ids, then one LIKE value per long number.
            List<Object> params = new ArrayList<>(permOrgIds.size() + structLongNumberList.size());
            params.add(date);
            params.add(date);
            // At or above the HugeInConfig threshold the ids are not bound. A PK temp table is
            // taken and passed to the SQL builder instead, and it is closed in finally.
            if (permOrgIds.size() < HugeInConfig.inThreshold()) {
                params.addAll(permOrgIds);
            } else {
                pkTempTable = CommonOrgChartServiceHelper.getPKTempTable(1);
            }
            params.addAll(structLongNumberList);
            String sql = getQueryLevelsSql2(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds, structLongNumberList, otClassifyIds, orgIds, pkTempTable, structProjectId);
            try (DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql, CollectionUtils.isEmpty(params) ? null : params.toArray(new Object[0]))) {
                while(rs.hasNext()) {
                    Row data = rs.next();
                    Long orgCount = data.getLong("orgcount");
                    // Stop once the total org count would exceed 3000
                    long tempCount = count + orgCount;
                    // Rows arrive in ascending level, so the scan stops at the first level that
                    // would push the total past 3000. Deeper levels are skipped even if they are
                    // small. E.g. counts 1200, 1500, 800 keep the first two levels (2700). If the
                    // first level alone exceeds 3000, no level is added unless isLeftTree is set.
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
            String sql = getQueryLevelsSql2(rootOrgLevel, rootOrgStructLongNumber, date, permOrgIds, structLongNumberList, otClassifyIds, orgIds, pkTempTable, structProjectId);
            try (DataSet rs = HRDBUtil.queryDataSet("calculateQueryLevelsByRootOrg", new DBRoute("haos"), sql, CollectionUtils.isEmpty(params) ? null : params.toArray(new Object[0]))) {
                while (rs.hasNext()) {
                    Row data = rs.next();
                    // There is no count limit here: every level below the root is returned, in a
                    // HashMap with no order.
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
        // Appends to both output lists without clearing them.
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
        // structProjectId must hold a number; parseLong throws on null or on other text.
        filter.and(new QFilter("structproject", "=", Long.parseLong(structProjectId)));
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", filter.toArray());
        // Only orgs with subordinates are looked up. Their long numbers for the query date and
        // struct project become the LIKE parameters.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> structLongNumberList.add(dynamicObject.getString("structlongnumber")));
        LOG.info("getHisPermStructLongNumberLikeAndOutSub:{}", structLongNumberList);
    }

    private static String getQueryLevelsSql2(int rootOrgLevel, String rootOrgStructLongNumber, Date date,
                                             List<Long> permOrgIdWithOutSubs, List<String> structLongNumberList, List<Long> otClassifyIds, List<String> orgIds, AbstractPKTempTable pkTempTable, String structProjectId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.flevel,count(*) orgcount   from T_HAOS_ORGTEAMSTRUCT t1 \n" + "LEFT JOIN T_HAOS_ORGTEAM t2 on t1.forgteamid=t2.fid where t1.finitstatus='2' AND " +
                "t1.fiscurrentversion = '0' and t1.fenable='1' and t1.fdatastatus in ('1','2') ");
        sb.append(" and t1.flevel>").append(rootOrgLevel);
        if(HRStringUtils.isNotEmpty(structProjectId)){
            // Parsing to long first means only a number reaches the SQL text; non-numeric input
            // throws.
            sb.append(" and t1.fstructprojectid = ").append(Long.parseLong(structProjectId));
        }
        sb.append(" and t1.flevel>").append(rootOrgLevel);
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
        // These two placeholders take the first two params, so they must come before any
        // placeholder added by getPermOrgQuerySql.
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
        // The 3000 cutoff in calculateQueryLevelsByRootOrg depends on this ascending level order.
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
        // With both lists empty, no permission condition is added and all orgs under the root are
        // counted.
        if (CollectionUtils.isEmpty(permOrgIdWithOutSubs) && CollectionUtils.isEmpty(structLongNumberList)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(permOrgIdWithOutSubs) && !CollectionUtils.isEmpty(structLongNumberList)) {
            // The parentheses keep the OR alternatives inside a single AND term. E.g. an id list
            // plus 2 long numbers gives and ( t2.fboid in (...) or LIKE ? OR LIKE ? ). Each LIKE ?
            // takes the next long number, after any id parameters.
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
        Map<Long, Set<String>> cardStyleIdStructLongNumbersMap = new HashMap<>();
        // The WHERE condition on t3 drops rows with no matching struct record, so the t3 join acts
        // as an inner join. All entries are read whatever the permitted set; filtering happens in
        // memory below.
        String sb = "select t1.fid,t2.fboid,t3.forgteamid,t3.fstructlongnumber from   t_homs_cardstyleorgentry t1 LEFT JOIN T_HAOS_ORGTEAM t2 on t1.fadminorgid " +
                "= t2.fid LEFT JOIN T_HAOS_ORGTEAMSTRUCT t3 on t2.fid = t3.forgteamid where t3.fiscurrentversion='1' and t1.fiscontainslower='1'";
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_cardstyleorgentry", new DBRoute("haos"), sb, null)) {
            // Collect the struct long numbers of each card style, sorted with the longest first
            for (Row data : rs) {
                Long cardStyleId = data.getLong("fid");
                // Ordering is longest first, with ties in ascending string order, e.g. 01, 0102,
                // 0103 iterate as 0102, 0103, 01. Equal strings collapse into one entry.
                Set<String> structLongNumbers = cardStyleIdStructLongNumbersMap.getOrDefault(cardStyleId, new TreeSet<>((o1, o2) -> {
                    // 长的在前,长度相同时，按照字典顺序排序(小的在前)
                    int n1 = o2.length() - o1.length();
                    int n2 = o1.compareTo(o2);
                    return n1 == 0 ? n2 : n1;
                }));
                structLongNumbers.add(data.getString("fstructlongnumber"));
                // getOrDefault does not store the new set, so this put is needed for the first row
                // of each card style.
                cardStyleIdStructLongNumbersMap.put(cardStyleId, structLongNumbers);
            }
        }
        // Filter permission-less card style Ids
        Set<Long> cardStyleIds = new HashSet<>();
        LOG.info("kd.hr.homs.business.service.orgchart.OrgChartServiceHelper.getCardStyleIdsByTeamOrgWithSubIds,cardStyleIdStructLongNumbersMap:" + JSONObject.toJSONString(cardStyleIdStructLongNumbersMap));
        cardStyleIdStructLongNumbersMap.forEach((cardStyleId, structLongNumbers) -> {
            for (String structLongNumber : structLongNumbers) {
                // A card style is kept as soon as one of its long numbers matches the permitted
                // set, either exactly or through findInStrStartInSet.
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

}
