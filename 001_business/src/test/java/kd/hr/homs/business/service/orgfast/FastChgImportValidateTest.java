/*
 * Exercises FastchgImportValidateHelper, which validates rows read from an org import file and
 * collects error strings per row index. Each test builds unsaved haos_adminorgdetail rows and
 * wraps them in ExtendedDataEntity with their array position as index. It then calls one check
 * method and reads the errors at index 0 or 1 from getErrorMap, or from the map that
 * checkOrgNumberEffectiveness returns. setUp signs in user 7 and grants the business unit and orgs
 * 1001 and 1002 for homs_adminorgdetail, so permission checks pass unless a test narrows the
 * grants.
 */
package kd.hr.homs.business.service.orgfast;

import static kd.hr.homs.business.service.orgfast.FastChgFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.common.constants.MultiLangEnum;

class FastChgImportValidateTest {

    private DynamicObject root;
    private DynamicObject dept;

    @BeforeEach
    void setUp() {
        reset();
        RequestContext.signIn(7L, "importer");
        // clear drops grants made by earlier tests, because the grants are held through static
        // calls.
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grantOrgs(7L, "homs_adminorgdetail", Arrays.asList(BU));
        root = org(1001L, "集团", null);
        dept = org(1002L, "研发部", root);
        PermissionServiceHelper.grantOrgs(7L, "homs_adminorgdetail", Arrays.asList(1001L, 1002L));
    }

    /** An imported change row of the org (its number), as the import file gives it. */
    private static DynamicObject row(String number, long boid, DynamicObject parent, String longNumber) {
        // Scene 5030 is the info-change scene from reset(). Tests null bsed, establishmentdate or
        // changescene to trigger the required-field messages.
        DynamicObject row = InMemoryStore.newObject("haos_adminorgdetail");
        Object[] kv = {"number", number, "boid", boid, "name", new OrmLocaleValue("研发部"), "parentorg", parent,
                "adminorgtype", ref("haos_adminorgtype", 1040L), "org", ref("bos_org", BU), "bsed", d("2024-01-01"),
                "establishmentdate", d("2020-01-01"), "changescene", ref("haos_changescene", 5030L), "index", 1,
                "structlongnumber", longNumber};
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static ExtendedDataEntity[] extended(DynamicObject... rows) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // A row's array position becomes its index, which is the key of the error map.
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        return extended;
    }

    private Map<Integer, List<String>> check(DynamicObject... rows) {
        ExtendedDataEntity[] extended = extended(rows);
        // Only dept is passed as a stored org, and the mode is import; the result maps row index
        // to messages.
        return new FastchgImportValidateHelper(extended).checkOrgNumberEffectiveness(extended, new DynamicObject[]{dept}, "import");
    }

    @Test
    void importedRowsGetTheirErrorsByRowNumber() {
        runningTask(root);
        // Row 0 is dept under root, blocked by the running task on root. Row 1 has boid 9, which
        // matches no given org, and its number contains the ! separator.
        Map<Integer, List<String>> errors = check(row("N1002", 1002L, root, "N1001!N1002"), row("N9!", 9L, root, "N9"));

        assertEquals(1, errors.get(0).size(), errors.toString());
        assertTrue(errors.get(0).get(0).startsWith("因上级组织[集团/N1001]变更同步更新本组织的信息"));
        // Row 1 gets both messages, the missing-org one first.
        assertEquals(Arrays.asList("行政组织已停用或不存在, 请修改;", "行政组织编码不允许有特殊的分隔符（!），请修改;"), errors.get(1));
    }

    @Test
    void emptyRequiredFieldsAreListedInOneMessage() {
        DynamicObject row = row("N1002", 1002L, null, "N1001!N1002");
        row.set("bsed", null);
        row.set("establishmentdate", null);

        // Only the first two messages are compared: the missing effective date (bsed), then both
        // other empty fields joined in one message.
        assertEquals(Arrays.asList("有必填项未填写：生效日期, 请修改;", "上级行政组织、成立日期 不能设置为空, 请修改;"),
                check(row).get(0).subList(0, 2));
    }

    @Test
    void anEmptyChangeSceneIsListedAsMissing() {
        DynamicObject row = row("N1002", 1002L, root, "N1001!N1002");
        row.set("changescene", null);

        assertEquals("有必填项未填写：变动场景, 请修改;", check(row).get(0).get(0));
    }

    @Test
    void anOrgOutsideTheUsersAdminOrgsIsRefused() {
        PermissionServiceHelper.clear();
        // 1002 is no longer granted, so its row gets only the permission message.
        PermissionServiceHelper.grantOrgs(7L, "homs_adminorgdetail", Arrays.asList(BU, 1001L));

        assertEquals(Arrays.asList("行政组织不在用户权限范围内，请修改;"), check(row("N1002", 1002L, root, "N1001!N1002")).get(0));
    }

    @Test
    void aNameRepeatedUnderOneParentIsReportedOnEachRow() {
        DynamicObject first = row("N1002", 1002L, root, "N1001!N1002");
        DynamicObject second = row("N1003", 1003L, root, "N1001!N1003");
        ExtendedDataEntity[] rows = {new ExtendedDataEntity(first, 0), new ExtendedDataEntity(second, 1)};
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);
        helper.checkOrgNameEffectiveness("import");

        // The expected text includes the language name that MultiLangEnum gives for zh_CN, and the
        // same message lands on both indexes.
        String repeated = "导入文件中上级为 集团 下的 " + MultiLangEnum.getName("zh_CN") + " 名称 研发部 重复";
        assertEquals(Arrays.asList(repeated), helper.getErrorMap().get(0));
        assertEquals(Arrays.asList(repeated), helper.getErrorMap().get(1));
    }

    @Test
    void aParentChangeAfterAnInfoChangeRowIsStillChecked() {
        DynamicObject finance = org(1003L, "财务部", root);
        DynamicObject closed = org(1004L, "停用部", root, "enable", "0");
        // Row 0 is an info change of dept; row 1 moves 1003 under the disabled 1004 with the
        // parent-change scene 5020.
        DynamicObject moved = row("N1003", 1003L, closed, "N1001!N1003");
        moved.set("changescene", ref("haos_changescene", 5020L));
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(extended(row("N1002", 1002L, root, "N1001!N1002"), moved));
        helper.checkParentOrgEffectiveness(new DynamicObject[]{root, dept, finance, closed}, "confirmchangenoaudit");

        // Row 0 has no entry at all, while row 1 is still checked after it.
        assertEquals(null, helper.getErrorMap().get(0));
        // 1004 was never granted to user 7, so row 1 also gets the permission message after the
        // disabled-parent one.
        assertEquals(Arrays.asList("上级行政组织已停用，请修改;", "上级行政组织[N1004/停用部]不在用户权限范围内，请修改;"),
                helper.getErrorMap().get(1));
    }

    @Test
    void aParentNotStoredOrADisabledSceneIsReportedOnItsRow() {
        // 新部门 1003 is saved by org() but left out of the array passed to the check, so it is
        // reported as not existing.
        DynamicObject moved = row("N1002", 1002L, org(1003L, "新部门", root), "N1001!N1002");
        moved.set("changescene", ref("haos_changescene", 5020L));
        DynamicObject disabledScene = row("N1002", 1002L, root, "N1001!N1002");
        // Scene 5050 has enable 0, and the message names it by its own name.
        disabledScene.set("changescene", save("haos_changescene", "id", 5050L, "name", new OrmLocaleValue("停用场景"),
                "orgchangetype", ref("haos_orgchangetype", 1020L), "enable", "0"));
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(extended(moved, disabledScene));
        helper.checkParentOrgEffectiveness(new DynamicObject[]{root, dept}, "confirmchangenoaudit");

        assertTrue(helper.getErrorMap().get(0).contains("上级行政组织 [N1003/新部门]不存在，请修改;"), helper.getErrorMap().toString());
        assertEquals(Arrays.asList("停用场景 不存在或已禁用,请修改;"), helper.getErrorMap().get(1));
    }

    @Test
    void anAffiliationCycleIsReportedOnlyOnItsOwnRow() {
        // Row 0 names dept as its own parent; row 1 puts 1003 under root and must get nothing.
        DynamicObject self = row("N1002", 1002L, dept, "N1001!N1002");
        self.set("adminorg", dept);
        DynamicObject other = row("N1003", 1003L, root, "N1001!N1003");
        other.set("adminorg", org(1003L, "财务部", root));
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(extended(self, other));
        helper.checkAffiliation();

        assertEquals(Arrays.asList("不能选择自己或自己的下级行政组织为上级行政组织，请修改"), helper.getErrorMap().get(0));
        // A row without errors has no entry in the map, so the lookup returns null.
        assertEquals(null, helper.getErrorMap().get(1));
    }

    @Test
    void aCompanyWithAGroupBelowItNamesTheTypesAllowedBelowACompany() {
        DynamicObject company = row("N1002", 1002L, root, "N1001!N1002");
        company.set("id", 1002L);
        // Org type 1020 is T1 and 1010 is T0, per the names reset() gives.
        company.set("adminorgtype", ref("haos_adminorgtype", 1020L));
        // Its long number places group 1003 below company 1002, so the type rule is checked
        // between them and reported on row 0.
        DynamicObject group = row("N1003", 1003L, dept, "N1001!N1002!N1003");
        group.set("id", 1003L);
        group.set("adminorgtype", ref("haos_adminorgtype", 1010L));
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(extended(company, group));
        helper.check4Model("import");

        List<String> errors = helper.getErrorMap().get(0);
        // The message lists T1, T2 and T3 as the allowed types for T1.
        assertTrue(errors.contains("本模板 行政组织类型[T1]的上级行政组织类型只能为 [T1]、[T2]、[T3]，请修改;"), errors.toString());
    }

    @Test
    void aNewNumberWithASeparatorIsReportedOnce() {
        // boid 0 marks an org that does not exist yet; its number contains the separator.
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(extended(row("N9!", 0L, root, "N9")));
        helper.checkNewImportOrgNumber();

        // Exactly one message, even though the same fault is checked elsewhere for existing orgs.
        assertEquals(Arrays.asList("行政组织编码不允许有特殊的分隔符（!），请修改;"), helper.getErrorMap().get(0));
    }
}
