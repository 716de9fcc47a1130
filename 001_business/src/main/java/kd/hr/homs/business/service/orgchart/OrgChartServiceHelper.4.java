package kd.hr.homs.business.service.orgchart;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.homs.common.constants.orgchart.OrgChartConstants;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartQueryParam;

public class OrgChartServiceHelper {

    public static Set<String> getChartStyleIdsByTeamOrgWithSubIds(Set<String> orgWithSubLongStructNumbers,
                                                                  List<Long> cardDimensionIds) {
        Set<String> chartStyleIds = new HashSet<>();
        // Returns an empty set without querying when no numbers are requested. An empty dimension
        // list adds no dimension filter at all.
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
            // Dimension ids are Longs, so they are written straight into the SQL as a
            // comma-separated list. For example, [3, 7] produces " and t5.fcarddimensionid in
            // (3,7)".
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
                // The put is required because getOrDefault returns a new set that is not yet in
                // the map. Without it, each row's set would be dropped and only the last row per
                // style would be kept.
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
                // A style also matches when one of its numbers is an ancestor or descendant of a
                // requested number, not only when the two are equal.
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
        for (String orgWithSubLongStructNumber : orgWithSubLongStructNumbers) {
            // A strictly shorter number can only be a prefix of the requested one, so this branch
            // checks the requested number.
            if (structLongNumber.length() < orgWithSubLongStructNumber.length()
                    && orgWithSubLongStructNumber.startsWith(structLongNumber)) {
                return true;
            }
            // A number that is the same length or longer is checked as starting with the requested
            // one.
            if (structLongNumber.length() >= orgWithSubLongStructNumber.length()
                    && structLongNumber.startsWith(orgWithSubLongStructNumber)) {
                return true;
            }
        }
        return false;
    }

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
            // There is no leading space here. This depends on the preceding text ending with
            // either the query's trailing space or the ')' of the dimension list.
            sb.append("and c.fboid in(");
            // One placeholder is written per id. The ids bind in teamOrgIds.toArray() order, so
            // three ids produce "?,?,?".
            for (int i = 0; i < teamOrgIds.size(); i++) {
                sb.append('?');
                if (i < teamOrgIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
            try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chastyorgentry", new DBRoute("haos"), sb.toString(),
                    teamOrgIds.toArray())) {
                // Several org entries can share one fid, so the Set removes the repeated style ids
                // that DISTINCT lets through.
                rs.forEach(data -> chartStyleIds.add(data.getString("fid")));
            }
        }
        return chartStyleIds;
    }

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

    public static ChartStyle getChartStyleById(String chartStyleId) {
        // Returns null both for an empty id and for an id that matches no chart style.
        if (StringUtils.isEmpty(chartStyleId)) {
            return null;
        } else {
            return getChartStyles(Collections.singleton(chartStyleId)).get(chartStyleId);
        }
    }


    /**
     * The style with id "1004" is always fetched along with the requested one.
     * getQueryShowParamsByScheme reads it back as virtualorg_style.
     */
    public static Map<String, ChartStyle> getChartStyleByIds(String chartStyleId) {
        List<String> chartStyleIds = new ArrayList<>();
        chartStyleIds.add(chartStyleId);
        chartStyleIds.add("1004");
        return getChartStyles(chartStyleIds);
    }

    public static Map<String, Object> getQueryShowParamsByScheme(OrgChartQueryParam orgChartQueryParam,
                                                                 FilterScheme defaultScheme) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("queryDate", getQueryDate(orgChartQueryParam));
        Map<String, ChartStyle> chartStyleMap = getChartStyleByIds(orgChartQueryParam.getChartStyleId());
        ChartStyle chartStyle = chartStyleMap.get(orgChartQueryParam.getChartStyleId());
        result.put("MATCH_CHART_STYLE_KEY", chartStyle);
        result.put("virtualorg_style", chartStyleMap.get("1004"));
        result.put("isShowEye", getIsShowEye(chartStyle, getDesensitizeFields(OrgChartConstants.ORG_CARDDISSION)));
        // Booleans are passed on as 1 or 0 rather than true or false.
        result.put("isOpenPersonalStyle", orgChartQueryParam.isOpenPersonalStyle() ? 1 : 0);
        result.put("hasPersonalStyle", !StringUtils.isEmpty(orgChartQueryParam.getPersonalStyleId()) ? 1 : 0);
        result.put("personalStyle", getPersonalStyleById(orgChartQueryParam.getPersonalStyleId()));
        result.put("showLevel", orgChartQueryParam.getShowLevel());
        // An empty selection gives an empty list here. This matters because getOtClassifys with no
        // ids would instead return every enabled classify.
        if (!CollectionUtils.isEmpty(orgChartQueryParam.getTeamotclassify())) {
            // Each id string must parse as a Long, or NumberFormatException is thrown.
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

    public static List<JSONObject> getOrgInfo(List<String> orgs) {
        // Org ids must be numeric strings. Orgs that are missing from view "21" are left out, so
        // the result can be shorter than the input.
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

    public static Map<String, ChartStyle> getChartStyles(Collection<String> chartStyleIds) {
        if (CollectionUtils.isEmpty(chartStyleIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_chartstyle");
        // Null ids are dropped before parsing. Any other non-numeric id throws
        // NumberFormatException.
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
        // Card style ids keep entry order, and that order becomes the order of the chart style's
        // card styles.
        DynamicObjectCollection chartstyleentry = dy.getDynamicObjectCollection("chartstyleentry");
        List<String> cardStyleIds = new ArrayList<>();
        chartstyleentry.forEach(entry -> {
            cardStyleIds.add(entry.getString("cardstyle.id"));
        });
        chartStyle.setCardStyleIds(cardStyleIds);
        List<Long> matchOrgIds = new ArrayList<>();
        DynamicObjectCollection chastyorgentry = dy.getDynamicObjectCollection("chastyorgentry");
        chastyorgentry.forEach(entry -> {
            matchOrgIds.add(entry.getLong("adminorg.id"));
        });
        chartStyle.setMatchOrgIds(matchOrgIds);
        return chartStyle;
    }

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
        // Content adaptation is set on the card and copied onto every one of its fields.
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
            // Sample values are split on "!", so "a!b" becomes ["a", "b"]. Sampledates stays unset
            // when sampledate is empty or null.
            cardStyleField.setSampledates(cardStyleField.getSampledate().split("!"));
        }
        return cardStyleField;
    }

    /**
     * Returns the style with the smallest number after excluding the ignored id, or null if none
     * remain. Numbers compare as strings, so "10" sorts before "9". ignoreChartStyleId and every
     * number must be non-null.
     */
    public static ChartStyle findBestMatchChartStyle(Map<String, ChartStyle> chartStyleIdChartStyleMap,
                                                     String ignoreChartStyleId) {
        List<ChartStyle> chartStyles = chartStyleIdChartStyleMap.values().stream()
                .filter(s -> !ignoreChartStyleId.equals(s.getId())).sorted(Comparator.comparing(ChartStyle::getNumber))
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(chartStyles) ? null : chartStyles.get(0);
    }

    /**
     * With no ids, this returns all enabled classifies rather than an empty list.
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

}
