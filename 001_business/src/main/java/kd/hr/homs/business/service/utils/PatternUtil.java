/*
 * Compiles a pattern for disallowed separator runs and caches the current ISV id and name, all
 * once in the static initializer. validName4Config and isExProperty only read these values.
 * Loading the class calls ISVServiceHelper, so a failure there fails initialization for both
 * methods.
 */
package kd.hr.homs.business.service.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.ISVInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ISVServiceHelper;

public class PatternUtil {
    private static final Log logger = LogFactory.getLog(PatternUtil.class);
    private static final char[] SPECIAL_SEPARATORS = new char[]{'!', '_', '\\'};
    private static final Pattern SPECIAL_SEPARATORS_REGEX;

    public static final  String ISV_ID;
    /**
     * 获取授权过的 应用名称
     */
    public static final  String ISV_NAME;

    static {
        StringBuilder stringBuffer = new StringBuilder();
        // Escapes each of the three characters and appends "+", joining them with "|" to give
        // \!+|\_+|\\+, which matches a run of any one of them.
        for (int i = 0; i < SPECIAL_SEPARATORS.length; i++) {
            stringBuffer.append("\\")
                    .append(SPECIAL_SEPARATORS[i])
                    .append("+");
            if (i < SPECIAL_SEPARATORS.length - 1) {
                stringBuffer.append("|");
            }
        }
        SPECIAL_SEPARATORS_REGEX = Pattern.compile(stringBuffer.toString());

        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        ISV_ID = isvInfo.getId();
        ISV_NAME = isvInfo.getName();
        logger.info("do isExProperty,the isv is {} {}", ISV_ID, ISV_NAME);
    }


    /**
     * 检查是否包含不允许的分隔字符
     *
     * @param orgName 组织名称名称
     * @return boolean
     */
    public static boolean validName4Config(String orgName) {
        // 使用find方法查找是否存在不允许的字符
        Matcher matcher = SPECIAL_SEPARATORS_REGEX.matcher(orgName);
        // Returns true when the name contains a disallowed character, so true means invalid;
        // "Sales_East" returns true.
        return matcher.find();
    }


    /**
     * 校验是否为自定义字段
     *
     * @param property 属性标识
     * @return 是否自定义
     */
    public static boolean isExProperty(String property) {
        if (property == null) {
            return false;
        }
        // A property is custom if it ends in "_ext", or if it contains the ISV id or the ISV name
        // directly followed by an underscore anywhere in the string.
        return property.endsWith("_ext") || property.contains(ISV_ID + '_')
                || property.contains(ISV_NAME + '_');
    }
}
