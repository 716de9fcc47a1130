// Stand-in for the host platform's privacy (desensitising) service (kd.bos), written for this build.
package kd.bos.servicehelper.privacy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Fields are desensitised only where the host marked them so; values are masked after the first character. */
public class PrivacyCenterServiceHelper {
    private static final Set<String> FIELDS = ConcurrentHashMap.newKeySet();

    public static void markDesensitizeField(String entityNumber, String fieldName) {
        FIELDS.add(entityNumber + "." + fieldName);
    }

    public static boolean isDesensitizeField(String entityNumber, String fieldName, String lang, String scene, Object extend) {
        return FIELDS.contains(entityNumber + "." + fieldName);
    }

    public static Object getDesensitizeValue(String entityNumber, String fieldName, String lang, String scene, Object extend, String value) {
        if (value == null || value.isEmpty() || !isDesensitizeField(entityNumber, fieldName, lang, scene, extend)) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.substring(0, 1));
        for (int i = 1; i < value.length(); i++) {
            sb.append(value.charAt(i) == ';' ? ';' : '*');
        }
        return sb.toString();
    }
}
