/*
 * Validates organization names in a batch organization change bill and returns one CalibratorBean
 * per problem found. check first calls initParam, which reads the cache model's own enabled
 * organizations and runs two queries: existing admin organizations under the same parents, and
 * rows of other bills in status B or D under the same parents. The results land in adminOrgMap,
 * ownRepeatComboKeySet and billComboKeyMap. Each row of the checked entries then goes through
 * checkOrgName, which looks up each language's name in those structures and tests it against the
 * separator pattern. The instance holds state from initParam that the row checks read, so the
 * order of calls matters.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchNameCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Set by check from its argument; it supplies the own organization list, the effect date and
     * the current bill id used by later steps.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * Maps each language to check to the label used in messages; a name in a language not in this
     * map is skipped.
     */
    private Map<String, String> multiNameMap;
    /**
     * Maps a combo key of parent, language and name to the existing admin organization records
     * with that name, as built by queryAdminOrgMap.
     */
    private Map<String, List<DynamicObject>> adminOrgMap;
    /**
     * Combo keys that occur more than once among this bill's own organizations; despite its name
     * it is a list, and initParam fills it.
     */
    private List<String> ownRepeatComboKeySet = Lists.newArrayListWithCapacity(10);
    /**
     * Maps a combo key to the bill number of another status B or D bill whose row uses that
     * parent, language and name.
     */
    private Map<String, String> billComboKeyMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Filled by queryBillOrgArr as a side effect and read in initParam to turn a bill id into its
     * number.
     */
    private Map<Long, String> billIdToBillNo;
    private PatternUtil patternUtil = new PatternUtil();

    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Stored before initParam, which reads it.
        this.cacheModel = cacheModel;
        // 初始化部分参数
        this.initParam();
        // 组装多语言字段对应名称
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Every row of each remaining entry is checked, and the findings from all rows go into one
        // result list.
        for (String entryKey : entryKeys) {
            // 撤销/合并/拆分 没有更改名称,不需要检查名称
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            String entryName = multiEntryNameMap.get(entryKey);
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                checkOrgName(entryKey, entryName, dynamicObject, result);
            }
        }
        return result;
    }

    /**
     * 检查组织名称是否重复
     *
     * @param entryKey     分录key
     * @param entryName    分录标签
     * @param dynamicObject 分录行
     * @param result     结果列表
     */
    private void checkOrgName(String entryKey, String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // The parent's boid keys the lookup into adminOrgMap, while the parent's id keys the
        // own-bill and in-transit lookups.
        Long parentBoId = dynamicObject.getLong("parentorg.boid");
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        String parentOrgName = dynamicObject.getString("parentorg.name");
        OrmLocaleValue nameOrm = (OrmLocaleValue) dynamicObject.get("name");

        for (Map.Entry<String, String> entry: nameOrm.entrySet()) {
            String key = entry.getKey();
            String orgName = entry.getValue();
            // A language value is checked only when its language is configured and the value is
            // non-empty, so one row can produce findings for several languages.
            if (multiNameMap.containsKey(key) && ! HRStringUtils.isEmpty(orgName)) {
                String originalName = null;
                // 获取组织可能存在过的旧名称
                if ( dynamicObject.get("adminorg") != null ) {
                    originalName = dynamicObject.getString("adminorg.name");
                }
                String displayLanguage = multiNameMap.get(key);
                String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId, key, orgName);
                String ownMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);
                // Built up front but added only if the name repeats inside this bill.
                CalibratorBean bean = new CalibratorBean("OrgBatchNameCheckServiceImpl_1",
                        "[%1$s]页签下[%2$s]："+"【%3$s】下已存在%4$s名称[%5$s]的行政组织，请修改",new Object[]{entryName, originalName != null ? originalName : orgName, parentOrgName, displayLanguage, orgName});
                // A missing key yields an empty list, which isExistsAdminName reports as not
                // existing.
                List<DynamicObject> nameDys = adminOrgMap.getOrDefault(adminMultiNameKey, new ArrayList<>());
                AdminNameCheckParam adminNameCheckParam = isExistsAdminName(dynamicObject, nameDys);
                if (adminNameCheckParam.isExists()) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_4",
                            "[%1$s]页签下[%2$s]："+"在[%3$s]期间,"+"【%4$s】下已存在%5$s名称[%6$s]的行政组织，请修改",new Object[]{entryName,originalName != null ? originalName : orgName, OrgBatchBillCheckHelper.getTimeSpan(adminNameCheckParam.getStartTime(), adminNameCheckParam.getEndTime()), parentOrgName, displayLanguage, orgName}));
                }
                // A key counted more than once in initParam means two of this bill's organizations
                // share parent, language and name; each such row gets the message.
                if (ownRepeatComboKeySet.contains(ownMultiNameKey)) {
                    result.add(bean);
                }
                // Built from the same parent id, language and name as ownMultiNameKey, so it is
                // the same key.
                String billMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);
                if (billComboKeyMap.containsKey(billMultiNameKey)) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_2",
                            "[%1$s]页签下[%2$s]："+"在途单据[%3$s]中[%4$s]下已存在%5$s名称[%6$s]的行政组织，请修改",new Object[]{entryName, originalName != null ? originalName : orgName, billComboKeyMap.get(billMultiNameKey), parentOrgName, displayLanguage, orgName}));
                }

                // A true result from validName4Config is treated as the name containing a
                // disallowed separator; the message lists every separator that
                // nameSeparatorTipsUtil reports.
                if (patternUtil.validName4Config(orgName)) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_3",
                            "[%1$s]页签下[%2$s]："+"行政组织[%3$s]名称不允许有特殊的分隔符（%4$s），请修改",new Object[]{entryName, originalName != null ? originalName : orgName,displayLanguage, nameSeparatorTipsUtil.getAllSeparator()}));
                }
            }
        }
    }

    /**
     * Builds the lookup of existing names from enabled admin organization details under the given
     * parents. It excludes the organizations this bill itself changes, matched by boid, and keeps
     * only the effective data statuses. Each record is filed once per language in its name, so a
     * record with two language values appears under two keys.
     */
    private Map<String, List<DynamicObject>> queryAdminOrgMap(Set<Long> parentBoIdSet, Set<Long> boIdSet) {
        QFilter parentFilter = new QFilter("parentorg", "in", parentBoIdSet);
        parentFilter.and(new QFilter("boid", "not in", boIdSet));
        parentFilter.and(new QFilter("enable", "=", "1"));
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminOrgArr = adminHelper.query("id,name,parentorg,bsed,bsled", new QFilter[]{parentFilter});
        Map<String, List<DynamicObject>> keyDysMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : adminOrgArr) {
            long parentOrgId = dy.getLong("parentorg.id");
            OrmLocaleValue nameOrm = (OrmLocaleValue) dy.get("name");
            for (String ormKey : nameOrm.keySet()) {
                String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
                List<DynamicObject> dyList = keyDysMap.getOrDefault(multiNameKey, new ArrayList<>());
                dyList.add(dy);
                keyDysMap.put(multiNameKey, dyList);
            }
        }
        return keyDysMap;
    }

    /**
     * Loads the id and number of every bill in status B or D and stores the id-to-number map in
     * billIdToBillNo. It then returns the organization entry rows of those bills whose parent is
     * in the given set. The current bill is not excluded here; initParam filters it out.
     */
    public DynamicObject[] queryBillOrgArr(Set<Long> parentOrgIdSet) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map((dynamicObject) -> {
            return dynamicObject.getLong("id");
        }).collect(Collectors.toList());
        this.billIdToBillNo = (Map)billColl.stream().collect(Collectors.toMap((dy) -> {
            return dy.getLong("id");
        }, (dy) -> {
            return dy.getString("billno");
        }));
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "in", parentOrgIdSet));
        return entryHelper.query("id,billid,adminorg,parentorg,name", new QFilter[]{entryFilter});
    }

    /**
     * The tested date is the cache model's effect date, or the row's establishment date for rows
     * of the add change type. The first candidate record whose history interval contains that
     * date, per isExistsHisInterval, gives a positive result whose start is the tested date and
     * whose end is the record's bsled. If no record matches, the result is negative with null
     * dates.
     */
    private AdminNameCheckParam isExistsAdminName(DynamicObject dynamicObject, List<DynamicObject> nameDys) {
        Date checkDate = this.cacheModel.getEffectDate();
        long changeType = dynamicObject.getLong("changetype.id");
        if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
            checkDate = dynamicObject.getDate("establishmentdate");
        }
        boolean isExists;
        for (DynamicObject dy : nameDys) {
            isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                return new AdminNameCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        return new AdminNameCheckParam(null, null, false);
    }

    /**
     * Prepares every lookup that checkOrgName reads from the cache model, so it must run before
     * any row is checked.
     */
    private void initParam() {
        multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        int ownEnableSize = ownEnableOrgList.size();
        Set<Long> parentBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> parentOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        List<String> ownComboKeyList = Lists.newArrayListWithCapacity(ownEnableSize);
        // A name arrives either as an OrmLocaleValue or as a plain map of language to name; any
        // other type adds no combo keys but still adds the ids.
        for (OrgBatchCheckDto dto: ownEnableOrgList) {
            parentBoIdSet.add(dto.getParentOrgBoId());
            parentOrgIdSet.add(dto.getParentOrgId());
            boIdSet.add(dto.getOrgBoId());
            orgIdSet.add(dto.getOrgId());
            Object orgNameObj = dto.getOrgNameObj();
            if (orgNameObj instanceof  OrmLocaleValue){
                OrmLocaleValue nameOrm = (OrmLocaleValue) orgNameObj;
                for (Map.Entry<String, String> entry: nameOrm.entrySet()) {
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            }
            else if (orgNameObj instanceof  Map){
                Map<String, String> nameMap = (LinkedHashMap<String, String>) orgNameObj;
                for (Map.Entry<String, String> entry: nameMap.entrySet()) {
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            }
        }
        // Own boids are excluded so that an organization is not reported against its own current
        // name.
        adminOrgMap = queryAdminOrgMap(parentBoIdSet, boIdSet);
        // Counts each combo key. For example, if two own organizations under parent 100 both carry
        // the same zh_CN name, that key counts 2 and is recorded as a repeat.
        ownComboKeyList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).forEach((k,v) -> {
            if (v > 1) {
                ownRepeatComboKeySet.add(k);
            }
        });
        // Keeps only rows from other bills that are not for one of this bill's own organization
        // ids, and maps each of their combo keys to the bill number. When two bills share a key,
        // the one processed later overwrites the number.
        DynamicObject[] billOrgArr = queryBillOrgArr(parentOrgIdSet);
        Arrays.stream(billOrgArr).filter((dy) -> {
            return !cacheModel.getCurrentBillId().equals(dy.getLong("billid"));
        }).filter((dy) -> {
            return !orgIdSet.contains(dy.getLong("adminorg.id"));
        }).forEach((dy) -> {
            Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
            comboKeys.forEach((key) -> {
                this.billComboKeyMap.put(key, this.billIdToBillNo.get(dy.getLong("billid")));
            });
        });
    }

    /**
     * Result of isExistsAdminName: whether a clashing name exists, plus the period shown in the
     * message.
     */
    private static class AdminNameCheckParam {
        private Date startTime;
        private Date endTime;
        private boolean isExists;

        public AdminNameCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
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

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }
}
