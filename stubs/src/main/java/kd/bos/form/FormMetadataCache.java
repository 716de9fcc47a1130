// Stand-in for the host platform's form metadata cache (kd.bos), written for this build.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Form configurations the host registers; a form nobody registered has none. */
public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static void register(String formId, FormConfig config) {
        CONFIGS.put(formId, config);
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.get(formId);
    }
}
