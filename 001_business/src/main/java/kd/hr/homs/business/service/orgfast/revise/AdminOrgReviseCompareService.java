/*
 * Works out which properties differ between a revised historical admin-org version and the version
 * loaded from the database. The constructor clears the parent org when the first version was
 * marked as having no parent, so that clearing shows up as a difference. compareExceptFourLayer
 * maps the before and after type-standard ids through AdminOrgTypeRecognized. Only for
 * group-to-group, company-to-company and department-to-department does it fetch the extension
 * record by boid and start date and compare its extension fields; after that it always compares
 * the baseInfo fields. The static compare method does the comparison for each property: references
 * by id or boid, multilingual values language by language, and everything else by equals.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * 行政组织信息修订“基本信息”页签比较服务类<br>
 * 被比较的行政组织信息由调用方传入。
 * <p>
 * <pre>
 * （1）判断是公司、集团还是部门，通过“行政组织类型.行政组织类型标准”属性判断，此处不通过行政组织类型判断
 *     Group(1010L)
 *     Company(1020L)
 *     AdministrativeZone(1030L)
 *     Department(1040L)
 *
 * （2）如果不是集团、公司和部门，则直接跳过以下扩展属性的比较
 *     (1)集团：愿景、使命
 *     (2)公司：公司类型、行业类型
 *     (3)部门：部门类型
 * </pre>
 */
public class AdminOrgReviseCompareService {


    /**
     * 基本信息
     */
    public List<String> baseInfo = new ArrayList<String>(
            Arrays.asList("number", "name", "simplename", "adminorgtype",
                    "parentorg", "establishmentdate",
                    "org", "belongcompany", "corporateorg", "adminorglayer", "adminorgfunction", "tobedisableflag",
                    "tobedisabledate", "enable", "companyarea", "city",
                    "workplace", "detailaddress", "description", "index", "positioning", "mainduty", "safelevel",
                    "safetype", "safedescription"));

    /**
     * 公司信息
     */
    public static List<String> companyInfo = Arrays.asList("companytype", "industrytype");

    /**
     * 集团信息
     */
    public static List<String> groupInfo = Arrays.asList("groupvision", "groupmission");

    /**
     * 部门信息
     */
    public static List<String> departmentInfo = new ArrayList<String>() {{
        add("departmenttype");
    }};

    /**
     * 选择的是BO的属性名集合
     */
    public static Set<String> chooseBoIdProps = new HashSet<String>() {{
        // For these properties, references are compared by the referenced object's boid rather
        // than its id.
        add("parentorg");
        add("belongcompany");
    }};

    /**
     * needRevisedHisOrg is changed in place: when isfirstversionnoparent is "1" its parentorg is
     * set to null, so the caller's object loses the parent reference too.
     */
    public AdminOrgReviseCompareService(DynamicObject needRevisedHisOrg, DynamicObject hisAdminFromDb) {
        //历史是否会挂靠上级组织的单选按钮（新增第一个版本时，是否挂靠上级组织按钮）
        //如果选择不挂靠上级组织，挂靠字段赋值为空
        if ("1".equals(needRevisedHisOrg.getString("isfirstversionnoparent"))) {
            needRevisedHisOrg.set("parentorg", null);
        }
        this.needRevisedHisOrg = needRevisedHisOrg;
        this.hisAdminFromDb = hisAdminFromDb;
    }


    /**
     * Revised version from the caller; it is the right-hand side of the extension comparisons and
     * the left-hand side of the baseInfo comparison.
     */
    public final DynamicObject needRevisedHisOrg;

    public final DynamicObject hisAdminFromDb;


    /**
     * “基本信息”页签比较（四颗树不比较）
     * <p>
     * 返回值：有差异的属性集合
     */
    public List<String> compareExceptFourLayer() {
        List<String> changedProperties = new ArrayList<>(16);
        // These two ids select the transition; for example 1020 and 1020 give COMPANY_TO_COMPANY.
        long originalAdminOrgType = hisAdminFromDb.getLong("adminorgtype.adminorgtypestd.id");
        long afterAdminOrgType = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        // boid and bsed of the revised version locate, through AdminOrgFastChgHelper, the
        // extension record in effect at that date.
        long orgBoId = needRevisedHisOrg.getLong("boid");
        Date bseDate = needRevisedHisOrg.getDate("bsed");
        AdminTypeChange recognized = AdminOrgTypeRecognized.recognized(originalAdminOrgType, afterAdminOrgType);
        // A null result means the type pair is not in the table, so no extension fields are
        // compared; a cross-type pair matches no case either.
        if (recognized != null) {
            //都存在才会有比较的意义，否则后续公共比较会返回差异结果
            switch (recognized) {
                // Group to group checks both the group and the company extension fields, and each
                // is skipped when the helper returns null.
                case GROUP_TO_GROUP:
                    //比较集团及其公司扩展字段
                    DynamicObject group = AdminOrgFastChgHelper.getGroup(orgBoId, bseDate);
                    DynamicObject comp = AdminOrgFastChgHelper.getCompany(orgBoId, bseDate);
                    if (group != null) {
                        changedProperties.addAll(compare(group, this.needRevisedHisOrg, groupInfo));
                    }
                    if (comp != null) {
                        changedProperties.addAll(compare(comp, this.needRevisedHisOrg, companyInfo));
                    }
                    break;
                case COMPANY_TO_COMPANY:
                    //比较公司
                    DynamicObject company = AdminOrgFastChgHelper.getCompany(orgBoId, bseDate);
                    if (company != null) {
                        changedProperties.addAll(compare(company, this.needRevisedHisOrg, companyInfo));
                    }
                    break;
                case DEPARTMENT_TO_DEPARTMENT:
                    //比较部门
                    DynamicObject department = AdminOrgFastChgHelper.getDepartment(orgBoId, bseDate);
                    if (department != null) {
                        changedProperties.addAll(compare(department, this.needRevisedHisOrg, departmentInfo));
                    }
                    break;
            }
        }

        //公共信息比较
        changedProperties.addAll(compare(this.needRevisedHisOrg, this.hisAdminFromDb, baseInfo));
        return changedProperties;
    }


    /**
     * 比较前端传递的行政组织和数据库查询出的行政组织信息
     */
    public static List<String> compare(DynamicObject hisAdmin, DynamicObject hisAdminFromDb, List<String> baseInfo) {
        //有差异的属性集合
        List<String> list = new ArrayList<>();
        // Each property is examined in list order and added at most once, so the result keeps the
        // order of the given list.
        baseInfo.forEach(property -> {
            Object be = hisAdmin.get(property);
            Object af = hisAdminFromDb.get(property);
            //基础资料比较
            if (be instanceof DynamicObject && af instanceof DynamicObject) {
                //得到比较的id
                long id1 = ((DynamicObject) be).getLong(chooseBoIdProps.contains(property) ? "boid" : "id");
                long id2 = ((DynamicObject) af).getLong(chooseBoIdProps.contains(property) ? "boid" : "id");
                if (id1 != id2) {
                    list.add(property);
                }
            } else if (be instanceof OrmLocaleValue && af instanceof OrmLocaleValue) {
                // One flag is shared by both locale passes so the property is added at most once;
                // an AtomicBoolean is used because a lambda cannot reassign a captured local.
                AtomicBoolean breaked = new AtomicBoolean(false);
                //多语言比较
                ((OrmLocaleValue) be).forEach((beCode, beNameVal) -> {
                    // The GLang entry is skipped in both passes and never decides a difference.
                    if (HRStringUtils.equals("GLang", beCode)) {
                        return;
                    }
                    String afterVal = ((OrmLocaleValue) af).get(beCode);
                    // A language that had a non-empty value before but is missing after counts as
                    // a change.
                    if (afterVal == null && !HRStringUtils.isEmpty(beNameVal) && !breaked.get()) {
                        list.add(property);
                        breaked.set(true);
                        return;
                    }

                    // Otherwise any differing value for the same language marks the property, for
                    // example "Sales" before and "Sales Dept" after.
                    if (!breaked.get() && !HRStringUtils.equals(beNameVal, afterVal)) {
                        list.add(property);
                        breaked.set(true);
                    }
                });
                //修改前所有多语言都为空，修改后有多语言
                ((OrmLocaleValue) af).forEach((afCode, afNameVal) -> {
                    if (HRStringUtils.equals("GLang", afCode)) {
                        return;
                    }
                    String beVal = ((OrmLocaleValue) be).get(afCode);
                    if (beVal == null && !HRStringUtils.isEmpty(afNameVal) && !breaked.get()) {
                        list.add(property);
                        breaked.set(true);
                    }
                });
            } else {
                //对象为空和对象存在情况不同（即一个存在一个不存在，即不同）
                if (be == null && af == null) {
                    //跳过
                } else if (be != null && af != null) {
                    if (!be.equals(af)) {
                        list.add(property);
                    }
                } else {
                    // This also covers a reference or locale value on one side and null on the
                    // other, which counts as changed.
                    list.add(property);
                }
            }
        });
        return list;
    }


}
