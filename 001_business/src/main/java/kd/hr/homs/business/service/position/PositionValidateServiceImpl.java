/*
 * Builds a predicate that decides from system parameters whether an administrative org takes the
 * dialog or bill path. Each test queries the org's info at the current date and reads its owning
 * org. It then loads that org's parameters, copies them into the map passed to test, and applies
 * the parameter rules. For rule "2", getOrgSubId expands the configured range and exception
 * entries into org id lists, optionally including subordinates.
 */
package kd.hr.homs.business.service.position;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hr.homs.business.service.helper.SystemParamHelper;

public class PositionValidateServiceImpl implements IPositionValidateService {

    private static final Log LOGGER = LogFactory.getLog(PositionValidateServiceImpl.class);

    @Override
    public Predicate<Map<String, Object>> openDialogOrPositionBill(Long adminorgId) {
        // Each test call repeats the remote lookups; the argument map receives the parameters as a
        // side effect, whatever the outcome, once the org lookup returns data.
        return parametercache -> {
            boolean openDialogOrBillPage = false;
            Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{Collections.singletonList(adminorgId), new Date()});
            // A null or empty lookup returns false before parametercache is touched.
            if (result == null || result.size() == 0) {
                LOGGER.info("openDialogOrPositionBill invoke adminOrgInfoQuery error result is null orgId:{}", adminorgId);
                return false;
            }
            // 组织信息
            Map<String, Object> adminorgInfo = result.get(String.valueOf(adminorgId));
            // 行政组织所属组织
            Long orgId = (Long) adminorgInfo.getOrDefault("org", 0L);
            // A missing "org" value falls back to 0L, which is then used as the parameter key.
            Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(Collections.singletonList(orgId));
            // 获取参数
            Map<String, Object> parameter = batchParameter.getOrDefault(String.valueOf(orgId), Maps.newHashMap());
            parametercache.putAll(parameter);
            // When openpositiontpl is absent or false, the result is false no matter what the
            // other parameters say.
            boolean openpositiontpl = (boolean) parameter.getOrDefault("openpositiontpl", false);
            if (openpositiontpl) {
                // "1" gives true for any admin org, "2" tests range membership, and any other
                // value leaves the result false.
                String radiogroupfield = (String) parameter.get("radiogroupfield");
                if ("1".equals(radiogroupfield)) {
                    openDialogOrBillPage = true;
                } else if ("2".equals(radiogroupfield)) {
                    String orgrange = (String) parameter.getOrDefault("orgrange", "");
                    List<JSONObject> fieldRangeDataList = JSONObject.parseObject(orgrange,List.class);
                    // Example: range A with subordinates, B without, and exception C with
                    // subordinates gives A's subordinates plus B plus A, minus C and its
                    // subordinates. The result is true only if adminorgId is still in that list,
                    // and removeAll drops every occurrence.
                    List<Long> orgSubId = fieldRangeDataList == null ? new ArrayList<>()
                            : getOrgSubId(fieldRangeDataList, "adminorg.id", "containssubordinate");
                    String exceptionrange = (String) parameter.getOrDefault("exceptionrange", "");
                    List<JSONObject> exceptionrangeDataList = JSONObject.parseObject(exceptionrange,List.class);
                    if(!CollectionUtils.isEmpty(exceptionrangeDataList)){
                        List<Long> exceptionOrgIds = getOrgSubId(exceptionrangeDataList, "exceptionadminorg.id", "exceptionsubordinate");
                        orgSubId.removeAll(exceptionOrgIds);
                    }
                    if (orgSubId.contains(adminorgId)) {
                        openDialogOrBillPage = true;
                    }
                }
            }
            return openDialogOrBillPage;
        };
    }

    /**
     * Entries are grouped by their subordinate flag into "1" and "0" lists through the merge
     * function. Only the "1" list is expanded through queryAllSubOrg at the current date. The
     * result lists subordinates first, then the plain entries, then the flagged orgs themselves,
     * and may hold duplicates.
     */
    private List<Long> getOrgSubId(List<JSONObject> fieldRangeDataList, String orgFieldKey, String containssubordinateField) {
        // 按是否包含下级分组
        Map<String, ArrayList<Long>> containssubordinate = fieldRangeDataList.stream()
                .collect(Collectors.toMap(temp -> (temp.getBoolean(containssubordinateField))? "1":"0",
                        temp -> Lists.newArrayList(temp.getLong(orgFieldKey)),
                        (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        }));
        List<Long> result = new ArrayList<>(16);
        ArrayList<Long> containssubordinateIdList = containssubordinate.getOrDefault("1", Lists.newArrayList());
        // 包含下级
        List<Map<String, Long>> maps = MserviceQueryRepository.getInstance().queryAllSubOrg(containssubordinateIdList, new Date());
        // Sub-org rows without an "orgId" contribute 0L.
        List<Long> contailsOrg = maps.stream().map(temp -> temp.getOrDefault("orgId", 0L)).collect(Collectors.toList());
        result.addAll(contailsOrg);
        // 不包含下级
        result.addAll(containssubordinate.getOrDefault("0", Lists.newArrayList()));

        // 包含下级的组织本身
        result.addAll(containssubordinateIdList);
        return result;
    }
}
