/*
 * Checks one org revision before save, looking only at the first data entity. The user must hold a
 * fixed permission item on homs_adminorgdetail in app homs, and the page copy must still match the
 * stored state. A failure in either of these adds an error and stops validation. Otherwise the
 * changed properties are compared and passed to AdminOrgReviseValidatorContext, and each rule it
 * reports becomes an error. TimeLogger records timing checkpoints between the calls.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseCompareService;
import kd.hr.homs.business.service.orgfast.revise.AdminOrgReviseValidatorContext;
import kd.hr.homs.common.model.CalibratorBean;

public class AdminorgReviceSaveValidator extends HRCoreBaseBillValidator {
    private TimeLogger timeLogger = TimeLogger.create();
    @Override
    public void validate() {
        timeLogger.start();
        ExtendedDataEntity dataEntity = getDataEntities()[0];
        long userId = RequestContext.get().getCurrUserId();
        String appId = "homs";
        String entityName = "homs_adminorgdetail";
        timeLogger.check("PermissionServiceHelper checkPermission");
        // The permission item id is passed as it stands.
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, "37LU0YWHT9+2");
        if (!hasPermission) {
            addErrorMessage(dataEntity, ResManager.loadKDString("对不起，您没有组织修订的操作权限！", "AdminorgReviceSaveValidator_1", "odc-homs-opplugin"));
            return;
        }
        DynamicObject hisAdmin = dataEntity.getDataEntity();
        String dataStatusFromPage = hisAdmin.getString("datastatus");
        long orgBoId = hisAdmin.getLong("boid");
        // Two loads: "boid" fetches the org's current record, and "id" fetches the stored copy of
        // the version the page edited.
        DynamicObject currentAdmin = AdminOrgFastChgHelper.getOrgDyById(orgBoId);
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(orgBoId)");
        DynamicObject hisAdminFromDb = AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong("id"));
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong(HRBaseConstants.ID)");
        // When no current record is found sourceVid is 0, which no real id matches, so a page
        // status of "1" is then rejected.
        long sourceVid = currentAdmin != null ? currentAdmin.getLong("sourcevid") : 0L;
        // A page status of "1" must name the version that the current record's sourcevid points
        // to; for example, page id 100 with sourcevid 101 is stale and rejected. Status "-2" is
        // rejected whatever the ids.
        if (("1".equals(dataStatusFromPage) && sourceVid != hisAdmin.getLong("id")) || "-2".equals(dataStatusFromPage)) {
            addErrorMessage(dataEntity, String.format(Locale.ROOT,
                    ResManager.loadKDString("对不起，【%s】已被更改，您需要重新刷新，基于该组织的最新信息操作！", "AdminorgReviceSaveValidator_0", "odc-homs-opplugin"),
                    hisAdmin.getString("name")));
            return;
        }
        // A missing stored record gives the string "null", so isCurrentHis is then false.
        String dataStatusFromDB = hisAdminFromDb != null ? hisAdminFromDb.getString("datastatus") : "null";
        boolean isCurrentHis = "1".equals(dataStatusFromPage) && "1".equals(dataStatusFromDB);
        AdminOrgReviseCompareService adminOrgReviseCompareService = new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb);
        timeLogger.check("new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb)");
        List<String> changedProperties = adminOrgReviseCompareService.compareExceptFourLayer();
        timeLogger.check("adminOrgReviseCompareService.compareExceptFourLayer()");
        // An empty list means no compared property changed, so the rule checks are skipped; a null
        // list still goes on to the context checks.
        if (changedProperties != null && changedProperties.isEmpty()) {
            return;
        }
        AdminOrgReviseValidatorContext adminOrgReviseValidatorContext = new AdminOrgReviseValidatorContext(hisAdmin, hisAdminFromDb, changedProperties, isCurrentHis);
        timeLogger.check("new AdminOrgReviseValidatorContext(hisAdmin,hisAdminFromDb,changedProperties,isCurrentHis)");
        List<CalibratorBean> checkList = adminOrgReviseValidatorContext.check();
        timeLogger.check("adminOrgReviseValidatorContext.check()");
        // Each CalibratorBean adds its own error, with its text loaded from the odc-homs-business
        // resources.
        checkList.forEach(bean -> {
            addErrorMessage(dataEntity, bean.getMessage("odc-homs-business"));
        });
    }
}
