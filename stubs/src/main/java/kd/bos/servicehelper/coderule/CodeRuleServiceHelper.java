// Stand-in for the host platform's numbering rules (kd.bos), written for this build.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/** A rule is a prefix set by the host for an entity; numbers are the prefix and a running count. */
public class CodeRuleServiceHelper {
    private static final Map<String, String> PREFIXES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static void setRule(String entityNumber, String prefix) {
        PREFIXES.put(entityNumber, prefix);
    }

    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        return PREFIXES.containsKey(entityNumber);
    }

    /** One number per object, in order (empty when the entity has no rule). */
    public static java.util.List<String> getNumbers(String entityNumber, java.util.List<DynamicObject> datas) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        if (PREFIXES.containsKey(entityNumber)) {
            datas.forEach(data -> numbers.add(getNumber(entityNumber, data, null)));
        }
        return numbers;
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        String prefix = PREFIXES.get(entityNumber);
        return prefix == null ? null : prefix + String.format("%04d", COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet());
    }
}
