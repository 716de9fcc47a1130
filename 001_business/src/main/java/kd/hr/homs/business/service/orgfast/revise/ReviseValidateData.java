/*
 * Carries the input and the collected errors of one revision check as it is handed along a chain
 * of ReviseValidator objects. The record being revised and an admin-org-type name map are set
 * before validation. Each validator reads them and appends a CalibratorBean to the shared list
 * when a rule fails, so after the chain runs the list holds the messages in chain order. The
 * remaining fields are plain holders, set and read through their accessors.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * hr-homs
 * 校验类数据对象
 */
public class ReviseValidateData {
    /**
     * Created here and given no setter, so every validator appends to this same list through
     * getCalibratorBeans. An empty list after the chain means no rule failed.
     */
    private List<CalibratorBean> calibratorBeans = new ArrayList<>(10);
    private boolean isCurrentVersion;
    private DynamicObject hisDynamicObjectFromDb;
    private DynamicObject[] overLapAdminArray;
    private DynamicObject[] overLapAdminNameArray;
    private DynamicObject[] overLapAdminNumberArray;
    private DynamicObject[] overLapAdminOrgTypeArray;
    /**
     * The history record under revision. The validators read its dates, parent org and org type.
     * TobeDisabledReviseValidator and UpFourLayerReviseValidator use it without a null check, so
     * it must be set before doValid.
     */
    private DynamicObject needRevisedHisOrg;
    private List<OrgBatchCheckDto> checkDtoList;
    /**
     * Keyed by strings such as level4_above_group and level4_above_company.
     * UpFourLayerReviseValidator puts the looked-up value into its message and uses the text null
     * when the map itself is unset.
     */
    private Map<String, String> adminOrgTypeNameMap;
    //组织开始日期是否更改
    private boolean isEstablishmentDateChanged;

    public Map<String, String> getAdminOrgTypeNameMap() {
        return adminOrgTypeNameMap;
    }

    public boolean isEstablishmentDateChanged() {
        return isEstablishmentDateChanged;
    }

    public void setEstablishmentDateChanged(boolean establishmentDateChanged) {
        isEstablishmentDateChanged = establishmentDateChanged;
    }

    public void setAdminOrgTypeNameMap(Map<String, String> adminOrgTypeNameMap) {
        this.adminOrgTypeNameMap = adminOrgTypeNameMap;
    }

    public void setCheckDtoList(List<OrgBatchCheckDto> checkDtoList) {
        this.checkDtoList = checkDtoList;
    }

    public DynamicObject getHisDynamicObjectFromDb() {
        return hisDynamicObjectFromDb;
    }

    public void setHisDynamicObjectFromDb(DynamicObject hisDynamicObjectFromDb) {
        this.hisDynamicObjectFromDb = hisDynamicObjectFromDb;
    }

    public List<OrgBatchCheckDto> getCheckDtoList() {
        return checkDtoList;
    }

    public void setNeedRevisedHisOrg(DynamicObject needRevisedHisOrg) {
        this.needRevisedHisOrg = needRevisedHisOrg;
    }

    public DynamicObject getNeedRevisedHisOrg() {
        return needRevisedHisOrg;
    }

    public List<CalibratorBean> getCalibratorBeans() {
        return calibratorBeans;
    }

    public DynamicObject[] getOverLapAdminArray() {
        return overLapAdminArray;
    }

    public boolean isCurrentVersion() {
        return isCurrentVersion;
    }

    public void setCurrentVersion(boolean currentVersion) {
        isCurrentVersion = currentVersion;
    }

    public void setOverLapAdminArray(DynamicObject[] overLapAdminArray) {
        this.overLapAdminArray = overLapAdminArray;
    }

    public DynamicObject[] getOverLapAdminNameArray() {
        return overLapAdminNameArray;
    }

    public void setOverLapAdminNameArray(DynamicObject[] overLapAdminNameArray) {
        this.overLapAdminNameArray = overLapAdminNameArray;
    }

    public DynamicObject[] getOverLapAdminNumberArray() {
        return overLapAdminNumberArray;
    }

    public void setOverLapAdminNumberArray(DynamicObject[] overLapAdminNumberArray) {
        this.overLapAdminNumberArray = overLapAdminNumberArray;
    }

    public DynamicObject[] getOverLapAdminOrgTypeArray() {
        return overLapAdminOrgTypeArray;
    }

    public void setOverLapAdminOrgTypeArray(DynamicObject[] overLapAdminOrgTypeArray) {
        this.overLapAdminOrgTypeArray = overLapAdminOrgTypeArray;
    }
}
