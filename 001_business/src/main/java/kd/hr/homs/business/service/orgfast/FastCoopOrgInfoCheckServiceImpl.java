/*
 * Validates the cooperation-relation entries of an organisation change bill and, for parent
 * changes, its parent link. Problems are collected as CalibratorBean messages instead of being
 * thrown. check loads effective cooperation relations as of the bill's effective date and splits
 * off type 1010 as affiliation. It also loads relations from bills in status B or D; that query
 * fills the in-flight affiliation list as a side effect. Each cooperation entry is then checked
 * for a disabled cooperating org, an org disabled in another bill, a repeated relation type, and
 * cycles. The cycle checks use OrgBatchBillCheckHelper.containsCycle, once against effective
 * relations and once against in-flight ones. The change type decides which checks run.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速组织协作组织校验服务类
 */
public class FastCoopOrgInfoCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(10);
        // 协作组织集合
        DynamicObjectCollection cooprelentryColl = targetObject.getDynamicObjectCollection("cooprelentryentity");
        // This early return also skips the affiliation cycle check, so a bill with no cooperation
        // rows gets no messages at all.
        if (CollectionUtils.isEmpty(cooprelentryColl)) {
            return result;
        }
        String changeType = cacheModel.getChangeType();
        // 行政组织base id
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // 生效日期
        Date effectDate = targetObject.getDate("effdt");

        // 已生效的行政协作关系
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
        List<CycleOrgBean> adminCoopList = Lists.newArrayListWithExpectedSize(10);
        // Effective relations with type id 1010 go to the affiliation list; every other type goes
        // to the cooperation list used by cooprelCheck.
        List<CycleOrgBean> adminCycleOrgList = queryAdminCoopOrgColl(effectDate);
        adminCycleOrgList.forEach(coop -> {
            if (1010L == coop.getCoopTypeId()) {
                // 隶属关系
                adminAffiliationList.add(coop);
            } else {
                adminCoopList.add(coop);
            }
        });

        // 在途单据中的行政协作关系
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
        // This call both returns the in-flight cooperation rows and fills billAffiliationList, so
        // it must run before affiliationCheck reads that list.
        List<CycleOrgBean> billCoopList = queryBillOrgCoopList(billAffiliationList);

        // 隶属关系成环校验
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
        }

        /*
         * 协作组织校验项：
         * 1、协作组织是否已停用（含在途单据中停用）
         * 2、协作关系不能重复
         * 3、协作关系是否成环
         */

        Set<Long> cooporgBoIdSet = cooprelentryColl.stream().map(dy -> dy.getLong("cooporgteam.boid")).collect(Collectors.toSet());
        // Disabled orgs are looked up once for all cooperating org boids, as of the effective
        // date, and not per entry.
        Set<Long> disableOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(cooporgBoIdSet, effectDate);
        // Only in-flight rows whose change type is disable are kept. When one org is disabled in
        // several bills, the merge function keeps the later bill number.
        Map<Long, String> orgIdBillNoMap = cacheModel.getBillOrgList().stream()
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
        // A type id that is already in the set makes add return false, so the first entry of a
        // type passes and each later one adds a message. For example, three entries of one type
        // yield two duplicate messages.
        Set<Long> coopreltypIdSet = Sets.newHashSetWithExpectedSize(cooprelentryColl.size() * 3);
        cooprelentryColl.forEach(dy -> {
            DynamicObject coopreltypDy = dy.getDynamicObject("coopreltyp");
            String coopreltypName = coopreltypDy.getString("name");
            DynamicObject cooporgteamDy = dy.getDynamicObject("cooporgteam");
            Long cooporgId = cooporgteamDy.getLong("boid");
            String cooporgteamName = cooporgteamDy.getString("name");
            // These checks are independent, so one entry can collect both disabled messages as
            // well as a duplicate message.
            if (disableOrgBoIdSet.contains(cooporgId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_3",
                        "[%1$s]对应的协作组织[%2$s]已停用，请修改", new Object[]{coopreltypName, cooporgteamName}));
            }
            if (orgIdBillNoMap.containsKey(cooporgId)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_4",
                        "[%1$s]对应的协作组织[%2$s]在在途单据[%3$s]中已停用，请修改",
                        new Object[]{coopreltypName, cooporgteamName, orgIdBillNoMap.get(cooporgId)}));
            }
            //协作关系是否重复
            if (!coopreltypIdSet.add(coopreltypDy.getLong("id"))) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_5", "[%s]协作关系出现重复，请修改",
                        new Object[]{coopreltypName}));
            }
            // 协作成环校验(行政协作成环 ＋ 行政和行政间在途协作关系成环)
            CycleOrgBean cycleOrg = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, cooporgId, effectDate);
            if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType()) ||
                    HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())) {
                cooprelCheck(cycleOrg, dy, adminCoopList, billCoopList, result);
            }
        });

        return result;

    }

    /**
     * 校验行政隶属关系+在途隶属关系是否成环
     *
     * @param targetObject          目标变更
     * @param adminAffiliationList  已生效行政隶属关系
     * @param billAffiliationList   在途单据隶属关系
     * @param result                检查结果
     */
    public static void affiliationCheck(
            DynamicObject targetObject, List<CycleOrgBean> adminAffiliationList,
            List<CycleOrgBean> billAffiliationList, List<CalibratorBean> result) {
        // 校验已生效的行政隶属关系是否成环
        Long orgBoId = targetObject.getLong("adminorg.boid");
        // The effective-relation check builds its edge from boids, while the in-flight check below
        // builds it from the adminorg and parentorg ids.
        Long parentBoId = targetObject.getLong("parentorg.boid");
        Date effectDate = targetObject.getDate("effdt");
        CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
        // Effective affiliation edges are grouped by their org id so that containsCycle can follow
        // them from one org to the next.
        Map<Long, List<CycleOrgBean>> adminAffiliationMap = adminAffiliationList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(adminBean, adminAffiliationMap, true);
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_1",
                    "不能选择自己或自己的下级行政组织为上级行政组织，请修改", new Object[0]));
        }
        // 校验加上在途之后隶属关系是否出现成环
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentId = targetObject.getLong("parentorg.id");
        CycleOrgBean billBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgId, parentId, effectDate);
        Map<Long, List<CycleOrgBean>> billAffiliationMap = billAffiliationList.stream()
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(billBean, billAffiliationMap, false);
        // An in-flight cycle is reported only when it is non-empty and its first element carries a
        // bill number. A result whose first element has no bill number adds no message.
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            // Bill numbers are de-duplicated through a set before joining, so a cycle through two
            // rows of bill B1 and one of B2 lists B1 and B2 once each. Their order follows the
            // set's iteration.
            Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
            String billNoStr = String.join(",", billNoSet);
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_2", "不能选择在途单据[%s]中自己的下级行政组织为上级行政组织，请修改",
                    new Object[]{billNoStr}));
        }
    }

    /**
     * 校验行政协作关系+在途协作关系是否成环
     *
     * @param cycleOrg     当前组织与协作组织
     * @param coopOrgDy    协作组织
     * @param adminCoopList 已生效协作关系
     * @param billCoopList 在途单据协作关系
     * @param result     检查结果
     */
    private void cooprelCheck(CycleOrgBean cycleOrg, DynamicObject coopOrgDy, List<CycleOrgBean> adminCoopList,
                              List<CycleOrgBean> billCoopList, List<CalibratorBean> result) {
        Long coopTypeId = coopOrgDy.getLong("coopreltyp.id");
        String coopreltypName = coopOrgDy.getString("coopreltyp.name");
        // 已生效的行政协作关系
        Map<Long, List<CycleOrgBean>> adminCoopTypeIdBeanMap = adminCoopList.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
        List<CycleOrgBean> adminCycleOrgList = adminCoopTypeIdBeanMap.get(coopTypeId);
        // The effective-cycle search runs only if some effective relation has the same type. Once
        // it runs, it is given the effective cooperation relations of this type keyed by org id.
        if (!CollectionUtils.isEmpty(adminCycleOrgList)) {
            // 校验行政是否成环
            Map<Long, List<CycleOrgBean>> adminCoopMap = adminCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCoopMap, true);
            if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_6",
                        "[%s]协作关系出现协作循环，请修改", new Object[]{coopreltypName}));
            }
        }

        // 行政和行政间在途协作关系成环
        Map<Long, List<CycleOrgBean>> billCoopTypeIdBeanMap = billCoopList.stream().filter(bean -> Objects.nonNull(bean.getCoopTypeId()))
                .collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
        List<CycleOrgBean> billCycleOrgList = billCoopTypeIdBeanMap.get(coopTypeId);
        if (!CollectionUtils.isEmpty(billCycleOrgList)) {
            // In-flight cooperation edges are keyed by the admin org boid, whereas the effective
            // map above is keyed by org id.
            Map<Long, List<CycleOrgBean>> billCoopMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgBoid, Collectors.toList()));
            Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, billCoopMap, false);
            if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
                String billNoStr = String.join(",", billNoSet);
                result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_7",
                        "[%1$s]协作关系和在途单据[%2$s]的协作关系构成协作循环，请修改", new Object[]{coopreltypName, billNoStr}));
            }
        }

    }

    /**
     * 已生效的行政协作关系
     *
     * @param effectDate 生效日期
     * @return 已生效协作关系
     */
    public static List<CycleOrgBean> queryAdminCoopOrgColl(Date effectDate) {
        // 行政协作关系需要判断的条件
        QFilter adminFilter = new QFilter("enable", "=", "1") ;
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection(
                "org,coopreltype,cooporgteam,bsed,bsled", new QFilter[]{adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            Long coopTypeId = dy.getLong("coopreltype");
            // A row is skipped when OrgBatchBillCheckHelper.isValidateOrgId returns true for any
            // one of its org, cooperating org or relation type ids.
            if (OrgBatchBillCheckHelper.isValidateOrgId(orgId) || OrgBatchBillCheckHelper.isValidateOrgId(coopOrgId) ||
                    OrgBatchBillCheckHelper.isValidateOrgId(coopTypeId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setCoopTypeId(coopTypeId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 在途单据协作关系集合
     *
     * @param affiliationList 用于收集在途单据中的行政隶属关系
     * @return 在途单据协作关系
     */
    public static List<CycleOrgBean> queryBillOrgCoopList(List<CycleOrgBean> affiliationList) {
        List<CycleOrgBean> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        // The left joins keep a bill entry that has no cooperation rows as a single row with null
        // cooperation columns. fboid is the cooperating team's boid, taken from t_haos_orgteam.
        sb.append("select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid,c.fteamcoopreltypeid,c.forgteamid,d.fboid ")
                .append(" from t_homs_orgchgbill a ")
                .append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
                .append(" left join t_homs_orgchgbillcoop c on c.fentryid = b.fentryid ")
                .append(" left join t_haos_orgteam d on  d.fid = c.forgteamid")
                .append(" where a.fbillstatus in('B','D')");
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList", new DBRoute("haos"), sb.toString(), null)) {
            Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
            for (Row data : ds) {
                CycleOrgBean cycleOrg = new CycleOrgBean();
                cycleOrg.setBillNo(data.getString("fbillno"));
                cycleOrg.setOrgId(data.getLong("fadminorgid"));
                cycleOrg.setOrgBoid(data.getLong("fadminorgboid"));
                cycleOrg.setCoopOrgId(data.getLong("fboid"));
                cycleOrg.setCoopTypeId(data.getLong("fteamcoopreltypeid"));
                result.add(cycleOrg);
                // 每个组织只记录一条隶属关系
                if (orgIdSet.add(data.getLong("fadminorgid"))) {
                    CycleOrgBean affiliationOrg = new CycleOrgBean();
                    affiliationOrg.setBillNo(data.getString("fbillno"));
                    affiliationOrg.setOrgId(data.getLong("fadminorgid"));
                    affiliationOrg.setCoopOrgId(data.getLong("fparentid"));
                    affiliationList.add(affiliationOrg);
                }
            }
        }
        return result;
    }

}
