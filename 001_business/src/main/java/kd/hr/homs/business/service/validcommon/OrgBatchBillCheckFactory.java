/*
 * Resolves a check type key to freshly created check service objects. A static table maps eight
 * keys to lists of fully qualified class names from OrgBatchCheckConstants, and getServiceList
 * instantiates each named class by reflection.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 获取组织批量处理单据组织校验器
 */
public class OrgBatchBillCheckFactory {

    private static Log logger = LogFactory.getLog(OrgBatchBillCheckFactory.class);

    /**
     * Filled once in the static block below; its values are the constant lists themselves.
     */
    private final static Map<String, List<String>> CHECK_MAPPING = Maps.newHashMapWithExpectedSize(8);

    static {
        // 单一行政组织所需要的校验类
        CHECK_MAPPING.put("billSingle", OrgBatchCheckConstants.SINGLE_SERVICE_NAME_LIST);
        // 行政组织所需要的校验类
        CHECK_MAPPING.put("billBatch", OrgBatchCheckConstants.BATCH_SERVICE_NAME_LIST);
        // 行政组织所需要的校验类
        CHECK_MAPPING.put("billChartParent",
            OrgBatchCheckConstants.PARENT_BATCH_SERVICE_NAME_LIST);
        CHECK_MAPPING.put("billChartDisable",
            OrgBatchCheckConstants.CHART_DISABLE_SERVICE_NAME_LIST);
        // 快速变更行政组织所需要的校验类
        CHECK_MAPPING.put("orgFastChg", OrgBatchCheckConstants.FAST_CHG_SERVICE_NAME_LIST);
        // 新增不立即生效所需要的校验类
        CHECK_MAPPING.put("orgAddDisabled",
            OrgBatchCheckConstants.MSERVICE_SAVE_SERVICE_NAME_LIST);
        // 变更信息不立即生效所需要的校验类
        CHECK_MAPPING.put("orgChangeDisabled",
                OrgBatchCheckConstants.MSERVICE_CHANGE_DISABLED_SERVICE_NAME_LIST);
        // 变更信息不立即生效所需要的校验类
        CHECK_MAPPING.put("orgChangeEnabled",
                OrgBatchCheckConstants.MSERVICE_CHANGE_ENABLED_SERVICE_NAME_LIST);
    }

    /**
     * Each call creates new instances, so services carry no state from one call to the next.
     */
    public static List<IOrgBatchBillCheckService> getServiceList(String checkType) {
        List<IOrgBatchBillCheckService> serviceList = Lists.newArrayListWithCapacity(8);
        List<String> serviceNameList = CHECK_MAPPING.get(checkType);
        // An unknown or null key gets null from the map, so a warning is logged and an empty list
        // returned.
        if (CollectionUtils.isEmpty(serviceNameList)) {
            logger.warn("获取校验服务列表为空，校验类型为：{}", checkType);
            return serviceList;
        }

        for (String serviceName : serviceNameList) {
            try {
                IOrgBatchBillCheckService checkService =
                    (IOrgBatchBillCheckService)Class.forName(serviceName).newInstance();
                serviceList.add(checkService);
            } catch (Exception e) {
                // A failed name is logged and skipped, so the list can be shorter than the name
                // list while the rest keep their order.
                logger.error("生成校验服务异常，全类名：{}，异常信息：{}", serviceName, e);
            }
        }
        return serviceList;
    }
}
