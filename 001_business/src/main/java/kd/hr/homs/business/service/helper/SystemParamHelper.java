/*
 * Reads parameters of the homs app from the platform parameter cache, scoped to the platform root
 * org, to one bu org, or to a batch of bu orgs. Boolean getters turn a missing value into false,
 * except getAllowEnabledPosition, which defaults to true. The batch helpers load all orgs'
 * parameters in one cache call keyed by org id as a String, then rebuild a map keyed by Long org
 * id for one parameter key.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.common.util.PlatformRootUtils;

/**
 * 系统参数工具类
 */
public class SystemParamHelper {

    /**
     * Parameter keys below are passed as-is to the cache lookup; a renamed key silently reads as
     * missing and falls back to the getter's default.
     */
    private static final String CHOOSE_ALL_ORG = "chooseallorg";

    private static final String ALLOW_ON_POS_DISABLE = "allowonposdisable";

    private static final String CHART_SHOW_ALL_COOP_ORG = "chartshowallcooporg";

    /**
     * 生效时是否占用编制
     */
    private static final String STAFF_EFFECT_OCCUPATION = "effectoccupation";

    /**
     * 生效占用编制的异动类型
     */
    private static final String STAFF_OCCUPATION_ACTIVITY = "occupationactivity";

    /**
     * 生效时是否释放编制
     */
    private static final String STAFF_EFFECT_RELEASE = "effectrelease";

    /**
     * 生效释放编制的异动类型
     */
    private static final String STAFF_RELEASE_ACTIVITY = "releaseactivity";

    /**
     * 基础数据变更生效时，[要素标识]＋［业务对象行政组织类型]行政组织类型不变
     */
    private static final String ALLOW_TOBE_DISABLE_CHG = "allowtobedisablechg";

    /**
     * 基础数据禁用生效，[要素标识]+[业务对象行政组织类型]行政组织有启用的岗位
     */
    private static final String ALLOW_ENABLED_POSITION = "allowenabledposition";

    /**
     * 查询选项-选择全部组织,是否能选择全部组织查询
     *
     * @return 套账是否能选择全部组织
     */
    public static boolean getOrgParameter() {
        // Reads the value stored for the platform root org, not for any particular bu org.
        Object parameter = getParameter(CHOOSE_ALL_ORG);
        // A stored value that is not a Boolean would fail here with ClassCastException.
        return parameter == null ? false : ((Boolean) parameter).booleanValue();
    }

    /**
     * 查询选项-选择全部组织,是否能选择全部组织查询
     *
     * @param buOrgId 套账id
     * @return 套账是否能选择全部组织
     */
    public static boolean getOrgParameter(Long buOrgId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        // When homs app metadata is absent the lookup still runs, with a null app id.
        String appId = appInfo != null ? appInfo.getId() : null;
        AppParam appParam = new AppParam(appId, buOrgId);
        Object parameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam, CHOOSE_ALL_ORG);
        return parameter == null ? false : ((Boolean) parameter).booleanValue();
    }

    /**
     * 批量获取各套账的应用参数
     *
     * @param buOrgIdList 套账id
     * @return 套账id和参数的映射
     */
    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> buOrgIdList) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        // When homs app metadata is absent, the app id is simply left unset on the parameter.
        AppParam appParam = new AppParam();
        if (appInfo != null) {
            appParam.setAppId(appInfo.getId());
        }
        return SystemParamServiceHelper
                .loadBatchAppParameterByOrgFromCache(appParam, buOrgIdList);
    }

    /**
     * 根据组织id批量获取参数
     *
     * @param buOrgIdSet 保存组织id
     * @param key        参数键
     * @return 组织id和参数值的映射
     */
    public static Map<Long, Boolean> getBatchOrgParameter(Set<Long> buOrgIdSet, String key) {
        Map<String, Map<String, Object>> parameterMap = getBatchParameter(new ArrayList<>(buOrgIdSet));
        Map<Long, Boolean> resultMap = new HashMap<>(buOrgIdSet.size());
        for (Long buOrgId : buOrgIdSet) {
            // The empty check sits inside the loop, so an empty parameter map returns an empty
            // result; an empty id set also returns an empty map.
            if (CollectionUtils.isEmpty(parameterMap)) {
                return resultMap;
            }
            // Batch results are keyed by the org id's String form: org 1001 is looked up as
            // "1001". A missing map or a null value gives FALSE.
            Map<String, Object> map = parameterMap.get(String.valueOf(buOrgId));
            Boolean flag = (CollectionUtils.isEmpty(map) || map.get(key) == null) ? Boolean.FALSE : (Boolean) map.get(key);
            resultMap.put(buOrgId, flag);
        }
        return resultMap;
    }

    /**
     * 根据组织id批量获取基础资料参数
     *
     * @param buOrgIdSet 保存组织id
     * @param key        参数键
     * @return 组织id和参数值的映射
     */
    public static Map<Long, Map<String, Object>> getBatchOrgBaseDataParameter(Set<Long> buOrgIdSet, String key) {
        Map<String, Map<String, Object>> parameterMap = getBatchParameter(new ArrayList<>(buOrgIdSet));
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(buOrgIdSet.size());
        for (Long buOrgId : buOrgIdSet) {
            if (CollectionUtils.isEmpty(parameterMap)) {
                return resultMap;
            }
            Map<String, Object> map = parameterMap.get(String.valueOf(buOrgId));
            // The stored value is cast unchecked to a Map; an org with no entry gets a new empty
            // map rather than null.
            Map<String, Object> baseDataInfoMap = (CollectionUtils.isEmpty(map) || map.get(key) == null) ? new HashMap<String, Object>(0) : (Map<String, Object>) map.get(key);
            resultMap.put(buOrgId, baseDataInfoMap);
        }
        return resultMap;
    }

    /**
     * 岗位禁用生效时，【有效任职】允许组织下有效的任职数据不关闭
     *
     * @param buOrgId 套账id
     * @return 是否允许, 固定为false
     */
    public static boolean getAllowPersonOnPosDisableParameter(Long buOrgId) {
        // The argument is ignored; every org gets false.
        return false;
    }

    /**
     * Shared lookup for the platform-root-scoped getters; returns the raw cached value, which may
     * be null.
     */
    public static Object getParameter(String param) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        String appId = appInfo != null ? appInfo.getId() : null;
        // Scoping to the platform root org makes the value global rather than per bu org.
        Long orgPk = PlatformRootUtils.getLongRootIdOfPlatform();
        AppParam appParam = new AppParam(appId, orgPk);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    }

    /**
     * 编制统计-是否跨组织协作统计
     *
     * @return true-跨组织协作 ，false-非跨组织协作
     */
    public static boolean getChartAllCooperationOrgParameter() {
        Object parameter = getParameter(CHART_SHOW_ALL_COOP_ORG);
        return parameter == null ? false : ((Boolean) parameter).booleanValue();
    }

    /**
     * 生效时是否占用编制查询
     */
    public static Map<Long, Boolean> getStaffEffectOccupationParameter(Set<Long> buOrgIdSet) {
        // Orgs with no stored value map to false.
        return getBatchOrgParameter(buOrgIdSet, STAFF_EFFECT_OCCUPATION);
    }

    /**
     * 生效占用编制的异动类型查询
     */
    public static Map<Long, Map<String, Object>> getStaffOccupationActivityParameter(Set<Long> buOrgIdSet) {
        // Each org maps to the raw map stored for the activity key, or to an empty map.
        return getBatchOrgBaseDataParameter(buOrgIdSet, STAFF_OCCUPATION_ACTIVITY);
    }

    /**
     * 生效时是否释放编制查询
     */
    public static Map<Long, Boolean> getStaffEffectReleaseParameter(Set<Long> buOrgIdSet) {
        return getBatchOrgParameter(buOrgIdSet, STAFF_EFFECT_RELEASE);
    }

    /**
     * 生效释放编制的异动类型查询
     */
    public static Map<Long, Map<String, Object>> getStaffReleaseActivityParameter(Set<Long> buOrgIdSet) {
        return getBatchOrgBaseDataParameter(buOrgIdSet, STAFF_RELEASE_ACTIVITY);
    }


    /**
     * 获取是否允许变更生效策略参数
     *
     * @param buOrgId 套账id
     * @return 是否允许.
     */
    public static boolean getAllowTobeDisableChg(Long buOrgId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        String appId = appInfo != null ? appInfo.getId() : null;
        // Same per-org lookup pattern as getOrgParameter(Long), only with a different key.
        AppParam appParam = new AppParam(appId, buOrgId);
        Object parameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam, ALLOW_TOBE_DISABLE_CHG);
        return parameter == null ? false : ((Boolean) parameter).booleanValue();
    }

    /**
     * 获取是否允许岗位停用参数
     * @return 是否允许.
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        String appId = appInfo != null ? appInfo.getId() : null;
        AppParam appParam = new AppParam(appId, buOrgId);
        Object parameter = SystemParamServiceHelper.loadAppParameterFromCache(appParam, ALLOW_ENABLED_POSITION);
        // Default is true here, so a missing parameter means permitted, unlike the other Boolean
        // getters.
        return parameter == null ? true : ((Boolean) parameter).booleanValue();
    }

}
