// Stand-in for the host platform's application parameters (kd.bos), written for this build.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** Parameter values by application and org, set by whoever plays the host; an unset one is null. */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> VALUES = new ConcurrentHashMap<>();

    private static String key(String appId, Long orgId) {
        return appId + "#" + orgId;
    }

    public static void setAppParameter(String appId, Long orgId, String param, Object value) {
        VALUES.computeIfAbsent(key(appId, orgId), k -> new ConcurrentHashMap<>()).put(param, value);
    }

    public static void clear() {
        VALUES.clear();
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String param) {
        Map<String, Object> values = VALUES.get(key(appParam.getAppId(), appParam.getOrgId()));
        return values == null ? null : values.get(param);
    }

    /** Org id as a string to that org's parameters; orgs without any are left out. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> values = VALUES.get(key(appParam.getAppId(), orgId));
            if (values != null) {
                result.put(String.valueOf(orgId), new HashMap<>(values));
            }
        }
        return result;
    }
}
