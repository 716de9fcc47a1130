// Stand-in for the admin-org module's permission utilities (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

import java.util.HashMap;
import java.util.Map;

public class HAOSPermUtils {
    /** The custom parameters of a structure-scoped permission query: the field and its structure. */
    public static Map<String, Object> getStructProjectCustomInParam(String propKey, Long structId) {
        Map<String, Object> param = new HashMap<>();
        param.put("propKey", propKey);
        param.put("structproject", structId);
        return param;
    }
}
