/*
 * Runs an admin org name revision end to end and reads its log back. The test builds two fixture
 * orgs and an org team row, copies the stored version into a revise record with a new name, and
 * revises it. It then turns the written log into text through the application and opens the log
 * list, checking that the list parameters hand back the org ids in the order they were given.
 */
package kd.hr.homs.business.service.application.impl;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.ORG;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.homs.business.service.domain.helper.AdminOrgReviseLogHelper;
import kd.hr.homs.business.service.orgfast.revise.OrgReviseService;
import kd.hr.homs.business.service.orgfast.revise.ReviseFixture;

class ReviseLogApplicationTest {

    @Test
    void aWrittenReviseLogReadsBackAsContentAndOpensAsList() {
        ReviseFixture.reset();
        org(1L, "Head", 0L, 1010L);
        DynamicObject before = org(2L, "Sales", 1L, 1040L);
        DynamicObject team = ReviseFixture.ref("haos_adminorgteam", 2L);
        team.set("boid", 2L);
        team.set("iscurrentversion", "1");
        team.set("initstatus", "2");
        InMemoryStore.save(team);
        DynamicObject revised = InMemoryStore.newObject("homs_adminorgdetailrevise");
        // Copies every property of the stored version, so the revise record differs from it only
        // in the name set next.
        before.getDataEntityType().getProperties().forEach(p -> revised.set(p.getName(), before.get(p.getName())));
        revised.set("name", new LocaleString("Sales 2"));
        new OrgReviseService(revised).revise();

        // Queries the log header of org boid 2; its entryentity.id is the key of the content map
        // read below.
        DynamicObjectCollection page = QueryServiceHelper.query("homs_reviseorglog", "id,entryentity.id",
                new QFilter[]{new QFilter("adminorgbo", "=", 2L)});
        assertEquals(1, page.size());
        Map<Long, String> content = new AdminOrgReviseLogApplicationImpl().getLogContent(page);
        // The expected text carries a bracketed date range and the new name with its locale tag.
        assertEquals("[2020-01-01~2999-12-31]的历史记录的行政组织名称修订为[Sales 2(zh_CN)]", content.get(page.get(0).getLong("entryentity.id")));

        FormView view = new FormView(null, new FormShowParameter());
        // A LinkedHashSet fixes the id order; org 3 has no log in this test, yet its id is still
        // expected back from the list.
        new AdminOrgReviseLogApplicationImpl().openLogList(view, new LinkedHashSet<>(Arrays.asList(2L, 3L)));
        // The log list is the first form the view was asked to show.
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("homs_reviseorglog", shown.getBillFormId());
        // The opened list reads the ids back through the revise log helper.
        assertEquals(Arrays.asList("2", "3"), AdminOrgReviseLogHelper.getSelectOrgIds(new FormView(null, shown)));
    }
}
