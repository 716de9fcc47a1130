// Stand-in for the rule engine app (brm policies and their evaluation), written for this build.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;

/**
 * Keeps the policies added to it; a call runs each given policy's rules (their filter condition)
 * on the input values of each entry. A condition's param "type.x.id" reads input "type".
 */
public class RuleEngine {
    private static final Map<Long, Map<String, Object>> POLICIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    public static Map<String, Object> addPolicy(Map<String, Object> policy) {
        long id = IDS.incrementAndGet();
        POLICIES.put(id, policy);
        Map<String, Object> response = new HashMap<>();
        response.put("resultCode", "200");
        response.put("policyId", id);
        return response;
    }

    public static Object deletePolicy(List<Long> policyIds) {
        policyIds.forEach(POLICIES::remove);
        return null;
    }

    public static List<Map<String, Object>> batchCall(List<Map<String, Object>> params) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> param : params) {
            Map<String, Object> input = (Map<String, Object>) param.get("inputParams");
            List<Map<String, Object>> policyResults = new ArrayList<>();
            for (Object policyId : (List<Object>) param.get("executePolicyIds")) {
                Map<String, Object> policy = POLICIES.get(Long.valueOf(policyId.toString()));
                if (policy == null) {
                    continue;
                }
                List<Map<String, Object>> ruleResults = new ArrayList<>();
                for (Map<String, Object> rule : (List<Map<String, Object>>) policy.get("entryrulelist")) {
                    if (matches((String) rule.get("filtercondition"), input)) {
                        ruleResults.add(rule);
                        break;
                    }
                }
                if (!ruleResults.isEmpty()) {
                    Map<String, Object> policyResult = new HashMap<>();
                    policyResult.put("policyId", policyId);
                    policyResult.put("ruleResults", ruleResults);
                    policyResults.add(policyResult);
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("serialNumber", param.get("serialNumber"));
            result.put("responseCode", "200");
            result.put("policyResults", policyResults);
            results.add(result);
        }
        return results;
    }

    static boolean matches(String condition, Map<String, Object> input) {
        RuleConditionInfo info = JSON.parseObject(RuleUtil.getNewestConditionValue(condition), RuleConditionInfo.class);
        Map<String, Boolean> values = new HashMap<>();
        for (ConditionInfo c : info.getConditionList()) {
            values.put(c.getName(), test(c, input.get(c.getParam().split("\\.")[0])));
        }
        List<String> tokens = new ArrayList<>();
        List<ConditionExpressInfo> express = info.getConditionExpressList();
        if (express.isEmpty()) {
            info.getConditionList().forEach(c -> {
                tokens.add(String.valueOf(values.get(c.getName())));
                tokens.add("and");
            });
        }
        for (ConditionExpressInfo e : express) {
            addBrackets(tokens, e.getLeftBracket());
            tokens.add(String.valueOf(values.get(e.getName())));
            addBrackets(tokens, e.getRightBracket());
            tokens.add(e.getLogical() == null || e.getLogical().trim().isEmpty() ? "and" : e.getLogical().trim());
        }
        if (tokens.isEmpty()) {
            return true;
        }
        tokens.remove(tokens.size() - 1);
        int[] pos = {0};
        return or(tokens, pos);
    }

    private static void addBrackets(List<String> tokens, String brackets) {
        if (brackets != null) {
            for (char ch : brackets.toCharArray()) {
                if (ch == '(' || ch == ')') {
                    tokens.add(String.valueOf(ch));
                }
            }
        }
    }

    private static boolean or(List<String> t, int[] pos) {
        boolean value = and(t, pos);
        while (pos[0] < t.size() && "or".equals(t.get(pos[0]))) {
            pos[0]++;
            value |= and(t, pos);
        }
        return value;
    }

    private static boolean and(List<String> t, int[] pos) {
        boolean value = atom(t, pos);
        while (pos[0] < t.size() && "and".equals(t.get(pos[0]))) {
            pos[0]++;
            value &= atom(t, pos);
        }
        return value;
    }

    private static boolean atom(List<String> t, int[] pos) {
        String token = t.get(pos[0]++);
        if ("(".equals(token)) {
            boolean value = or(t, pos);
            pos[0]++;
            return value;
        }
        return Boolean.parseBoolean(token);
    }

    private static boolean test(ConditionInfo c, Object raw) {
        Object in = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        String actual = in == null ? "" : in.toString();
        String expected = c.getValue() == null ? "" : c.getValue();
        List<String> list = new ArrayList<>();
        for (String v : expected.split(",")) {
            list.add(v.trim());
        }
        switch (c.getOperators()) {
            case "==":
                return actual.equals(expected);
            case "!=":
                return !actual.equals(expected);
            case "in":
                return list.contains(actual);
            case "not_in":
                return !list.contains(actual);
            case "is_null":
                return actual.isEmpty() || "0".equals(actual);
            case "is_not_null":
                return !actual.isEmpty() && !"0".equals(actual);
            case "starts_with":
                return actual.startsWith(expected);
            case "ends_with":
                return actual.endsWith(expected);
            default:
                if (actual.isEmpty()) {
                    return false;
                }
                int cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
                return ">".equals(c.getOperators()) ? cmp > 0 : ">=".equals(c.getOperators()) ? cmp >= 0
                        : "<".equals(c.getOperators()) ? cmp < 0 : "<=".equals(c.getOperators()) && cmp <= 0;
        }
    }
}
