/*
 * Turns rule-engine condition and result JSON into readable preview text. Each input is reduced to
 * its newest version by RuleUtil, deserialized, and walked in order, appending space-separated
 * tokens. Conditions are laid out by the expression list, which refers to conditions by name,
 * while results are each ended with ";". replaceOptList and isReplaceOpt decide when operator
 * wording is rewritten in Chinese locales.
 */
package kd.hr.homs.business.service.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.lang.Lang;
import kd.hr.hbp.common.util.HRStringUtils;

public class RulePreviewUtil {

    /**
     * Filled once in the static block; it lists the operators whose display names are rewritten in
     * Chinese locales.
     */
    static List<String> replaceOptList = new ArrayList<>(10);

    static {
        replaceOptList.add(RuleOperatorEnum.IN.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IN.getValue());
        // 添加“是或者是”下属的运算符
        replaceOptList.add(RuleOperatorEnum.IS_OR_IS_SUB.getValue());
        replaceOptList.add(RuleOperatorEnum.STARTS_WITH.getValue());
        replaceOptList.add(RuleOperatorEnum.ENDS_WITH.getValue());
    }

    /**
     * 根据条件显示字段的条件表达式，获取预览字符串
     *
     * @param conditions 条件
     * @return 字符串
     */
    public static String getConditionPreviewStr(String conditions) {
        // Empty input, or an input whose newest version is empty, yields "" rather than an error.
        if (StringUtils.isEmpty(conditions)) {
            return "";
        }
        // 取最新版本
        conditions = RuleUtil.getNewestConditionValue(conditions);
        if (StringUtils.isEmpty(conditions)) {
            return "";
        }
        // json转实体
        RuleConditionInfo conditionInfo = (RuleConditionInfo) SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
        StringBuilder previewSb = new StringBuilder();
        // 收集为map<key: name, value: 实体> 方便后续获取
        Map<String, ConditionInfo> conditionInfoMap = conditionList.stream().collect(Collectors.toMap(ConditionInfo::getName, condition -> condition));
        // 清空最后一个条件的逻辑连接符
        if (!conditionExpressList.isEmpty()) {
            // Clearing the last connector stops the preview from ending in a dangling "and" or
            // "or"; this changes only the deserialized copy.
            ConditionExpressInfo lastInfo = conditionExpressList.get(conditionExpressList.size() - 1);
            lastInfo.setLogical("");
        }
        conditionExpressList.forEach(conditionExpressInfo -> {
            // 左括号
            String leftBracket = conditionExpressInfo.getLeftBracket();
            if (HRStringUtils.isNotEmpty(leftBracket)) {
                previewSb.append(leftBracket).append(' ');
            }
            // 字段名
            ConditionInfo info = conditionInfoMap.get(conditionExpressInfo.getName());
            previewSb.append(info.getDisplayParam()).append(' ');
            // 运算符
            String rightBracket;
            if (isReplaceOpt(info.getOperators())) {
                // 替换成“或者是”
                String replaced = RuleOperatorEnum.getEnum(info.getOperators()).getName().replace("/", ResManager.loadKDString("或者是", "RulePreviewUtil_3", "hrmp-brm-business", new Object[0])).replace("...", info.getDisplayValue());
                previewSb.append(replaced).append(' ');
            } else {
                previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
                // 运算符后值
                rightBracket = info.getDisplayValue();
                if (HRStringUtils.isNotEmpty(rightBracket)) {
                    previewSb.append(rightBracket).append(' ');
                }
            }

            // 右括号
            rightBracket = conditionExpressInfo.getRightBracket();
            if (HRStringUtils.isNotEmpty(rightBracket)) {
                previewSb.append(rightBracket).append(' ');
            }
            // 逻辑
            String logical = conditionExpressInfo.getLogical();
            if (HRStringUtils.isNotEmpty(logical)) {
                // 中英文转换，在累加
                previewSb.append(getLogicLocaleStr(logical)).append(' ');
            }
        });
        return previewSb.toString();
    }

    /**
     * 判断是否需要替换为“或者是”
     *
     * @param opt 运算符
     * @return 是否
     */
    private static boolean isReplaceOpt(String opt) {
        // Rewriting needs both a Chinese locale (simplified or traditional) and an operator in
        // replaceOptList; in other locales, every operator uses its plain name.
        return (Lang.zh_CN.equals(Lang.get()) || Lang.zh_TW.equals(Lang.get())) && replaceOptList.contains(opt);
    }

    /**
     * 根据取值公式获取预览字符串
     *
     * @param results 取值公式
     * @return 字符串
     */
    public static String getResultPreviewStr(String results) {
        if (HRStringUtils.isEmpty(results)) {
            return "";
        }
        // 取最新版本
        results = RuleUtil.getNewestResultValue(results);
        if (HRStringUtils.isEmpty(results)) {
            return "";
        }
        // json转实体
        RuleResultInfo resultInfo = (RuleResultInfo) SerializationUtils.fromJsonString(results, RuleResultInfo.class);
        List<ResultInfo> resultInfoList = resultInfo.getResultList();
        StringBuilder previewSb = new StringBuilder();
        // Each result adds "param operator value ; " including a trailing separator, and a null
        // display value is appended as the text "null".
        resultInfoList.forEach(info -> {
            // 字段名
            previewSb.append(info.getDisplayParam()).append(' ');
            // 运算符
            previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
            // 运算符后值
            previewSb.append(info.getDisplayValue()).append(' ');
            previewSb.append(";").append(' ');
        });
        return previewSb.toString();
    }

    /**
     * 获取逻辑符国际化字符串
     *
     * @param logic 逻辑
     * @return 逻辑符国际化字符串
     */
    private static String getLogicLocaleStr(String logic) {
        //  条件逻辑，并且|或者，
        return HRStringUtils.equals(logic.trim(), "and") ? ResManager.loadKDString("并且", "RulePreviewUtil_1", "hrmp-brm-business", new Object[0]) : ResManager.loadKDString("或者", "RulePreviewUtil_2", "hrmp-brm-business", new Object[0]);
    }
}
