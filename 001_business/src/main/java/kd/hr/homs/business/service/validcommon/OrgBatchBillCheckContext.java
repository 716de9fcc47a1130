/*
 * Runs the check services registered for one check type against a bill object and gathers their
 * results. The constructor fixes the order: it picks services through OrgBatchBillCheckFactory,
 * prepares the target according to the check type, then fills the shared OrgBatchCheckCacheModel
 * with bill orgs, ongoing operate tasks and the current bill's orgs. handle then passes the same
 * target and cache model to each service in turn.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量处理单据校验上下文
 */
public class OrgBatchBillCheckContext {

    private static final Log LOGGER = LogFactory.getLog(OrgBatchBillCheckContext.class);

    /**
     * The object handed to every service; for "billBatch" it is the converted form, not the
     * argument.
     */
    private DynamicObject targetObject;
    /**
     * 公用的数据数据
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * 校验服务列表
     */
    private List<IOrgBatchBillCheckService> serviceList;

    /**
     * The check type is read from cacheModel, so it must be set before construction.
     */
    public OrgBatchBillCheckContext(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        String checkType = cacheModel.getCheckType();
        this.serviceList = OrgBatchBillCheckFactory.getServiceList(checkType);

        // 批量处理单需转换数据，图形调整上级需加载组织缓存
        if (HRStringUtils.equals("billBatch", checkType)) {
            // Services check the converted object, while the object as passed in is kept in the
            // cache model as the original.
            this.targetObject = OrgBatchBillConverter.processDynamicObject(targetObject, cacheModel);
            cacheModel.setOriginalDynamicObject(targetObject);
        } else if (HRStringUtils.equals("billChartParent", checkType)) {
            // The object stays as passed in, but organization cache data is loaded into the cache
            // model first.
            OrgBatchBillConverter.loadOwnOrgCacheForChart(targetObject, cacheModel);
            this.targetObject = targetObject;
        } else {
            this.targetObject = targetObject;
        }
        // The org ID is taken from the argument, not from the converted object.
        loadParamCache(checkType, HRDyObjectPropUtil.getIdLongObject(targetObject.getDynamicObject("org")));
    }

    /**
     * 校验
     */
    public List<CalibratorBean> handle() {
        List<CalibratorBean> result = new ArrayList<>(16);

        // Services run in the factory's list order, and their beans are appended in that order.
        for (IOrgBatchBillCheckService service : serviceList) {
            long startTime = System.currentTimeMillis();
            List<CalibratorBean> beans = service.check(targetObject, cacheModel);
            // Elapsed milliseconds per service are logged at info level with its class name.
            long costTime = System.currentTimeMillis() - startTime;
            LOGGER.info(
                service.getClass().getName() + "\tOrgBatchBillCheckContext each check service cost :" + costTime);
            // Null or empty results are skipped; the returned list is never null.
            if (!CollectionUtils.isEmpty(beans)) {
                result.addAll(beans);
            }
        }
        return result;
    }

    /**
     * All three loads happen for every check type.
     */
    private void loadParamCache(String checkType, Long orgid) {
        // 加载当前单据涉及组织数据
        List<OrgBatchCheckDto> checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        cacheModel.setBillOrgList(checkDtoList);

        DynamicObject[] operateTaskIngArr = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();
        cacheModel.setOperateTaskArr(operateTaskIngArr);
        DynamicObjectCollection currentOrgColl =
            OrgBatchBillCheckHelper.queryCurrentOrgCollectionByBillId(cacheModel.getCurrentBillId());
        cacheModel.setCurrentOrgColl(currentOrgColl);
        if (orgid == null) {
            return;
        }
    }
}
