/*
 * Dispatches form layout and editability by a bill audit status string to one of the view
 * strategies. A lazily filled static map holds one shared strategy per status key. Each of the
 * three entry points fetches the map through the synchronized holder before looking up the key. An
 * unknown key leaves the form unchanged with a warning, answers false from isEdit, or yields null
 * from the lookup.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AdminOrgBatchViewStrategyContext {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgBatchViewStrategyContext.class);
    /**
     * Holds seven entries once filled; the shown strategies have no fields, so one instance per
     * key is shared by every form.
     */
    private static Map<String, IAdminOrgBatchViewStrategy> strategyMap = new HashMap<>(16);

    public static void handleViewElementByAuditStatus(String auditStatus, IFormView formView) {
        Map<String, IAdminOrgBatchViewStrategy> strategyMapInstance =
                StrategyInstanceHolder.getStrategyMapInstance();
        IAdminOrgBatchViewStrategy batchViewStrategy = strategyMapInstance.get(auditStatus);
        if (batchViewStrategy != null) {
            batchViewStrategy.handleViewElement(formView);
        } else {
            // With no strategy no control is changed at all, so the form keeps its designed
            // layout.
            LOGGER.warn("%s strategy handle view element class is null !", auditStatus);
        }
    }

    public static boolean isEdit(String auditStatus, IFormView formView) {
        Map<String, IAdminOrgBatchViewStrategy> strategyMapInstance =
                StrategyInstanceHolder.getStrategyMapInstance();
        IAdminOrgBatchViewStrategy batchViewStrategy = strategyMapInstance.get(auditStatus);
        if (batchViewStrategy != null) {
            return batchViewStrategy.isEdit(formView);
        }
        // Keys not in the map, such as a lower-case letter or any status other than A to G, fall
        // through to false.
        return false;
    }

    public static IAdminOrgBatchViewStrategy getAdminOrgBatchViewStrategy(String auditStatus) {
        // Returns null for a key outside A to G, so callers must check before use.
        return StrategyInstanceHolder.getStrategyMapInstance().get(auditStatus);
    }

    /** 首次使用时按单据状态登记各视图策略 */
    private static class StrategyInstanceHolder {

        static synchronized Map<String, IAdminOrgBatchViewStrategy> getStrategyMapInstance() {
            // Filling runs under the class lock and checks emptiness, so the map is filled once and then reused. "C" and "E"
            // each get their own audit strategy instance.
            if (strategyMap.isEmpty()) {
                strategyMap.put("A", new AdminOrgBatchSaveViewStrategy());
                strategyMap.put("G", new AdminOrgBatchRejectToSubmitViewStrategy());
                strategyMap.put("B", new AdminOrgBatchSubmitViewStrategy());
                strategyMap.put("C", new AdminOrgBatchAuditViewStrategy());
                strategyMap.put("D", new AdminOrgBatchAuditingViewStrategy());
                strategyMap.put("E", new AdminOrgBatchAuditViewStrategy());
                strategyMap.put("F", new AdminOrgBatchDiscardViewStrategy());
            }
            return strategyMap;
        }
    }
}
