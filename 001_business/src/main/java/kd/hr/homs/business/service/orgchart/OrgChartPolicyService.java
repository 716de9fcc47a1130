/*
 * Creates and deletes policies on the "brm" rule service, and runs batches of parameter objects
 * through its rule engine to find which ones match. addPolicy builds a policy with a single rule
 * whose filter condition is the caller's string, binds it to business unit BU, and returns the new
 * policy id, or 0 when the service does not answer "200". delPolicy removes one policy by id.
 * batchCallRuleEngine turns each parameter object into a map and sends them in chunks. It keeps
 * the serial numbers of the results that getMatchRuleResult and sceneResultIsMatch judge as
 * matched. Any malformed or failed rule response raises a KDException through
 * throwCallRuleException.
 */
package kd.hr.homs.business.service.orgchart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;

public class OrgChartPolicyService {

    private static Log LOG = LogFactory.getLog(OrgChartPolicyService.class);

    /**
     * 组织架构用bu
     */
    public static final Long BU = 100000L;


    /**
     * A null id or an id of 0 is a no-op, so the 0 that addPolicy returns on failure can be passed
     * here without making a remote call.
     */
    public void delPolicy(Long policyId) {
        if (policyId == null || policyId == 0L) {
            return;
        }
        LOG.info("del_policy_start");
        // Any failure of the remote delete is logged with its cause and propagates to the caller.
        try {
            HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService",
                    "deletePolicy", new Object[]{Collections.singletonList(policyId)});
        } catch (Exception e) {
            LOG.error("del_policy_error", e);
            throw new KDException(e, new ErrorCode(OrgChartPolicyService.class.getName(), "del_policy_error"), new Object[0]);
        }

        LOG.info("del_policy_over");
    }

    public Long addPolicy(String ruleMapString) {
        // The generated id is reused as the suffix of both the number and the name, so an id of
        // 123 yields number ORGCHART123 and name card_color_schema123.
        long id = ORM.create().genLongId("homs_orgchart_new");
        String number = "ORGCHART" + id;
        String name = "card_color_schema" + id;
        long org = BU;

        // The policy-level results set ismatch to false. The rule's filterresult below is the same
        // structure with ismatch set to true.
        String results = "{\"resultList\":[{\"index\":0,\"displayParam\":\" \",\"param\":\"ismatch\",\"paramType\":\"boolean\",\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\" \",\"value\":\"false\",\"dateFormat\":\"\"}]}";

        Map<String, Object> rule = Maps.newHashMapWithExpectedSize(8);
        rule.put("rulename", name);
        rule.put("rulenumber", number);
        rule.put("ruleorder", 1);
        // 过滤条件
        rule.put("filtercondition", ruleMapString);
        String filterresult = "{\"resultList\":[{\"index\":0,\"displayParam\":\" \",\"param\":\"ismatch\",\"paramType\":\"boolean\",\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\" \",\"value\":\"true\",\"dateFormat\":\"\"}]}";
        rule.put("filterresult", filterresult);

        // The rule list and the business-unit list each hold exactly one entry, and both are
        // immutable singleton lists.
        List<Map<String, Object>> entryrulelist = Collections.singletonList(rule);

        Map<String, Object> entrybu = Maps.newHashMapWithExpectedSize(8);
        entrybu.put("entitybu", org);
        // The policy is bound to BU alone; containssub false leaves out its sub-units.
        entrybu.put("containssub", false);

        List<Map<String, Object>> entrybulist = Collections.singletonList(entrybu);

        Map<String, Object> policyMap = Maps.newHashMapWithExpectedSize(16);
        policyMap.put("name", name);
        policyMap.put("number", number);
        policyMap.put("createbu", org);
        policyMap.put("bizappid", "217WYC/L9U7E");
        policyMap.put("scene", 1891380309275109376L);
        policyMap.put("results", results);
        policyMap.put("entryrulelist", entryrulelist);
        policyMap.put("entrybulist", entrybulist);

        LOG.info("add_policy_start");
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService",
                "addPolicy", new Object[]{policyMap});
        LOG.info("add_policy_end, responseMap{}", responseMap);

        // A policy id is returned only when a response exists and its resultCode is "200". Any
        // other response falls through, and 0 is returned.
        if (responseMap != null && HRStringUtils.equals(responseMap.get("resultCode").toString(), "200")) {
            return Long.valueOf(responseMap.get("policyId").toString());
        }
        LOG.info("add_policy_over");
        return 0L;
    }


    /**
     * An empty or null result list is treated as a failed call and throws. Otherwise each matched
     * result's serialNumber is looked up in the map, and the value found is kept, in the order the
     * results came back.
     */
    private <T> List getMatchRuleResult(List<Map<String, Object>> sceneResultList, Map<String, T> serialNumberToSmMap) {
        LOG.info("batchCallRuleEngineForOriginal_result ={}", sceneResultList);
        if (CollectionUtils.isEmpty(sceneResultList)) {
            throwCallRuleException();
        }
        List<T> matchData = Lists.newArrayListWithExpectedSize(sceneResultList.size());
        for (Map<String, Object> sceneResult : sceneResultList) {
            if (!sceneResultIsMatch(sceneResult)) {
                continue;
            }
            String serialNumber = sceneResult.get("serialNumber").toString();
            matchData.add(serialNumberToSmMap.get(serialNumber));
        }
        return matchData;
    }

    /**
     * A null result or a responseCode other than "200" throws. With no policy results the entry
     * counts as not matched. Otherwise only the presence of the ruleResults key on the first
     * policy result decides the match, whatever value that key holds.
     */
    private boolean sceneResultIsMatch(Map<String, Object> sceneResult) {
        if (sceneResult == null || !HRStringUtils.equals(sceneResult.get("responseCode").toString(), "200")) {
            throwCallRuleException();
        }
        List<Map<String, Object>> policyResultList = (List<Map<String, Object>>) sceneResult.get("policyResults");
        if (CollectionUtils.isEmpty(policyResultList)) {
            return false;
        }
        Map<String, Object> policyResultMap = policyResultList.get(0);
        return policyResultMap.containsKey("ruleResults");
    }

    private void throwCallRuleException() {
        throw new KDException(new ErrorCode(OrgChartPolicyService.class.getName(), ResManager.loadKDString("调用规则引擎失败",
                "OrgChartPolicyService_0", "odc-homs-business",
                new Object[]{})), new Object[0]);
    }

    /**
     * 调用规则引擎（单次不超过500，超过需要分组处理）
     */
    public List<String> batchCallRuleEngine(List<OrgChartColorSchemaCallRuleEngineParamBo> paramBoList) {
        // resultMap maps each serial number to itself, so the values getMatchRuleResult collects
        // are the serial numbers of the matched parameters.
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(paramBoList.size());
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(paramBoList.size());
        for (OrgChartColorSchemaCallRuleEngineParamBo paramBo : paramBoList) {
            paramList.add(paramBo.toParamMap());
            resultMap.put(paramBo.getSerialNumber(), paramBo.getSerialNumber());
        }
        // The parameter maps are split into chunks of at most 500. For example, 1200 maps become
        // chunks of 500, 500 and 200, which means three remote calls whose matches are appended in
        // that order.
        List<List<Map<String, Object>>> paramListList = Lists.partition(paramList, 500);
        List<String> result = Lists.newArrayListWithExpectedSize(paramBoList.size());
        for (List<Map<String, Object>> param : paramListList) {
            List<Map<String, Object>> sceneResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                    "batchCallRuleEngineForOriginal", new Object[]{param});
            // If any chunk's response fails, getMatchRuleResult throws, and the matches gathered
            // from earlier chunks are not returned.
            result.addAll(getMatchRuleResult(sceneResult, resultMap));
        }
        return result;
    }
}
