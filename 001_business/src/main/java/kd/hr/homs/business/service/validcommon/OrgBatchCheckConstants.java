package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 校验常量类
 */
public class OrgBatchCheckConstants {
    // 单个组织校验的实现类
    public static final List<String> SINGLE_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgStructAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"));

    // 批量校验的实现类
    public static final List<String> BATCH_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgBatchOperateTaskCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgStructBatchAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl"));

    // 上级组织批量校验的实现类
    public static final List<String> PARENT_BATCH_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgbatch.OrgBatchChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchUniqueNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgBatchBaseDataWithBuCheckServiceImpl"));

    // 组织快速编辑校验的实现类
    public static final List<String> FAST_CHG_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgfast.FastOrgOperateTaskCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgStructAffiliationCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"));

    // 组织保存校验的实现类
    public static final List<String> MSERVICE_SAVE_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"));

    // 组织停用校验的实现类
    public static final List<String> MSERVICE_CHANGE_DISABLED_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"));

    // 组织启用校验的实现类
    public static final List<String> MSERVICE_CHANGE_ENABLED_SERVICE_NAME_LIST = new ArrayList<>(Arrays.asList(
            "kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgNumberCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgNameCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl",
            "kd.hr.homs.business.service.orgfast.FastCoopOrgInfoCheckServiceImpl",
            "kd.hr.homs.business.service.orgbatch.OrgSingleBaseDataWithBuCheckServiceImpl"));

    /**
     * Wraps the immutable singletonList in a new ArrayList so this list, like the others above,
     * accepts add and remove; its single class name is also an entry of BATCH_SERVICE_NAME_LIST.
     */
    public static final List<String> CHART_DISABLE_SERVICE_NAME_LIST = new ArrayList<>(Collections.singletonList(
            "kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl"));

    // 系统预置的行政组织类型
    public static final List<Long> ADMINORGTYPE_SYSPRESET_ID = Arrays.asList(1010L, 1020L, 1030L, 1040L);
    /**
     * Each level list is a subset of ADMINORGTYPE_SYSPRESET_ID built with Arrays.asList, so set
     * works but add or remove throws UnsupportedOperationException. contains compares with
     * Long.equals, so a boxed id read elsewhere matches by value:
     * LEVEL4_ABOVE_GROUP.contains(1030L) is true and contains(1020L) is false.
     */
    public static final List<Long> LEVEL4_ABOVE_GROUP = Arrays.asList(1010L, 1030L);
    /**
     * Contains every id of LEVEL4_ABOVE_GROUP plus 1020L.
     */
    public static final List<Long> LEVEL4_ABOVE_COMPANY = Arrays.asList(1010L, 1020L, 1030L);
    /**
     * Shares 1020L and 1030L with LEVEL4_ABOVE_COMPANY, so one id can satisfy both an above and a
     * lower check.
     */
    public static final List<Long> LEVEL4_LOWER_COMPANY = Arrays.asList(1020L, 1030L, 1040L);
    /**
     * A subset of LEVEL4_LOWER_COMPANY, lacking only 1020L.
     */
    public static final List<Long> LEVEL4_LOWER_DEPT = Arrays.asList(1030L, 1040L);
    /**
     * The only level list without 1030L, which the other four all contain; it has no matching _REF
     * key below.
     */
    public static final List<Long> LEVEL4_COMPANY_GROPU = Arrays.asList(1010L, 1020L);

    /**
     * Reference keys in lowercase snake case, one for each of the first four level lists by name;
     * nothing here links a key string to its list, so renaming one does not update the other.
     */
    public static final String LEVEL4_ABOVE_GROUP_REF = "level4_above_group";
    public static final String LEVEL4_ABOVE_COMPANY_REF = "level4_above_company";
    public static final String LEVEL4_LOWER_COMPANY_REF = "level4_lower_company";
    public static final String LEVEL4_LOWER_DEPT_REF = "level4_lower_dept";

    // 信息变更需校验的基础字段
    public static List<String> INFOCHG_CHECK_BASE_FIELD = Lists.newArrayList("number", "name", "simplename", "adminorgtype", "corporateorg", "adminorglayer", "adminorgfunction", "tobedisableflag",
            "companyarea", "city", "workplace", "detailaddress", "index", "description", "positioning", "mainduty", "safelevel", "safetype", "safedescription", "companytype", "industrytype", "groupvision", "groupmission", "departmenttype");
    // 生效明细分录中不存在的字段
    public static List<String> BILL_ENTRY_NOTEXIST_FIELD = Lists.newArrayList("detailaddress", "index", "description", "positioning", "mainduty", "safelevel", "safetype", "safedescription"
            , "cooprelentryentity", "companytype", "industrytype", "groupvision", "groupmission", "departmenttype");
    // 生效单据分组字段
    public static Set<String> INFOCHG_CHECK_COMPANY_GROUP_FIELD = Sets.newHashSet("companytype", "industrytype", "groupvision", "groupmission", "departmenttype");
    // 正常的生效状态
    public static Set<String> DATASTATUS_EFFECT_SET = Sets.newHashSet("1", "2");

    /**
     * Scenario keys are case-sensitive camelCase values, all distinct, so equals or a switch tells
     * them apart; "billBatch" does not match "BillBatch".
     */
    public static final String CHECK_BILL_BATCH = "billBatch";
    public static final String CHECK_BILL_SINGLE = "billSingle";
    /**
     * CHECK_BILL_CHART_PARENT and CHECK_BILL_CHART_DISABLE share the billChart prefix, so a
     * startsWith test on that prefix matches both.
     */
    public static final String CHECK_BILL_CHART_PARENT = "billChartParent";
    public static final String CHECK_BILL_CHART_DISABLE = "billChartDisable";
    public static final String CHECK_ORG_FAST_CHG = "orgFastChg";
    /**
     * 导入新增
     */
    public static final String CHECK_ORG_FAST_IMPORT_ADD = "orgFastImportAdd";
    /**
     * 组织快速调整新增停用
     */
    public static final String CHECK_ORG_ADD_DISABLED = "orgAddDisabled";
    /**
     * 组织快速调整部分基础信息调整停用
     */
    public static final String CHECK_ORG_CHANGE_DISABLED = "orgChangeDisabled";
    /**
     * 组织快速调整部分基础信息调整启用
     */
    public static final String CHECK_ORG_CHANGE_ENABLED = "orgChangeEnabled";

    /**
     * Declared as char rather than String, so they compare with == against a char from charAt and
     * can be passed to String.indexOf(int) or StringBuilder.append(char).
     */
    public static final char QUESTION_MARK = '?';
    public static final char RIGHT_BRACKET = ')';
}
