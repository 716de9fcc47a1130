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
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

class FastChgImportValidateTest {

    private DynamicObject root;
    private DynamicObject dept;

    @BeforeEach
    void setUp() {
        reset();
        RequestContext.signIn(7L, "importer");
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grantOrgs(7L, "homs_adminorgdetail", Arrays.asList(BU));
        root = org(1001L, "集团", null);
        dept = org(1002L, "研发部", root);
        HRMServiceHelper.register("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs",
                args -> new AuthorizedOrgResult(false, Arrays.asList(1001L, 1002L)));
    }

    /** An imported change row of the org (its number), as the import file gives it. */
    private static DynamicObject row(String number, long boid, DynamicObject parent, String longNumber) {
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

    private Map<Integer, List<String>> check(DynamicObject... rows) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        return new FastchgImportValidateHelper(extended).checkOrgNumberEffectiveness(extended, new DynamicObject[]{dept}, "import");
    }

    @Test
    void importedRowsGetTheirErrorsByRowNumber() {
        runningTask(root);
        Map<Integer, List<String>> errors = check(row("N1002", 1002L, root, "N1001!N1002"), row("N9!", 9L, root, "N9"));

        assertEquals(1, errors.get(0).size(), errors.toString());
        assertTrue(errors.get(0).get(0).startsWith("因上级组织[集团/N1001]变更同步更新本组织的信息"));
        assertEquals(Arrays.asList("行政组织已停用或不存在, 请修改;", "行政组织编码不允许有特殊的分隔符（!），请修改;"), errors.get(1));
    }

    @Test
    void emptyRequiredFieldsAreListedInOneMessage() {
        DynamicObject row = row("N1002", 1002L, null, "N1001!N1002");
        row.set("bsed", null);
        row.set("establishmentdate", null);

        assertEquals(Arrays.asList("有必填项未填写：bsed, 请修改;", "parentorg、establishmentdate 不能设置为空, 请修改;"),
                check(row).get(0).subList(0, 2));
    }

    @Test
    void anOrgOutsideTheUsersAdminOrgsIsRefused() {
        HRMServiceHelper.register("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs",
                args -> new AuthorizedOrgResult(false, Arrays.asList(1001L)));

        assertEquals(Arrays.asList("行政组织不在用户权限范围内，请修改;"), check(row("N1002", 1002L, root, "N1001!N1002")).get(0));
    }

    @Test
    void aNameRepeatedUnderOneParentIsReportedOnEachRow() {
        DynamicObject first = row("N1002", 1002L, root, "N1001!N1002");
        DynamicObject second = row("N1003", 1003L, root, "N1001!N1003");
        ExtendedDataEntity[] rows = {new ExtendedDataEntity(first, 0), new ExtendedDataEntity(second, 1)};
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);
        helper.checkOrgNameEffectiveness("import");

        String repeated = "导入文件中上级为 集团 下的 " + MultiLangEnum.getName("zh_CN") + " 名称 研发部 重复";
        assertEquals(Arrays.asList(repeated), helper.getErrorMap().get(0));
        assertEquals(Arrays.asList(repeated), helper.getErrorMap().get(1));
    }
}
