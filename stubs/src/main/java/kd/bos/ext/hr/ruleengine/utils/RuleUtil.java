// Stand-in for the host platform's rule helper (kd.bos rule engine), written for this build.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class RuleUtil {
    /** A value kept with its versions is a JSON array, newest last; a single value is returned as is. */
    public static String getNewestConditionValue(String value) {
        if (value == null || !value.trim().startsWith("[")) {
            return value;
        }
        JSONArray versions = JSON.parseArray(value);
        return versions.isEmpty() ? "" : JSON.toJSONString(versions.get(versions.size() - 1));
    }

    public static String getNewestResultValue(String value) {
        return getNewestConditionValue(value);
    }
}
