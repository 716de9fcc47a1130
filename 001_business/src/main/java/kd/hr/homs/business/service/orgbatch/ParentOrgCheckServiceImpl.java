/*
 * Validates the parent administrative organization of a single change row, and only for the add
 * and parent-adjust change types; any other type returns an empty list. The platform root
 * organization is exempt. Otherwise the row gets the unchanged-parent check and a database query
 * for a stopped parent. It then gets checks against disable rows in this bill, disable and
 * to-be-disabled rows in other in-flight bills, and the parent's own to-be-disabled flag. Every
 * check that fails adds its own message.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 齐业务校验上级行政组织
 *
 */
public class ParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {
  /**
   * Builds every lookup from targetObject and cacheModel on each call, so the class holds no state
   * between calls.
   */
  @Override
  public List<CalibratorBean> check(
      DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
    List<CalibratorBean> result = new ArrayList<>();
    String changeType = cacheModel.getChangeType();
    // Compared with the platform root id below; the Long unboxes for the == test, and a match
    // returns the empty list.
    Long currentOrgId = targetObject.getLong("adminorg.boid");
    Long buOrgId = targetObject.getLong("org.id");
    if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
        || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
      if (PlatformRootUtils.getLongRootIdOfPlatform() == currentOrgId) {
        return result;
      }
      // 调整上级
      checkParentOrgOfParentChg(changeType, targetObject, result);
      // The row's parent must be present; its id is matched against bill data and its boid against
      // the database lookup.
      DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
      Long parentOrgId = parentOrg.getLong("id");
      Long parentBoId = parentOrg.getLong("boid");
      // 上级行政业务有停用业务
      Set<Long> boIdSet =
          OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(
              Sets.newHashSet(parentBoId), cacheModel.getEffectDate());

      // The same bean is shared by the next two checks. A parent that fails both gets the
      // message only once.
      CalibratorBean bean =
          new CalibratorBean("ParentOrgCheckServiceImpl_1", "上级行政组织已停用，请修改");
      // An enable value other than "1", null included, adds the shared message; the database set
      // is consulted only when the parent looks enabled.
      if (!"1".equals(parentOrg.get("enable"))) {
        result.add(bean);
      }
      else if (boIdSet.contains(parentBoId)) {
        result.add(bean);
      }
      // Admin org ids of this bill's rows whose change type is disable, read through
      // HRDyObjectPropUtil.getId.
      Set<Long> currentOrgIdSet =
          cacheModel
              .getCurrentOrgColl()
              .stream()
              .filter(
                  dy ->
                      OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(
                          dy.getDynamicObject("changetype").getLong("id")))
              .map(dy -> HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorg")))
              .collect(Collectors.toSet());
      if (currentOrgIdSet.contains(parentOrgId)) {
        result.add(new CalibratorBean("ParentOrgCheckServiceImpl_2", "上级行政组织在本单中已停用，请修改"));
      }
      // Only ids are kept, so the in-flight disable message names no bill.
      Set<Long> billOrgIdSet =
          cacheModel
              .getBillOrgList()
              .stream()
              .filter(
                  dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
              .map(OrgBatchCheckDto::getOrgId)
              .collect(Collectors.toSet());
      if (billOrgIdSet.contains(parentOrgId)) {
        result.add(new CalibratorBean("ParentOrgCheckServiceImpl_3", "上级行政组织存在在途单停用业务，请修改"));
      }
      // Org id to (bill number, name) for in-flight to-be-disabled rows; only the bill number is
      // used below, and duplicates keep the first entry.
      Map<Long, Pair<String, String>> billTobeDisableOrgIdSet =
          cacheModel
              .getBillOrgList()
              .stream()
              .filter(OrgBatchCheckDto::isTobeDisableFlag)
              .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, dto -> new Pair<>(dto.getBillNo(), dto.getName()),
                      (k1, k2) -> k1));

      // Gated by the system parameter for the row's business unit; parent-adjust gets the _9
      // message, add gets the _10 message.
      if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && parentOrg.getBoolean("tobedisableflag")) {
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
          result.add(new CalibratorBean("ParentOrgCheckServiceImpl_9", "上级行政组织[%s]为待停用组织，不能调整到该组织下!", parentOrg.getString("name")));
        } else {
          result.add(new CalibratorBean("ParentOrgCheckServiceImpl_10", "上级行政组织[%s]为待停用组织，不能在该组织下新增组织!", parentOrg.getString("name")));
        }
      }

      // Tests add first and sends everything else to the adjust message; since only add and
      // parent-adjust reach this point, the else branch means parent-adjust.
      if (billTobeDisableOrgIdSet.containsKey(parentOrgId) && !SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
          result.add(new CalibratorBean("ParentOrgCheckServiceImpl_7","上级行政组织在在途单据[%s]中做了待停用操作，不能在该组织下新增组织，请修改", billTobeDisableOrgIdSet.get(parentOrgId).getKey()));
        } else {
          result.add(new CalibratorBean("ParentOrgCheckServiceImpl_8", "上级行政组织在在途单据[%s]中做了待停用操作，不能调整到该组织下，请修改", billTobeDisableOrgIdSet.get(parentOrgId).getKey()));
        }
      }

    }
    // Empty for other change types, for the platform root, and when every check passes.
    return result;
  }

  /**
   * Adds the _4 message when a parent-adjust row keeps its current parent, comparing the admin
   * org's parent id with the new parent's boid; unlike the batch checker, there is no operate-type
   * exemption.
   */
  private void checkParentOrgOfParentChg(
      String changeType, DynamicObject targetObject, List<CalibratorBean> result) {
    if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
      DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
      long oriParentorgId = adminorg.getLong("parentorg.id");
      long parentBoId = targetObject.getLong("parentorg.boid");
      if (oriParentorgId == parentBoId) {
        result.add(new CalibratorBean("ParentOrgCheckServiceImpl_4", "调整后上级行政组织未发生变化，请修改"));
      }
    }
  }
}
