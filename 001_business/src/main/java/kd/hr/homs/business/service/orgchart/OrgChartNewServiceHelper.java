/*
 * Manages organisation chart styles: it copies a card style into a new chart-style record and
 * saves it, or reports why no chart style should be generated. It also reads one configuration
 * flag. For colour schemes it builds legends per card style and maps admin orgs to colours, by
 * grouping scheme rows per colour and sending each org's type and layer to a rule engine.
 * Conflicting colour rules are found by querying the admin-org details that each constant
 * condition matches and comparing those sets across different colours. All members are static and
 * share the entity helpers declared at the top.
 */
package kd.hr.homs.business.service.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgCardStyleNewRepository;
import kd.hr.homs.business.service.utils.RulePreviewUtil;
import kd.hr.homs.common.model.OrgChartColorMatchBo;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;
import kd.hr.homs.common.model.OrgChartLegendBO;
import kd.hr.homs.common.model.RuleCheckBo;

/**
 * Static helper with no instance state; the entity helpers below are created once and shared by
 * every call.
 */
public class OrgChartNewServiceHelper {

    // 结构图样式
    private static final HRBaseServiceHelper CHART_STYLE = new HRBaseServiceHelper("homs_chartstyle");

    /**
     * Configuration-parameter entity; isUseNewStructureChart reads one row of it, matched by
     * number.
     */
    private static final HRBaseServiceHelper ODC_CONFIG = new HRBaseServiceHelper("haos_odcconfigparam");


    /**
     * 卡片样式-新版
     */
    private static final HRBaseServiceHelper CARD_STYLE_NEW = new HRBaseServiceHelper("homs_cardstyle_new");

    /**
     * 新组织卡片默认配置
     */
    public static final String DEFAULT_CARD_STYLE = "{\"id\":\"10001\",\"name\":\"样式一\",\"card\":{\"border\":[1,\"#d9d9d9\",\"\",0],\"background\":\"#fff\",\"cardSize\":{\"w\":180,\"xSpace\":20,\"ySpace\":66,\"xSpace2r\":36,\"ySpace2v\": 36},\"mark\":{\"tag\":\"rect\",\"x\":0,\"y\":0,\"w\":\"1\",\"h\":28,\"rx\":0,\"fill\":\"#276FF5\",\"stroke\":\"#276FF5\"}},\"sortValues\":[\"0\",\"1\",\"3\",\"2\"],\"fieldGroupMap\":{\"0\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":false},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1\",\"h\":28,\"fontSize\":14,\"fontWeight\":600,\"color\":\"#fff\",\"valign\":\"center\",\"textAnchor\":\"middle\"}}},\"1\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true,\"dy\":4},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"2/3\",\"h\":18,\"dx\":4,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\",\"valueRule\":{\"onlyOne\":true,\"sort\":\"time\"}},\"2\":{\"tag\":\"img\",\"dy\":0,\"dx\":16,\"w\":36,\"h\":36,\"rx\":18}}},\"2\":{\"toggleIcon\":true,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1/2\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\"}}},\"3\":{\"toggleIcon\":false,\"groupStyle\":{\"color\":\"#212121\",\"fontSize\":14,\"endLine\":true},\"fieldRender\":{\"1\":{\"tag\":\"text\",\"w\":\"1\",\"h\":18,\"fontSize\":12,\"color\":\"#212121\",\"valign\":\"center\",\"textAnchor\":\"start\"}}}},\"defaultData\":{\"presetFields\":[\"name\",\"personname\",\"personavtor\",\"positionname\",\"personcount\"],\"showIcon\":1}}";

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private static final String ODC_HOMS_BUSINESS = "odc-homs-business";

    /**
     * 获取结构图样式服务
     */
    public static HRBaseServiceHelper getChartStyleHelper() {
        return CHART_STYLE;
    }

    /**
     * 获取卡片样式服务
     */
    public static HRBaseServiceHelper getCardStyleNewHelper() {
        return CARD_STYLE_NEW;
    }

    /**
     * 通过ID获取卡片样式-新版
     *
     * @param ids id
     * @return 卡片样式们
     */
    public static DynamicObject[] getNewChartStyleById(Set<Long> ids) {
        // Loads every new card-style record whose id is in the set, using a single in-filter.
        return CARD_STYLE_NEW.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /**
     * 从卡片样式-新版同步到结构图样式
     */
    public static String saveChartStyleFromChartCard(DynamicObject chartCard) {
        // Builds a new chart style from the card. Returns null when the save succeeds, else the error message.
        DynamicObject dataEntity = getChartStyleHelper().generateEmptyDynamicObject();
        // Header fields are copied one to one, except that the card's adminorg goes to orgteam and
        // carddimension goes to carddimensionid.
        dataEntity.set("name",chartCard.get("name"));
        dataEntity.set("number",chartCard.get("number"));
        dataEntity.set("orgteam",chartCard.get("adminorg"));
        dataEntity.set("carddimensionid",chartCard.get("carddimension"));
        dataEntity.set("enable",chartCard.get("enable"));
        dataEntity.set("status",chartCard.get("status"));
        dataEntity.set("issyspreset",chartCard.get("issyspreset"));
        DynamicObjectCollection orgentryentity = chartCard.getDynamicObjectCollection("orgentryentity");
        // Each org row of the card becomes a chart-style org row that carries adminorgid as
        // adminorg and keeps the includes-lower flag.
        if(!orgentryentity.isEmpty()){
            DynamicObjectCollection chastyorgentry = dataEntity.getDynamicObjectCollection("chastyorgentry");
            for (DynamicObject dyn : orgentryentity){
                DynamicObject dynObj = chastyorgentry.addNew();
                dynObj.set("adminorg",dyn.get("adminorgid"));
                dynObj.set("iscontainslower",dyn.get("iscontainslower"));
            }
        }
        // Exactly one style entry is added, and it points at the card itself; this link is what
        // checkChartStyle queries through chartstyleentry.cardstyle.
        DynamicObjectCollection chartstyleentry = dataEntity.getDynamicObjectCollection("chartstyleentry");
        DynamicObject chartStyle = chartstyleentry.addNew();
        chartStyle.set("cardstyle",chartCard);
        chartStyle.set("carddimension",chartCard.get("carddimension"));
        // When a coding rule exists for homs_chartstyle, the generated number replaces the number
        // copied from the card; otherwise the card's number is kept.
        boolean useNumberRule = CodeRuleServiceHelper.isExist("homs_chartstyle", dataEntity, null);
        if(useNumberRule){
            String number = CodeRuleServiceHelper.getNumber("homs_chartstyle", dataEntity, null);
            dataEntity.set("number", number);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        // The save runs with ishasright set to "true". A failed save returns its messages.
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_chartstyle", new DynamicObject[]{dataEntity},
                option);
        // On failure, all error and validation messages are joined with ";", so errors "A" and "B"
        // yield "A;B". If the joined text is blank, the localized generic failure text is returned
        // instead.
        if (!result.isSuccess()) {
            String msg = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining(";"));
            return HRStringUtils.isBlank(msg) ? ResManager.loadKDString("结构图样式保存失败。", "OrgChartNewServiceHelper_7", ODC_HOMS_BUSINESS) : msg;
        }
        return null;
    }

    /**
     * 查重结构图样式
     *    1.结构图样式已引用该卡片样式 ----------提示，未自动生成结构图样式
     *    2.编码与已有的数据重复 ------------提示，未自动生成结构图样式
     *    3.名称与已有的数据重复 ------------提示，未自动生成结构图样式
     *    4.都没有 ------------返回null
     * 卡片样式未启用，或需审核而未审核时返回空串
     */
    public static String checkChartStyle(DynamicObject dynamicObject,boolean enable,boolean isAudit) {
        //未启用时不做同步
        if(!"1".equals(dynamicObject.getString("enable"))){
            // An empty string, unlike null, signals that neither a sync nor a duplicate message
            // applies.
            return "";
        }
        // When audit is configured for homs_cardstyle_new, a call with isAudit false also stops
        // here with "", before any query runs.
        if(HRBaseDataConfigUtil.getAudit("homs_cardstyle_new")){
                if(!isAudit){
                    return "";
                }
        }
        // The card's primary key is used to look for chart styles whose style entry already
        // references this card.
        long charCardId = dynamicObject.getLong("id");
        DynamicObject[] cardstyles = null;
        //启用时
        if(enable){
            //查找结构图样式中，保存的卡片样式和保存的卡片样式一致
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("chartstyleentry.cardstyle", QCP.equals, charCardId)});
            // The checks run in a fixed order: reference, then number, then name. The first hit
            // returns, so a card that is both referenced and shares a name reports only the
            // reference. The %s placeholder receives the card's number.
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式启用成功。未为您自动生成结构图样式，原因是：当前卡片样式已被结构图样式引用。如有需要，请手动新增结构图样式", "OrgChartNewServiceHelper_3", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
            //编码与已有的数据重复
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("number", QCP.equals, dynamicObject.getString("number"))});
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式启用成功。未为您自动生成结构图样式，原因是：编码与已有数据重复。如有需要，请手动新增结构图样式。", "OrgChartNewServiceHelper_4", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
            //名称与已有的数据重复
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("name", QCP.equals, dynamicObject.getString("name"))});
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式启用成功。未为您自动生成结构图样式，原因是：名称与已有数据重复。如有需要，请手动新增结构图样式。", "OrgChartNewServiceHelper_5", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
        }else{
            //查找结构图样式中，保存的卡片样式和保存的卡片样式一致
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("chartstyleentry.cardstyle", QCP.equals, charCardId)});
            // This branch runs the same three queries in the same order; only the message wording
            // differs from the enable branch.
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式新增成功。未为您自动生成结构图样式，原因是：当前卡片样式已被结构图样式引用。如有需要，请手动新增结构图样式", "OrgChartNewServiceHelper_0", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
            //编码与已有的数据重复
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("number", QCP.equals, dynamicObject.getString("number"))});
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式新增成功。未为您自动生成结构图样式，原因是：编码与已有数据重复。如有需要，请手动新增结构图样式。", "OrgChartNewServiceHelper_1", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
            //名称与已有的数据重复
            cardstyles = CHART_STYLE.query(new QFilter[]{new QFilter("name", QCP.equals, dynamicObject.getString("name"))});
            if(cardstyles!=null && cardstyles.length>=1){
                return ResManager.loadKDString("%s：卡片样式新增成功。未为您自动生成结构图样式，原因是：名称与已有数据重复。如有需要，请手动新增结构图样式。", "OrgChartNewServiceHelper_2", ODC_HOMS_BUSINESS, dynamicObject.getString("number"));
            }
        }
        // Null means none of the three queries found a match.
        return null;
    }

    /**
     * Returns true only when a config row numbered isUseNewStructureChart exists and its value is
     * exactly "1". A missing row, "0", null or any other value gives false.
     */
    public static boolean isUseNewStructureChart() {
        DynamicObject query = ODC_CONFIG.loadDynamicObject(new QFilter[]{new QFilter("number", QCP.equals, "isUseNewStructureChart")});
        if (query == null) {
            return false;
        } else {
            String value = query.getString("value");
            if("0".equals(value)){
                return false;
            } else {
                return  "1".equals(value);
            }
        }
    }

    public static DynamicObject getCardStyleById(String cardStyleId) {
        // The id string is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException before the query runs.
        return CARD_STYLE_NEW.loadDynamicObject(new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(cardStyleId))});
    }

    public static DynamicObject[] getCardStyleById(List<String> cardStyleIds) {
        // Each string id is parsed to a long, and all ids are then loaded with one in-filter; a
        // single bad id throws and aborts the whole load.
        List<Long> collect = cardStyleIds.stream().map(card -> {
            return Long.parseLong(card);
        }).collect(Collectors.toList());
        return CARD_STYLE_NEW.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, collect)});
    }

    /**
     * 获取卡片样式配色方案对应的图例
     * 目前只返回颜色和描述
     *
     * @param cardStyleIdList 卡片样式id
     * @return key-卡片样式id; Value 颜色和说明组
     */
    public static Map<String, List<OrgChartLegendBO>> getLegendByCardStyle(List<String> cardStyleIdList) {
        // Only the id, colour code and condition tag of each scheme row are loaded; the string ids
        // are converted with Long.valueOf.
        DynamicObject[] cardStyles = OrgCardStyleNewRepository.getInstance()
                .queryByPks("id, colorschemaentry.colorcode, colorschemaentry.conditions_tag",
                        cardStyleIdList.stream().map(Long::valueOf).collect(Collectors.toList()));
        // Keys are card-style ids as strings. Every scheme row becomes one legend entry in entry
        // order, with no validity filter, and its description is derived from the row's condition
        // tag.
        return Arrays.stream(cardStyles).collect(Collectors.toMap(
                cardStyle -> cardStyle.getString("id"),
                cardStyle -> {
                    DynamicObjectCollection colorEntry = cardStyle.getDynamicObjectCollection("colorschemaentry");
                    return colorEntry.stream().map(row -> {
                        OrgChartLegendBO orgChartLegendBO = new OrgChartLegendBO();
                        orgChartLegendBO.setColor(row.getString("colorcode"));
                        String conditionTag = row.getString("conditions_tag");
                        orgChartLegendBO.setDesc(ColorSchemaRuleServiceHelper.getConditionDescription(conditionTag));
                        return orgChartLegendBO;
                    }).collect(Collectors.toList());
                }));
    }

    /**
     * Ignores its argument and always returns the same one-entry map, from a colour code to the
     * string "100000".
     */
    public static Map<String, String> getColorMap1(OrgChartColorMatchBo orgChartColorMatchBo) {
        Map<String, String> result = new HashMap<>();
        result.put("#e65e67", "100000");
        return result;
    }

    /**
     * 获取组织色号对应关系
     *
     * @param orgChartColorMatchBo 组织id与卡片样式id
     * @return key-组织id; value-颜色
     */
    @Deprecated
    public static Map<String, String> getColorMap(OrgChartColorMatchBo orgChartColorMatchBo) {
        // An empty org list returns an empty map before the card style or any org is read.
        List<String> adminOrgIdList = orgChartColorMatchBo.getAdminOrgIdList();
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return new HashMap<>();
        }
        // The card-style id arrives as a string and is converted with Long.valueOf; only the
        // colour code and policy of each scheme row are loaded.
        DynamicObject cardStyle = OrgCardStyleNewRepository.getInstance()
                .queryByPk("id, colorschemaentry.colorcode, colorschemaentry.policy", Long.valueOf(orgChartColorMatchBo.getCardStyleId()));
        if (cardStyle == null) {
            return new HashMap<>();
        }
        DynamicObjectCollection colorEntry = cardStyle.getDynamicObjectCollection("colorschemaentry");
        if (colorEntry.size() == 0) {
            return new HashMap<>();
        }
        // Only org type and layer are loaded, because these are the two inputs callRuleEngine
        // passes to the rule engine.
        DynamicObject[] adminOrgs = AdOrgRepository.getInstance()
                .queryByPks("id, adminorgtype, adminorglayer",
                        adminOrgIdList.stream().map(Long::valueOf).collect(Collectors.toList()));
        if (adminOrgs.length == 0) {
            return new HashMap<>();
        }
        // Rows rejected by validEntryValue are dropped, and the rest are grouped by colour. For
        // example, two rows with colour "#f00" and policies 11 and 12 give "#f00" → [11, 12],
        // which means one engine batch per colour.
        Map<String, List<Long>> colorVsPolicyIdList = colorEntry.stream().filter(validEntryValue())
                .collect(Collectors.groupingBy(colorRow -> colorRow.getString("colorcode"),
                        Collectors.mapping(colorRow -> colorRow.getLong("policy.id"), Collectors.toList())));
        // For each colour, the org ids matched by that colour's policies map to that colour. The
        // reduce step merges these per-colour maps into one map, so an org matched under two
        // colours keeps whichever colour is merged last in the grouping map's iteration order.
        return colorVsPolicyIdList.entrySet().stream().map(entry -> {
            String color = entry.getKey();
            // policyId方案
            List<Long> policyIdList = entry.getValue();
            // 调用规则引擎
            // <组织ID, 颜色>
            List<String> matchedSerialNumberList = callRuleEngine(adminOrgs, policyIdList);
            return matchedSerialNumberList.stream()
                    .collect(Collectors.toMap(adminOrgId -> adminOrgId, xx -> color));
        }).reduce(new HashMap<>(), (map, map2) -> {
            map.putAll(map2);
            return map;
        });
    }

    /**
     * 调用规则引擎
     *
     * @param adminOrgs    管理组织集合
     * @param policyIdList 策略id  集合
     * @return 命中的组织id
     */
    private static List<String> callRuleEngine(DynamicObject[] adminOrgs, List<Long> policyIdList) {
        // The business-unit org is loaded once, and its number is set on every request in the
        // batch.
        DynamicObject buDy = new HRBaseServiceHelper("bos_org").loadSingle(OrgChartPolicyService.BU);
        // One request is built per admin org. The org id serves as the serial number so that
        // engine hits can be mapped back to orgs, and every request shares the same policy list.
        List<OrgChartColorSchemaCallRuleEngineParamBo> orgChartColorSchemaCallRuleEngineParamBoList = Arrays.stream(adminOrgs).map(adminOrg -> {
            OrgChartColorSchemaCallRuleEngineParamBo orgChartColorSchemaCallRuleEngineParamBo = new OrgChartColorSchemaCallRuleEngineParamBo();
            orgChartColorSchemaCallRuleEngineParamBo.setBuNumber(buDy.getString("number"));
            orgChartColorSchemaCallRuleEngineParamBo.setExecutePolicyIds(policyIdList);
            orgChartColorSchemaCallRuleEngineParamBo.setSerialNumber(adminOrg.getString("id"));
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("type", adminOrg.get("adminorgtype"));
            inputMap.put("layer", adminOrg.get("adminorglayer"));
            orgChartColorSchemaCallRuleEngineParamBo.setInputParams(inputMap);
            return orgChartColorSchemaCallRuleEngineParamBo;
        }).collect(Collectors.toList());
        // All org requests go to the engine in a single batch call, and the returned serial
        // numbers are the ids of the matched orgs.
        return new OrgChartPolicyService().batchCallRuleEngine(orgChartColorSchemaCallRuleEngineParamBoList);
    }

    /**
     * A scheme row is usable only when it has a non-zero policy id and a non-blank colour code;
     * getColorMap uses this filter before grouping.
     */
    public static Predicate<DynamicObject> validEntryValue() {
        return colorRow -> {
            long policyId = colorRow.getLong("policy.id");
            if (policyId == 0) {
                return false;
            }
            String colorCode = colorRow.getString("colorcode");
            if (HRStringUtils.isBlank(colorCode)) {
                return false;
            }
            return true;
        };
    }

    /**
     * Each rule JSON is deserialized into a RuleConditionInfo. Only the first condition of each
     * rule is examined, and rules whose first condition does not have value type "2" are skipped,
     * so they never take part in a conflict.
     */
    public static List<String> validRule(Map<String, List<String>> colorVsRuleControlJsonList) {
        List<RuleCheckBo> ruleCheckBoList = colorVsRuleControlJsonList.entrySet().stream().map(entry -> {
            String color = entry.getKey();
            List<String> ruleControlJsonList = entry.getValue();
            List<RuleConditionInfo> ruleConditionInfoList = ruleControlJsonList.stream()
                    .map(ruleControlJson -> (RuleConditionInfo) SerializationUtils.fromJsonString(ruleControlJson, RuleConditionInfo.class))
                    .collect(Collectors.toList());
            return ruleConditionInfoList.stream().filter(ruleConditionInfo ->
                            // 常量
                            "2".equals(((ConditionInfo) ruleConditionInfo.getConditionList().get(0)).getValueType()))
                    .map(ruleConditionInfo -> {
                        ConditionInfo condition = (ConditionInfo) ruleConditionInfo.getConditionList().get(0);
                        RuleCheckBo ruleCheckBo = new RuleCheckBo();
                        ruleCheckBo.setRuleControlJson(SerializationUtils.toJsonString(ruleConditionInfo));
                        ruleCheckBo.setColor(color);
                        // 操作符
                        ruleCheckBo.setCp(condition.getOperators());
                        // param类型
                        ruleCheckBo.setParam(condition.getParam());
                        // 值
                        String value = condition.getValue();
                        ruleCheckBo.setValue(value);
                        return ruleCheckBo;
                    }).collect(Collectors.toList());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        // Every pair of rules with different colours is compared; the same instance and
        // same-colour pairs are skipped. The first conflicting pair returns immediately, so the
        // result holds at most one message, and an empty list means no conflict was found.
        List<String> result = new ArrayList<>();
        for (RuleCheckBo ruleCheckBo : ruleCheckBoList) {
            String color = ruleCheckBo.getColor();
            for (RuleCheckBo nestRuleCheckBo : ruleCheckBoList) {
                if (ruleCheckBo == nestRuleCheckBo) {
                    continue;
                }
                if (color.equals(nestRuleCheckBo.getColor())) {
                    continue;
                }
                // A pair conflicts when some admin-org detail matches both conditions. For
                // example, type == 5 under one colour and type in 5,6 under another both match
                // orgs of type 5.
                boolean isFail = check(ruleCheckBo,nestRuleCheckBo);
                if (isFail) {
                    result.add(buildMessage(ruleCheckBo,nestRuleCheckBo,color));
                    return result;
                }
            }
        }
        return result;
    }

    private static String buildMessage(RuleCheckBo aRuleCheckBo, RuleCheckBo anoRuleCheckBo, String color) {
        String aDesc = RulePreviewUtil.getConditionPreviewStr(aRuleCheckBo.getRuleControlJson());
        String anoDesc = RulePreviewUtil.getConditionPreviewStr(anoRuleCheckBo.getRuleControlJson());
        // The template uses the positional placeholders %1$s and %2$s, which String.format fills
        // with the two rule previews; loadKDString itself receives no arguments.
        String multiDesc = ResManager.loadKDString("检测到配色方案中条件设置存在冲突:【%1$s】与【%2$s】", "OrgChartNewServiceHelper_6", ODC_HOMS_BUSINESS, new Object[0]);
        return String.format(multiDesc, aDesc, anoDesc);
    }

    /**
     * Each side's condition is turned into the set of matching detail ids, and the pair conflicts
     * if the two sets share any id.
     */
    private static boolean check(RuleCheckBo aRuleCheckBo, RuleCheckBo anoRuleCheckBo) {
        // 表达式
        String aCp = aRuleCheckBo.getCp();
        String anoCp = anoRuleCheckBo.getCp();
        // 条件值
        String aValue = aRuleCheckBo.getValue();
        String anoValue = anoRuleCheckBo.getValue();
        // 管理组织详情content字段
        String aParam = aRuleCheckBo.getParam();
        String anoParam = anoRuleCheckBo.getParam();
        // Each query call hits the database, so every compared pair costs two queries.
        Set<Long> aIdSet = query(aParam, aCp, aValue);
        Set<Long> anoIdSet = query(anoParam, anoCp, anoValue);
        for (Long id : aIdSet) {
            if (anoIdSet.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<Long> query(String aParam, String aCp, String aValue) {
        String param;
        Object value = null;
        // Only the org-type and org-layer parameters map to detail columns. Any other parameter
        // yields an empty set and can never conflict.
        if ("type.haos_adminorgtype.id".equals(aParam)) {
            param = "adminorgtype";
        } else if ("layer.haos_adminorglayer.id".equals(aParam)) {
            param = "adminorglayer";
        } else {
            return new HashSet<>();
        }
        String cp;
        // 规则引擎操作符映射为查询操作符
        if ("==".equals(aCp)) {
            cp = "=";
            value = Long.valueOf(aValue);
        } else if ("!=".equals(aCp)) {
            cp = "!=";
            value = Long.valueOf(aValue);
        } else if ("in".equals(aCp)) {
            cp = "in";
            value = toSet(aValue);
        } else if ("not_in".equals(aCp)) {
            cp = "not in";
            value = toSet(aValue);
        } else if ("is_null".equals(aCp)) {
            cp = "is null";
        } else if ("is_not_null".equals(aCp)) {
            cp = "is not null";
        } else {
            return new HashSet<>();
        }
        // The filter is combined with QFilterHelper's valid-history-current-data filter, so only
        // currently valid detail rows are matched, and only their ids are read.
        QFilter filter = new QFilter(param, cp, value);
        DynamicObject[] dynamicObjects = new HRBaseServiceHelper("haos_adminorgdetail")
                .queryOriginalArray("id",new QFilter[]{filter,QFilterHelper.createValidHisCurrentDataFilter()});
        return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> toSet(String value) {
        // The value is wrapped in brackets to form a JSON array, read as a list of strings, and
        // converted to longs; for instance, "5","6" becomes the set {5, 6}. A non-numeric element
        // throws NumberFormatException.
        value = String.format("[%s]",value);
        List<String> idStrList = SerializationUtils.fromJsonStringToList(value, String.class);
        return idStrList.stream().map(Long::valueOf).collect(Collectors.toSet());
    }
}
