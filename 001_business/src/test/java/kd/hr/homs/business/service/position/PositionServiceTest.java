/*
 * Exercises the position revise service and the position-template switch against the in-memory
 * store and system parameters, both of which are cleared before and after every test. The revise
 * tests save field-config rows and several position versions sharing boid 1. They render the
 * history into a CustomControl keyed customcontrolap and read back the init payload the service
 * sent. The change-type test compares edited copies with the stored row. The template tests build
 * an admin-org tree, store app parameters for org 500 and ask PositionValidateServiceImpl whether
 * the template opens for a given org.
 */
package kd.hr.homs.business.service.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class PositionServiceTest {
    /**
     * Entity name for position versions, shared by the fixtures and the revise service.
     */
    private static final String POS = "hbpm_positionhr";

    @BeforeEach
    @AfterEach
    void reset() {
        InMemoryStore.reset();
        // Parameters are cleared as well, because the template tests store app parameters that
        // would otherwise reach later tests.
        SystemParamServiceHelper.clear();
    }

    /**
     * Dates are built at local midnight in the system zone, so the day strings the service formats
     * match the parsed input.
     */
    private static Date d(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Arguments alternate key and value; an odd count ends with an ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = InMemoryStore.newObject(entity);
        // The fields are set before the single save, so the stored row holds all of them.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    @Test
    @SuppressWarnings("unchecked")
    void revisePageShowsTheVersionsInForceOrExpiredWithTheConfiguredFields() {
        // nosuchfield is not a position field, so the rendered field list has three entries, not
        // four.
        for (String field : new String[] {"name", "bsed", "adminorg", "nosuchfield"}) {
            save("hbpm_revisefieldconfig", "number", field);
        }
        DynamicObject sales = save("haos_adminorgdetail", "id", 100L, "name", "Sales");
        // Of the four versions, only those with datastatus "2" (id 11) and "1" (id 12) appear. Id
        // 13 with "0" and id 14 with "-2" are left out.
        save(POS, "id", 11L, "boid", 1L, "name", "A", "adminorg", sales, "bsed", d("2020-01-01"), "bsled", d("2020-12-31"), "datastatus", "2");
        save(POS, "id", 12L, "boid", 1L, "name", "B", "adminorg", sales, "bsed", d("2021-01-01"), "bsled", d("2999-12-31"), "datastatus", "1");
        save(POS, "id", 13L, "boid", 1L, "name", "C", "bsed", d("2030-01-01"), "bsled", d("2999-12-31"), "datastatus", "0");
        save(POS, "id", 14L, "boid", 1L, "name", "D", "bsed", d("2019-01-01"), "bsled", d("2019-12-31"), "datastatus", "-2");

        PositionReviseService service = new PositionReviseService(true);
        FormView view = new FormView(null, new FormShowParameter());
        view.addControl(new CustomControl("customcontrolap"));
        // "11" is the version marked as selected, so id 11 comes back with isselect 1 and id 12
        // with 0.
        service.customControlInitData(service.getHisVersions(1L), "11", view);

        Map<String, Object> sent = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0);
        assertEquals("init", sent.get("eventName"));
        List<Map<String, Object>> versions = (List<Map<String, Object>>) sent.get("data");
        // Versions come newest first, and the open-ended version shows the fixed label in place of
        // its end date.
        assertEquals(Arrays.asList("12|2021-01-01|至今|0", "11|2020-01-01|2020-12-31|1"), versions.stream()
                .map(v -> v.get("id") + "|" + v.get("bsed") + "|" + v.get("bsled") + "|" + v.get("isselect")).collect(Collectors.toList()));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) versions.get(0).get("filedData");
        // Fields follow the config order, shown with their captions; adminorg is shown by the name
        // of the org it references.
        assertEquals(Arrays.asList("岗位名称=B", "生效日期=2021-01-01", "行政组织=Sales"),
                fields.stream().map(f -> f.get("fieldkey") + "=" + f.get("fieldvalue")).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void revisePageShowsTheStatusByItsOptionsCaptionFromEnabledToDisabled() {
        // A single configured field, enable, so each version's first field entry is its status.
        save("hbpm_revisefieldconfig", "number", "enable");
        save(POS, "id", 11L, "boid", 1L, "enable", "1", "bsed", d("2020-01-01"), "bsled", d("2020-12-31"), "datastatus", "2");
        save(POS, "id", 12L, "boid", 1L, "enable", "0", "bsed", d("2021-01-01"), "bsled", d("2999-12-31"), "datastatus", "1");

        PositionReviseService service = new PositionReviseService(true);
        FormView view = new FormView(null, new FormShowParameter());
        view.addControl(new CustomControl("customcontrolap"));
        service.customControlInitData(service.getHisVersions(1L), "12", view);

        Map<String, Object> sent = (Map<String, Object>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0);
        // Newest first: version 12, stored as "0", shows its option caption before version 11,
        // stored as "1".
        assertEquals(Arrays.asList("可用状态=禁用", "可用状态=可用"), ((List<Map<String, Object>>) sent.get("data")).stream()
                .map(v -> ((List<Map<String, Object>>) v.get("filedData")).get(0))
                .map(f -> f.get("fieldkey") + "=" + f.get("fieldvalue")).collect(Collectors.toList()));
    }

    @Test
    void changeTypeCountsEstablishmentEffectiveAndOtherChangesButNotTheNotes() {
        save(POS, "id", 11L, "boid", 1L, "name", "A", "bsed", d("2020-01-01"));
        PositionReviseService service = new PositionReviseService(false);
        // A fresh load, so the edits below are compared against the stored row and not against the
        // object that was saved.
        DynamicObject notes = InMemoryStore.loadById(POS, 11L);
        notes.set("changedesc", "why");
        notes.set("billno", "B1");
        // Edits to changedesc and billno alone yield an empty set, so notes do not count as a
        // change.
        assertEquals(Collections.emptySet(), service.getChangeType(notes));
        DynamicObject changed = InMemoryStore.loadById(POS, 11L);
        changed.set("establishmentdate", d("2019-01-01"));
        changed.set("firstbsed", d("2020-02-01"));
        changed.set("name", "B");
        // The establishment date, the first effective date and the name each add one code. The
        // result is compared as a set, so the order of the codes is not checked.
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), service.getChangeType(changed));
    }

    @Test
    void positionTemplateOpensForTheConfiguredOrgsAndTheirSubordinatesButNotTheExceptions() {
        // Pairs of boid and parent boid: 10 and 13 are roots, 11 sits under 10, and 12 sits under
        // 11. Each detail row's id is its boid times 10, and all rows belong to org 500.
        long[][] orgs = {{10L, 0L}, {11L, 10L}, {12L, 11L}, {13L, 0L}};
        for (long[] org : orgs) {
            save("haos_adminorgdetail", "id", org[0] * 10, "boid", org[0], "parentorg", org[1], "org", 500L, "iscurrentversion", "0",
                    "datastatus", "1", "bsed", d("2000-01-01"), "bsled", d("2999-12-31"));
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("openpositiontpl", true);
        // Mode "2" with org 10 and its subordinates in range, minus 12 without its subordinates.
        // So 11 opens, 12 is excepted and 13 lies outside the range.
        parameters.put("radiogroupfield", "2");
        parameters.put("orgrange", "[{\"adminorg.id\":10,\"containssubordinate\":true}]");
        parameters.put("exceptionrange", "[{\"exceptionadminorg.id\":12,\"exceptionsubordinate\":false}]");
        parameters.forEach((key, value) -> SystemParamServiceHelper.setAppParameter("homs-app", 500L, key, value));

        // This checks that org 11 resolves to org 500, the org under which the parameters are
        // stored.
        assertEquals(500L, new PositionInvokeMserviceHelper().adminOrgInfoQuery(Arrays.asList(11L), new Date()).get("11").get("org"));
        IPositionValidateService service = new PositionValidateServiceImpl();
        Map<String, Object> cache = new HashMap<>();
        assertTrue(service.openDialogOrPositionBill(11L).test(cache));
        // On success the cache receives every parameter that was set.
        assertEquals(parameters, cache);
        assertFalse(service.openDialogOrPositionBill(12L).test(new HashMap<>()));
        assertFalse(service.openDialogOrPositionBill(13L).test(new HashMap<>()));
        Map<String, Object> unknownOrgCache = new HashMap<>();
        // Org 99 has no detail row, so the result is false and the cache is left empty.
        assertFalse(service.openDialogOrPositionBill(99L).test(unknownOrgCache));
        assertTrue(unknownOrgCache.isEmpty());
    }

    @Test
    void positionTemplateByRangeWithNoOrgRangeOpensForNoOrg() {
        save("haos_adminorgdetail", "id", 100L, "boid", 10L, "parentorg", 0L, "org", 500L, "iscurrentversion", "0",
                "datastatus", "1", "bsed", d("2000-01-01"), "bsled", d("2999-12-31"));
        SystemParamServiceHelper.setAppParameter("homs-app", 500L, "openpositiontpl", true);
        SystemParamServiceHelper.setAppParameter("homs-app", 500L, "radiogroupfield", "2");
        // With mode "2" set but no orgrange stored, no org qualifies, not even the root itself.
        assertFalse(new PositionValidateServiceImpl().openDialogOrPositionBill(10L).test(new HashMap<>()));
    }
}
