/*
 * Checks the effective date of a fast org-adjustment bill entry against related dates and returns
 * one CalibratorBean per failure. check first validates structure-project rows, stops there for
 * new orgs, then compares the date with the parent org's establishment date, the org's latest
 * effective date, and the collaborating orgs' earliest dates. getCoopOrgInfo pairs the queried
 * collaborating orgs with the bill's collaboration rows to find those whose first date falls after
 * the bill date. All date comparisons are strict, so a date equal to the limit passes.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量组织调整单快速入账-校验服务实现-生效日期
 * @see kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService
 * @see OrgBatchCheckCacheModel
 */
public class FastOrgEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {


    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        // 开放平台传递标记
        String openApiFlag = null;
        Date effdt = targetObject.getDate("effdt");
        // 校验结构项目的生效日期
        checkEstablishmentStructdate(effdt, targetObject, result);
        // 新增不需要校验以下内容;
        if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
            return result;
        }
        if(HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())){
            openApiFlag = targetObject.getString("openapiflag");
        }
        // 上级行政组织的成立日期判断
        Date effectDateOfParent = targetObject.getDate("parentorg.establishmentdate");
        if(HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())){
            if(!Objects.isNull(effectDateOfParent) && effdt.before(effectDateOfParent)){
                result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_1",
                        "组织调整生效日期不能早于上级行政组织的成立日期%s，请修改"
                        , new Object[] { DateUtils.formatDate(effectDateOfParent) }));
            }
        }
        // A single-entry map of boid to the org's current bsed; the helper, given the open-API
        // flag, returns the latest effective date for that boid.
        Map<Long,Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        Long orgBoId = targetObject.getLong("adminorg.boid");
        orgIdBsedMap.put(orgBoId, targetObject.getDate("adminorg.bsed"));
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap,openApiFlag);
        Date lastEffect = orgInfoLatestBsedMap.get(orgBoId);
        // A missing latest date skips the check rather than failing it.
        if(!Objects.isNull(lastEffect) && effdt.before(lastEffect)){
            result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_2",
                    "组织调整生效日期不能早于所调整内容当前生效日期%s，请修改"
                    , new Object[] { DateUtils.formatDate(lastEffect) }));
        }
        // 开放平台传递过来不需要校验协作组织
        if(!"1".equals(openApiFlag)) {
            DynamicObjectCollection cooprelentryentity = targetObject.getDynamicObjectCollection("cooprelentryentity");
            // Ids of all collaboration rows are queried together; getCoopOrgInfo then keeps those
            // whose first date is later than effdt.
            List<Long> collect = cooprelentryentity.stream().map(coop -> coop.getLong("cooporgteam.id")).collect(Collectors.toList());
            DynamicObject[] coopInfoByIds = AdminOrgFastChgHelper.getCoopInfoByIds(collect);
            List<OrgBatchCheckDto> coopOrgInfo = getCoopOrgInfo(cooprelentryentity, coopInfoByIds, effdt);
            for (OrgBatchCheckDto dto : coopOrgInfo) {
                result.add(new CalibratorBean("FastOrgEffectDateCheckServiceImpl_3",
                        "组织调整生效日期不能早于协作类型为[%1$s]的协作组织[%2$s]的最早生效日期%3$s，请修改"
                        , new Object[]{dto.getOrgCoopTypeName(), dto.getOrgName(), DateUtils.formatDate(dto.getOrgBsed())}));
            }
        }
        return result;
    }

    /**
     * 获取最早生效日期晚于当前表单生效日期的协作组织
     * @param cooprelentryentity：表单协作关系数据
     * @param dynamicObjects:组织详情查询的协作组织数据
     * @param effdt:当前表单的生效日期
     * @return 返回协作组织& 协作组织类型集合
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(DynamicObjectCollection cooprelentryentity, DynamicObject[] dynamicObjects, Date effdt){
        // Maps each returned collaborating org id to its row in the bill, so the collaboration
        // type name can be read later.
        Map<Long, DynamicObject> itToCooprels = Maps.newHashMapWithExpectedSize(cooprelentryentity.size());
        // 按协作组织id缓存表单中对应的协作关系分录
        for (DynamicObject dy : dynamicObjects) {
            // If several rows share one collaborating org id, the last row wins and its type name
            // is used.
            for (DynamicObject dyc : cooprelentryentity) {
                if(dyc.getLong("cooporgteam.id") == (dy.getLong("id"))){
                    itToCooprels.put(dy.getLong("id"), dyc);
                }
            }
        }
        List<OrgBatchCheckDto> result = Lists.newArrayListWithCapacity(10);
        for (DynamicObject dy : dynamicObjects) {
            // 最早生效日期
            Date coopBsed = dy.getDate("firstbsed");
            // 协作组织名称
            String coopOrgName = dy.getString("name");
            // 表单生效日期早于协作组织最早生效日期
            if(coopBsed != null && effdt.before(coopBsed)){
                OrgBatchCheckDto dto = new OrgBatchCheckDto();
                dto.setOrgBsed(coopBsed);
                dto.setOrgName(coopOrgName);
                // Uses the row matched in the first loop to get the collaboration type name for
                // the message.
                dto.setOrgCoopTypeName(itToCooprels.get(dy.getLong("id")).getString("coopreltyp.name"));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * 结构项目维度若分录有添加项目 则日期不能早于结构、项目的生效日期
     */
    private void checkEstablishmentStructdate(Date effdt, DynamicObject chgOrgDy,  List<CalibratorBean> result) {
        // Does nothing when the entry has no structure-project rows or the collection is empty.
        if(chgOrgDy.containsProperty("struct_project_entry")){
            DynamicObjectCollection structEntryCollection = chgOrgDy.getDynamicObjectCollection("struct_project_entry");
            if(CollectionUtils.isEmpty(structEntryCollection)){
                return;
            }
            for(DynamicObject structEnteryDy:structEntryCollection) {
                // Only rows with a structure parent org set count as an added project.
                if(structEnteryDy.getDynamicObject("struct_parent_org")!=null){
                    DynamicObject structDy = structEnteryDy.getDynamicObject("struct_project");
                    Date structEffdt = structDy.getDate("effdt");
                    // Strict after: a project effective on the same day as effdt passes, a later
                    // one adds a message with its name and date.
                    if(structEffdt.after(effdt)){
                        String localEstablishmentdate = DateUtils.formatDate(structEffdt);
                        result.add(new CalibratorBean(
                                 "FastOrgEffectDateCheckServiceImpl_4",
                                 "生效日期不能早于[%1$s]的生效日期[%2$s]，请修改",
                                     new Object[] { structDy.getString("name"), localEstablishmentdate}));
                    }

                }
            }
        }
    }
}
