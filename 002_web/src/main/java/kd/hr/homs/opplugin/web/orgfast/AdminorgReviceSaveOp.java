/*
 * Revises one admin org inside the save transaction while holding a reentrant distributed lock
 * keyed by the first entity's id. The lock holder's user name is kept in the "homs" app cache
 * under "operatorUser:<id>", so a caller that fails tryLock can be told who is editing. The option
 * variables "newOrgIdStr" and "locked" carry results from the transaction step to
 * afterExecuteOperationTransaction. That method calls afterRevise on the same OrgReviseService
 * only when "locked" is not "true".
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgfast.revise.OrgReviseService;

public class AdminorgReviceSaveOp extends HRCoreBaseBillOp {
    /**
     * Created in beginOperationTransaction and used again after the transaction, so afterRevise
     * depends on the transaction step having reached the revise call.
     */
    private OrgReviseService orgReviseService;
    private static final String REVISE_LOCK_PREFIX = "revise:lock:";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdminorgReviceSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 组织id
        DLock dLock = DLock.createReentrant(REVISE_LOCK_PREFIX + e.getDataEntities()[0].getLong("id"));
        IAppCache cache = AppCache.get("homs");
        boolean locked = false;
        String cacheKey = "operatorUser:" + e.getDataEntities()[0].getLong("id");
        try {
            // Set before locking so the id is present even if revising fails; on success it is
            // replaced by the new org id string from the service.
            operateOption.setVariableValue("newOrgIdStr", e.getDataEntities()[0].getLong("id") +"");
            // tryLock returns at once; on failure "locked" becomes "true" so the after-transaction
            // step returns early, and the message shows the cached user name or an empty string
            // when none is cached.
            if (!dLock.tryLock()) {
                operateOption.setVariableValue("locked", "true");
                throw new KDBizException(new ErrorCode("kd.hr.homs.opplugin.web.orgfast.AdminorgReviceSaveOp", String.format(ResManager.loadKDString("%s  正在PC端编辑该组织，请稍后再试！", "AdminorgReviceSaveOp_01", "odc-homs-opplugin"), (cache.get(cacheKey, String.class) == null ? "" : cache.get(cacheKey, String.class)))));
            }
            locked = true;
            cache.put(cacheKey, RequestContext.get().getUserName());
            orgReviseService = new OrgReviseService(e.getDataEntities()[0]);
            orgReviseService.revise();
            operateOption.setVariableValue("newOrgIdStr",orgReviseService.getNewOrgIdStr());
            operateOption.setVariableValue("locked", "false");
        } finally {
            // Only a caller that got the lock releases it and clears the cache entry, so a
            // rejected caller leaves the holder's lock and name in place.
            if (locked) {
                dLock.unlock();
                cache.remove(cacheKey);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        if ("true".equals(operateOption.getVariableValue("locked"))) {
            return;
        }
        this.orgReviseService.afterRevise();
    }
}
