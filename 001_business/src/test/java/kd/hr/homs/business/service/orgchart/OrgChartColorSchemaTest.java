/*
 * Checks colour schemes for the org chart. Policies in OrgChartPolicyService decide which orgs a
 * scheme row colours in OrgChartNewServiceHelper.getColorMap. Each row's conditions tag, read
 * against the dimensions in "homs_cardconfig", becomes a legend description. validRule reports
 * rules of different colours that overlap. A card style can be saved as a chart style and then
 * checked. setUp stores org type 1020 named "Company", a BU org and three orgs (ids 2, 3 and 4).
 * It also stores dimension 41, which reads the org type's name.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.hr.homs.common.model.OrgChartColorMatchBo;
import kd.hr.homs.common.model.OrgChartLegendBO;

class OrgChartColorSchemaTest {
    private static final String RED = "#e65e67";
    private static final String GREEN = "#1ba854";

    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
        OrgChartFixture.rec("haos_adminorgtype", "id", 1020L, "name", "Company");
        OrgChartFixture.rec("bos_org", "id", OrgChartPolicyService.BU, "number", "BU");
        // Each row is org id, org type id and layer id: 2 and 3 are of type 1020, and 4 is the
        // only one in layer 5.
        for (long[] org : new long[][] {{2, 1020, 3}, {3, 1020, 4}, {4, 1030, 5}}) {
            OrgChartFixture.rec("haos_adminorgdetail", "id", org[0], "boid", org[0], "iscurrentversion", "1",
                    "adminorgtype", ref("haos_adminorgtype", org[1]), "adminorglayer", ref("haos_adminorglayer", org[2]));
        }
        OrgChartFixture.rec("homs_cardconfig", "id", 41L, "name", "Org type", "fielddatatype", "5",
                "entityidentifier", "haos_adminorgdetail", "fieldidentifier", "adminorgtype.name");
    }

    /**
     * Builds a rule with one condition "c1" joined by "and"; displayParam "P" is the text conflict
     * messages show for the parameter.
     */
    private static String rule(String param, String operator, String value) {
        return "{\"conditionList\":[{\"name\":\"c1\",\"param\":\"" + param + "\",\"displayParam\":\"P\",\"operators\":\"" + operator
                + "\",\"value\":\"" + value + "\",\"displayValue\":\"" + value + "\",\"valueType\":\"2\"}],"
                + "\"conditionExpressList\":[{\"name\":\"c1\",\"logical\":\"and\"}]}";
    }

    /**
     * Each row is colour, policy id and conditions tag; all rows go into card style 31.
     */
    private static void cardStyle(Object[]... colorRows) {
        DynamicObject card = InMemoryStore.newObject("homs_cardstyle_new");
        card.set("id", 31L);
        for (Object[] row : colorRows) {
            DynamicObject entry = card.getDynamicObjectCollection("colorschemaentry").addNew();
            entry.set("colorcode", row[0]);
            entry.set("policy", ref("brm_policy", (Long) row[1]));
            entry.set("conditions_tag", row[2]);
        }
        InMemoryStore.save(card);
    }

    @Test
    void orgColoursFromTheSchemeConditionsAndLegend() {
        OrgChartPolicyService policies = new OrgChartPolicyService();
        long company = policies.addPolicy(rule("type.haos_adminorgtype.id", "in", "1020"));
        long layer5 = policies.addPolicy(rule("layer.haos_adminorglayer.id", "==", "5"));
        // The first row colours by org type 1020 and carries a tag on dimension 41. The second
        // colours layer 5 green. The third row also uses layer 5 but with an empty colour.
        cardStyle(new Object[] {RED, company, "[{\"dimensionId\":\"41\",\"compare\":\"in\",\"values\":[\"1020\"]}]"},
                new Object[] {GREEN, layer5, null}, new Object[] {"", layer5, null});
        OrgChartColorMatchBo bo = new OrgChartColorMatchBo();
        bo.setAdminOrgIdList(Arrays.asList("2", "3", "4"));
        bo.setCardStyleId("31");
        Map<String, String> expected = new HashMap<>();
        expected.put("2", RED);
        expected.put("3", RED);
        expected.put("4", GREEN);
        // Orgs 2 and 3 match the type rule and org 4 the layer rule; the empty-colour row leaves
        // org 4 green.
        assertEquals(expected, OrgChartNewServiceHelper.getColorMap(bo));

        List<OrgChartLegendBO> legend = OrgChartNewServiceHelper.getLegendByCardStyle(Collections.singletonList("31")).get("31");
        assertEquals(RED, legend.get(0).getColor());
        // The description joins the dimension name, an operator word and the type's name, looked
        // up from id 1020.
        assertEquals("Org type等于Company", legend.get(0).getDesc());
        // The green row has no conditions tag, so its legend entry has no description.
        assertNull(legend.get(1).getDesc());
        assertEquals("Org type", ColorSchemaRuleServiceHelper.getDimensionName("31"));

        // Deleting the layer policy removes org 4 from the map; the red orgs are unaffected.
        policies.delPolicy(layer5);
        expected.remove("4");
        assertEquals(expected, OrgChartNewServiceHelper.getColorMap(bo));
    }

    @Test
    void enumConditionsDescribedByTheOptionsCaptionsAndYesNo() {
        // Data type "4" dimensions over enum fields describe values by their option captions, and
        // yes/no fields by yes/no words.
        OrgChartFixture.rec("homs_cardconfig", "id", 42L, "name", "Status", "fielddatatype", "4",
                "entityidentifier", "haos_adminorgdetail", "fieldidentifier", "enable");
        OrgChartFixture.rec("homs_cardconfig", "id", 43L, "name", "Virtual", "fielddatatype", "4",
                "entityidentifier", "haos_adminorgdetail", "fieldidentifier", "isvirtualorg");
        assertEquals("Status等于可用或者禁用",
                ColorSchemaRuleServiceHelper.getConditionDescription("[{\"dimensionId\":\"42\",\"compare\":\"in\",\"values\":[\"1\",\"0\"]}]"));
        assertEquals("Virtual不等于是",
                ColorSchemaRuleServiceHelper.getConditionDescription("[{\"dimensionId\":\"43\",\"compare\":\"not_in\",\"values\":[\"1\"]}]"));
    }

    @Test
    void legendOfAConditionWhoseDimensionWasDeletedHasNoDescription() {
        // Dimension 49 is not in homs_cardconfig, so no description can be built.
        cardStyle(new Object[] {RED, 0L, "[{\"dimensionId\":\"49\",\"compare\":\"in\",\"values\":[\"1020\"]}]"});
        List<OrgChartLegendBO> legend = OrgChartNewServiceHelper.getLegendByCardStyle(Collections.singletonList("31")).get("31");
        assertEquals(RED, legend.get(0).getColor());
        // The colour is still kept when the description cannot be built.
        assertNull(legend.get(0).getDesc());
    }

    @Test
    void overlappingConstantRulesOfTwoColoursConflict() {
        Map<String, List<String>> rules = new HashMap<>();
        rules.put(RED, Collections.singletonList(rule("type.haos_adminorgtype.id", "in", "1020")));
        rules.put(GREEN, Collections.singletonList(rule("layer.haos_adminorglayer.id", "==", "4")));
        List<String> conflicts = OrgChartNewServiceHelper.validRule(rules);
        assertEquals(1, conflicts.size());
        // The single conflict names the green condition by its display param "P", operator word
        // and value 4.
        assertTrue(conflicts.get(0).contains("P 等于") && conflicts.get(0).contains("4"), conflicts.get(0));
        rules.put(GREEN, Collections.singletonList(rule("layer.haos_adminorglayer.id", "==", "5")));
        // With the green rule moved to layer 5 the two colours no longer conflict and the list is
        // empty.
        assertEquals(Collections.emptyList(), OrgChartNewServiceHelper.validRule(rules));
    }

    @Test
    void cardStyleSavedAsChartStyleThroughSaveOperation() {
        DynamicObject card = OrgChartFixture.rec("homs_cardstyle_new", "id", 31L, "name", "Blue", "number", "CS01",
                "carddimension", ref("homs_carddimension", 1010L), "enable", "1");
        card.getDynamicObjectCollection("orgentryentity").addNew().set("adminorgid", ref("haos_adminorgteam", 2L));
        // Null before the save: there is no chart style yet for the check to report on.
        assertNull(OrgChartNewServiceHelper.checkChartStyle(card, true, true));
        OrgChartNewServiceHelper.saveChartStyleFromChartCard(card);
        // An empty filter array queries every chart style, so the count of 1 shows the save
        // created exactly one.
        DynamicObject[] saved = OrgChartNewServiceHelper.getChartStyleHelper().query(new kd.bos.orm.query.QFilter[0]);
        assertEquals(1, saved.length);
        assertEquals("CS01", saved[0].getString("number"));
        assertEquals(2L, saved[0].getDynamicObjectCollection("chastyorgentry").get(0).getLong("adminorg.id"));
        assertEquals(31L, saved[0].getDynamicObjectCollection("chartstyleentry").get(0).getLong("cardstyle.id"));
        // After the save the check returns a message that begins with the style's number.
        assertTrue(OrgChartNewServiceHelper.checkChartStyle(card, true, true).startsWith("CS01：卡片样式启用成功"));
    }
}
