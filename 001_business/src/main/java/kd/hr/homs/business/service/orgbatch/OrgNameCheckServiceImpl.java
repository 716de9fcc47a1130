/*
 * Validates the multilingual names of one admin-org entry in a batch org change bill and returns
 * one CalibratorBean per problem found. check stores the cache model in a field and then builds
 * three lookups of combined parent/language/name keys: effective admin orgs under the same parent,
 * other entries of the current bill, and entries of in-transit bills mapped to their bill numbers.
 * Each non-empty name in a configured language is matched against all three lookups and also
 * tested for separator characters. The query helpers read the cacheModel and billIdToBillNo
 * fields, so an instance holds state from its last call.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgNameCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Set at the start of every check call; it supplies the current bill id, change type and
     * effect date to the query helpers.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Maps in-transit bill id to bill number. queryBillOrgNameKeySet fills it before
     * queryOrgNameMap reads it, which lets each duplicate name be reported together with the bill
     * that holds it.
     */
    private Map<Long, String> billIdToBillNo;

    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Must come first, because queryAdminOrgNameKeySet and queryCurrentOrgNameKeySet read this
        // field.
        this.cacheModel = cacheModel;

        List<CalibratorBean> result = new ArrayList<>();
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentOrgId = targetObject.getLong("parentorg.id");
        Long parentBoId = targetObject.getLong("parentorg.boid");
        String parentOrgName = targetObject.getString("parentorg.name");
        Long entryId = targetObject.getLong("id");

        // Maps a language key to its display label; only name locales present here are checked,
        // and the label fills the message.
        Map<String, String> multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        // Existing orgs are matched on the parent's boid, while bill entries are matched on the
        // parent's id, so two keys are built for each name below.
        Map<String, OrgNameKeyAndTimeSpan> adminOrgNameKeySet = queryAdminOrgNameKeySet(parentBoId, targetObject);
        Set<String> currentOrgNameKeySet = queryCurrentOrgNameKeySet(parentOrgId, entryId, orgId);
        Map<String, String> billOrgNameKeySet = queryBillOrgNameKeySet(parentOrgId, entryId, orgId);
        OrmLocaleValue nameOrm = (OrmLocaleValue) targetObject.get("name");
        // One pass per locale value of the name, and each locale can add up to four beans; for
        // example, a name duplicated in two languages under the same parent gives two "_4" beans.
        for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
            String ormKey = entry.getKey();
            String orgName = entry.getValue();
            if (multiNameMap.containsKey(ormKey) && !HRStringUtils.isEmpty(orgName)) {
                String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId, ormKey, orgName);
                String entryMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, orgName);
            	// 同级已有相同名称行政组织
            	if (adminOrgNameKeySet.containsKey(adminMultiNameKey)) {
                    // The period shown runs from the check date to the matched org's bsled,
                    // because queryAdminOrgNameKeySet stores those two dates.
                    result.add(
                            new CalibratorBean("OrgNameCheckServiceImpl_4", "在[%1$s]期间,[%2$s]下已存在%3$s名称[%4$s]的行政组织，请修改",
                                    new Object[]{OrgBatchBillCheckHelper.getTimeSpan(adminOrgNameKeySet.get(adminMultiNameKey).getStartTime(), adminOrgNameKeySet.get(adminMultiNameKey).getEndTime()), parentOrgName, multiNameMap.get(ormKey), orgName}));
                }

                // 根据所选上级组织ID验证
                if (currentOrgNameKeySet.contains(entryMultiNameKey)) {
                    result.add(new CalibratorBean("OrgNameCheckServiceImpl_1", "[%1$s]下已存在%2$s名称[%3$s]的行政组织，请修改", new Object[]{parentOrgName, multiNameMap.get(ormKey), orgName}));
                }

                // 在途单据中同一上级下已存在相同名称
                if (billOrgNameKeySet.containsKey(entryMultiNameKey) && !HRStringUtils.isEmpty(billOrgNameKeySet.get(entryMultiNameKey))) {
                    // A null or empty bill number is filtered out by the condition above rather
                    // than reported.
                    result.add(new CalibratorBean("OrgNameCheckServiceImpl_2", "在途单据[%1$s]中[%2$s]下已存在%3$s名称[%4$s]的行政组织，请修改", new Object[]{billOrgNameKeySet.get(entryMultiNameKey), parentOrgName, multiNameMap.get(ormKey), orgName}));
                }
                
                //名称中不允许含有特殊的分隔符
                if (patternUtil.validName4Config(orgName)) {
                	// A true result from validName4Config is reported, and the message lists every
                	// separator from NameSeparatorTipsUtil rather than only the one found.
                	result.add(new CalibratorBean("OrgNameCheckServiceImpl_3",  "行政组织[%1$s]名称不允许有特殊的分隔符（%2$s），请修改", new Object[]{multiNameMap.get(ormKey), nameSeparatorTipsUtil.getAllSeparator()}));
                }
            }
        }
        return result;
    }

    /**
     * 查询同一上级下已存在的行政组织名称键及其时间区间
     */
    private Map<String, OrgNameKeyAndTimeSpan> queryAdminOrgNameKeySet(Long parentBoId, DynamicObject targetObject) {
    	// Records that produce the same key overwrite earlier ones, so the reported period belongs
    	// to the last matching record loaded.
    	Map<String, OrgNameKeyAndTimeSpan> map = new HashMap<>();
    	DynamicObject adminorg = targetObject.getDynamicObject(("adminorg"));
        QFilter parentFilter = new QFilter("parentorg", "=", parentBoId);
        // An existing org is excluded by boid so that it does not collide with its own current
        // name; a new org has no adminorg, so nothing is excluded.
        if(adminorg != null) {
        	parentFilter.and(new QFilter("boid", "<>", adminorg.getLong("boid")));
        }
        // Only enabled records with an effective data status and initstatus 2 are loaded; the date
        // test happens in memory below.
        parentFilter.and(new QFilter("enable", "=", "1"));
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        parentFilter.and(new QFilter("initstatus", "=", "2"));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] orgArr = adminHelper.loadDynamicObjectArray(new QFilter[]{parentFilter});
        // The default check date is the cache model's effect date; for add entries the org's
        // establishment date is used instead.
        Date checkDate =cacheModel.getEffectDate();
        if(HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(),cacheModel.getChangeType())){//新增时以成立日期作为校验日期
        	checkDate = targetObject.getDate("establishmentdate");
        }
        for(DynamicObject dy : orgArr) {
        	//校验日期落在行政组织历史区间内才参与校验
        	boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
        	if(isExists) {
        		// bsled ends the reported period, while the start is the check date rather than
        		// the record's own start.
        		Date bsled = dy.getDate("bsled");
        		Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
        		// An effectively final copy is needed because checkDate may be reassigned above
        		// and is captured by the lambda.
        		final  Date finalCheckDate = checkDate;
        		comboKeys.forEach(key -> {
        			map.put(key, new OrgNameKeyAndTimeSpan(finalCheckDate, bsled));
        		});
        	}
        }
        return map;
    }
    
    /**
     * 查询本单中同一上级下其他分录的组织名称键
     */
    private Set<String> queryCurrentOrgNameKeySet(Long parentOrgId, Long entryId, Long orgId) {
        // Searches the other entries of the same bill under the same parent id, excluding this
        // entry by id and its admin org by id.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", cacheModel.getCurrentBillId());
        QFilter parentFilter = new QFilter("parentorg", "=", parentOrgId);
        QFilter idFilter = new QFilter("id", "<>", entryId);
        QFilter orgIdFilter = new QFilter("adminorg.id", "<>", orgId);
        QFilter[] qFilters = new QFilter[]{billIdFilter, parentFilter, idFilter, orgIdFilter};
        return queryOrgNameKeySet(entryHelper, qFilters);
    }
    
    private Map<String, String> queryBillOrgNameKeySet(Long parentOrgId, Long entryId, Long orgId) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Bills in status B or D count as in transit; their entries are then searched for names
        // under the same parent.
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // Filled here because queryOrgNameMap, called at the end of this method, reads it to turn
        // each entry's billid into a bill number.
        billIdToBillNo = billColl.stream().collect(Collectors.toMap((dy) -> dy.getLong("id"), dy -> dy.getString("billno")));
       
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "=", parentOrgId));
        // The current entry is always excluded by id; the admin-org exclusion below is added only
        // when isValidateOrgId returns false for orgId.
        entryFilter.and(new QFilter("id", "<>", entryId));
        if(!OrgBatchBillCheckHelper.isValidateOrgId(orgId)) {
        	entryFilter.and(new QFilter("adminorg.id", "<>", orgId));
        }
        return queryOrgNameMap(entryHelper, new QFilter[]{entryFilter});
    }

    /**
     * 查询组织名称键集合，合并拆分状态为1的分录不计入
     */
    private Set<String> queryOrgNameKeySet(HRBaseServiceHelper helper, QFilter[] qFilters) {
        // Entries with mergesplitstatus 0 or 1 are keyed by admin org id, and for such an org only
        // status 0 adds its names, so an org whose kept entry is 1 contributes nothing. Entries
        // with any other status add their names directly.
        Set<String> orgNameKeySet = new HashSet<>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters); 
        // toMap keeps one entry per admin org id and throws IllegalStateException if two such
        // entries share an id.
        Map<Long, DynamicObject> unSafeAndDeleteDataMap = Arrays.stream(orgArr).filter((org) -> HRStringUtils.equals(org.getString("mergesplitstatus"), "0") || HRStringUtils.equals(org.getString("mergesplitstatus"), "1")).collect(Collectors.toMap((org) -> org.getLong("adminorg.id"), (org) -> org));
        for (DynamicObject dynamicObject : orgArr) {
            long orgId = dynamicObject.getLong("adminorg.id");
            if (unSafeAndDeleteDataMap.containsKey(orgId)) {
                DynamicObject data = unSafeAndDeleteDataMap.get(orgId);
                String status = data.getString("mergesplitstatus");
                //仅状态为0的计入
                if (HRStringUtils.equals("0", status)) {
                	Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(data);
                	orgNameKeySet.addAll(comboKeys);
                }
            } else {
            	Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
            	orgNameKeySet.addAll(comboKeys);
            }
        }
        return orgNameKeySet;
    }

    /**
     * 返回组织名称键到所在单据编号的映射
     */
    private Map<String, String> queryOrgNameMap(HRBaseServiceHelper helper, QFilter[] qFilters) {
        // Each name key maps to the bill number of the entry that produced it; if several bills
        // hold the same key, the last one loaded wins.
        Map<String, String> orgNameKeySet = new HashMap<>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters); 
        for (DynamicObject dynamicObject : orgArr) {
        	Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
        	comboKeys.forEach((key) -> {
        		orgNameKeySet.put(key, billIdToBillNo.get(dynamicObject.getLong("billid")));
            });
        }
        return orgNameKeySet;
    }

    /**
     * Holds the period reported for a duplicate name: the check date as the start and the matched
     * record's bsled as the end.
     */
    private static class OrgNameKeyAndTimeSpan {
        private Date startTime;
        private Date endTime;

        public OrgNameKeyAndTimeSpan(Date startTime, Date endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }

}
