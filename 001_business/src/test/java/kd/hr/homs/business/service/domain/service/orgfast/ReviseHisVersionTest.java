/*
 * Checks the version history view of AdminOrgReviseService. getHisVersions loads an org's
 * versions, and customControlData sends them to the custom control as rows with id, start, end, a
 * selected flag and field entries. The field entries follow the homs_revisefieldconfig rows: only
 * enabled configs count, and index sets their order. Each case reads the first payload the control
 * received.
 */
package kd.hr.homs.business.service.domain.service.orgfast;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.version;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.hr.homs.business.service.orgfast.revise.ReviseFixture;

class ReviseHisVersionTest {

    @Test
    @SuppressWarnings("unchecked")
    void revisePageShowsTheOrgsVersionsWithTheConfiguredFields() {
        ReviseFixture.reset();
        org(1L, "Head", 0L, 1010L);
        // Version 21 is closed and marked datastatus 2, while version 22 runs to a far-future end.
        DynamicObject old = version(2L, 21L, "Sales", 1L, 1040L, "2020-01-01", "2021-12-31", false);
        old.set("datastatus", "2");
        InMemoryStore.save(old);
        version(2L, 22L, "Sales East", 1L, 1040L, "2022-01-01", "2999-12-31", true);
        for (String field : Arrays.asList("name", "parentorg", "simplename")) {
            DynamicObject config = InMemoryStore.newObject("homs_revisefieldconfig");
            config.set("number", field);
            // Only simplename is disabled, so two fields are expected per row.
            config.set("enable", "simplename".equals(field) ? "0" : "1");
            // name gets index 2 and the others 1, so the parent field comes before name.
            config.set("index", "name".equals(field) ? 2 : 1);
            InMemoryStore.save(config);
        }
        // No model is needed, since the service writes only to the custom control.
        FormView view = new FormView(null, new FormShowParameter());
        view.addControl(new CustomControl("customcontrolap"));

        AdminOrgReviseService service = new AdminOrgReviseService();
        DynamicObject[] versions = service.getHisVersions(2L);
        // 21 is the selected version id, so row 21 is flagged 1 and row 22 flagged 0.
        service.customControlData(versions, "21", view, "init", "ok");

        Map<String, Object> sent = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) sent.get("data");
        assertEquals(2, rows.size());
        // Rows come newest first, and the far-future end of version 22 is sent as a caption rather
        // than a date.
        assertEquals(Arrays.asList("22", "2022-01-01", "至今", 0), Arrays.asList(rows.get(0).get("id"), rows.get(0).get("bsed"), rows.get(0).get("bsled"), rows.get(0).get("isselect")));
        assertEquals(Arrays.asList("21", "2021-12-31", 1), Arrays.asList(rows.get(1).get("id"), rows.get(1).get("bsled"), rows.get(1).get("isselect")));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) rows.get(1).get("filedData");
        assertEquals("上级行政组织", fields.get(0).get("fieldkey"));
        // The parent reference is shown by the parent org's name, Head, not by its id.
        assertEquals("Head", fields.get(0).get("fieldvalue"));
        assertEquals("Sales", fields.get(1).get("fieldvalue"));
        assertEquals(2, fields.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void statusShowsItsOptionsCaptionFromEnabledToDisabled() {
        ReviseFixture.reset();
        version(2L, 21L, "Sales", 0L, 1040L, "2020-01-01", "2021-12-31", false);
        DynamicObject closed = version(2L, 22L, "Sales", 0L, 1040L, "2022-01-01", "2999-12-31", true);
        // The current version is disabled, so the two rows differ only in enable.
        closed.set("enable", "0");
        InMemoryStore.save(closed);
        DynamicObject config = InMemoryStore.newObject("homs_revisefieldconfig");
        config.set("number", "enable");
        config.set("enable", "1");
        InMemoryStore.save(config);
        FormView view = new FormView(null, new FormShowParameter());
        view.addControl(new CustomControl("customcontrolap"));

        AdminOrgReviseService service = new AdminOrgReviseService();
        service.customControlData(service.getHisVersions(2L), "22", view, "init", "ok");

        Map<String, Object> sent = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) sent.get("data");
        // The enable field is sent as its option captions, not the stored 1 or 0, with the newest
        // row first.
        assertEquals(Arrays.asList("可用状态=禁用", "可用状态=可用"), rows.stream()
                .map(row -> ((List<Map<String, Object>>) row.get("filedData")).get(0))
                .map(f -> f.get("fieldkey") + "=" + f.get("fieldvalue")).collect(Collectors.toList()));
    }
}
