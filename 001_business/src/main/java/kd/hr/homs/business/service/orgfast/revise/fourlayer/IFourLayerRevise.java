/*
 * Shared contract for revising one layer record (company, department or group) of an
 * administrative org against the org's current effective range. Implementations call
 * getClosureType to classify how the org's range sits inside the layer record's range, then branch
 * on the result. queryHisData supplies a substitute layer record when the model holds none.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.OtherRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * 组织发布四层模型修订
 */
public interface IFourLayerRevise {
    String GROUP_VISION = "groupvision";
    String GROUP_MISSION = "groupmission";
    String INDUSTRY_TYPE = "industrytype";
    String COMPANY_TYPE = "companytype";
    String DEPARTMENT_TYPE = "departmenttype";
    String COMPANY_NAME = "companyname";
    String ADMIN_ORG = "adminorg";
    String E_DATE = "establishmentdate";
    long NOT_EXIST_ID = -1L;

    /** 新旧时间线完全重合 **/
    String ALL_FULL = "0";
    /** 新旧时间线左重合 **/
    String LEFT_FULL = "1";
    /** 新旧时间线右重合 **/
    String RIGHT_FULL = "2";
    /** 新时间线在旧时间线内部 **/
    String ENCLOSURE = "3";
    /** 其他情况 **/
    String INVALID_FULL = "4";

    void revise(OrgReviseModel model);

    /**
     * Compares the org's range (d) with the layer record's range (o). Example: with o = days 1–30,
     * d = 1–30 gives ALL_FULL, 1–10 gives LEFT_FULL, 11–20 gives ENCLOSURE and 11–30 gives
     * RIGHT_FULL; any d starting before day 1 or ending after day 30 gives INVALID_FULL. A null
     * dStart or dEnd throws a NullPointerException.
     */
    default String getClosureType(Date dStart, Date dEnd, Date oStart, Date oEnd) {
        if (dStart.compareTo(oStart) == 0 && dEnd.compareTo(oEnd) == 0) {
            return ALL_FULL;
        }
        if (dStart.compareTo(oStart) == 0 && dEnd.compareTo(oEnd) < 0) {
            return LEFT_FULL;
        }
        if (dStart.compareTo(oStart) > 0 && dEnd.compareTo(oEnd) < 0) {
            return ENCLOSURE;
        }
        if (dStart.compareTo(oStart) > 0 && dEnd.compareTo(oEnd) == 0) {
            return RIGHT_FULL;
        }
        return INVALID_FULL;
    }

    /**
     * Builds a disabled record that fills the gap before this org's earliest stored layer record,
     * or returns null when none is stored. Example: establishment date day 1 and earliest record
     * starting day 11 give a copy of that record spanning days 1–10 with enable "0". Only the copy
     * is changed, never the loaded records.
     */
    default DynamicObject queryHisData(OrgReviseModel model, String entityName) {
        long orgBoId = model.getDy().getLong("boid");
        DynamicObject[] dynamicObjects = OtherRepository.getInstance().loadByAdminOrg(entityName, orgBoId);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // 排序，按开始时间升序
        Arrays.sort(dynamicObjects, Comparator.comparing(dyn -> dyn.getDate("bsed")));
        // 找到最早的那条
        DynamicObject dyn = dynamicObjects[0];
        DynamicObject newDyn = new DynamicObject(dyn.getDynamicObjectType());
        HRDynamicObjectUtils.copy(dyn, newDyn);
        // 补偿处理
        newDyn.set("bsed", model.getDy().getDate(E_DATE));
        newDyn.set("bsled", HRDateTimeUtils.addDay(dyn.getDate("bsed"), -1L));
        // 停用
        newDyn.set("enable", "0");
        return newDyn;
    }
}
