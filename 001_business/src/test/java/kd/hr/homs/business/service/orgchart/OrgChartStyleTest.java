/*
 * Tests chart and card style lookup: which chart style ids an org permission sees, how the best
 * style is picked and how card style fields are read. setUp builds four orgs and marks every SQL
 * structure row as current. It saves card style 11 with one bold name field. It then adds chart
 * styles 21, 22 and 23, each bound to one team and one card style, writing each to both the store
 * and the SQL tables.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.ref;
import static kd.hr.homs.business.service.orgchart.OrgChartFixture.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartStyle;

class OrgChartStyleTest {
    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
        OrgChartFixture.org(1, "Root", 100, 0, 1, "01", 1, 1010);
        OrgChartFixture.org(2, "Sales", 100, 1, 2, "0101", 1, 1020);
        OrgChartFixture.org(3, "Plant", 100, 1, 2, "0102", 2, 1020);
        OrgChartFixture.org(4, "Shop", 100, 2, 3, "010101", 1, 1030);
        // Overwrites FISCURRENTVERSION on every structure row that org() inserted.
        sql("UPDATE T_HAOS_ORGTEAMSTRUCT SET FISCURRENTVERSION = '1'");
        // sampledate "A!B" is expected back as the array {"A", "B"}.
        DynamicObject content = OrgChartFixture.rec("homs_cardcontent", "id", 501L, "name", new LocaleString("Name"),
                "fieldidentifier", "name", "entityidentifier", "haos_adminorgdetail", "sampledate", "A!B");
        DynamicObject card = OrgChartFixture.rec("homs_cardstyle", "id", 11L, "number", "C1", "carddimension", ref("homs_carddimension", 1010L),
                "contentadaptation", true);
        DynamicObject entry = card.getDynamicObjectCollection("cardentryentity").addNew();
        entry.set("cardcontentid", content);
        entry.set("beforecontent", new LocaleString(""));
        entry.set("aftercontent", new LocaleString(":"));
        entry.set("bold", true);
        // Saves card 11 again through rec, now carrying its entry collection.
        OrgChartFixture.rec("homs_cardstyle", "id", 11L, "cardentryentity", card.getDynamicObjectCollection("cardentryentity"),
                "number", "C1", "carddimension", ref("homs_carddimension", 1010L), "contentadaptation", true);
        // Style 21 ("B2") is on Sales with subordinates; 22 ("A1") is on Shop alone; 23 ("A0") is
        // on Plant with subordinates and uses card 12, which has no store record.
        chartStyle(21, "B2", 2, true, 11);
        chartStyle(22, "A1", 4, false, 11);
        chartStyle(23, "A0", 3, true, 12);
    }

    private static void chartStyle(long id, String number, long team, boolean withSub, long cardStyle) {
        DynamicObject style = OrgChartFixture.rec("homs_chartstyle", "id", id, "number", number, "carddimensionid", 1010L);
        style.getDynamicObjectCollection("chartstyleentry").addNew().set("cardstyle", ref("homs_cardstyle", cardStyle));
        style.getDynamicObjectCollection("chastyorgentry").addNew().set("adminorg", ref("haos_adminorgteam", team));
        kd.bos.orm.InMemoryStore.save(style);
        sql("INSERT INTO T_HOMS_CHARTSTYLE VALUES (?, ?, '1', 'C', 1010)", id, number);
        // withSub is stored in the SQL entry as '1' or '0'.
        sql("INSERT INTO T_HOMS_CHASTYORGENTRY VALUES (?, ?, ?)", id, team, withSub ? "1" : "0");
    }

    @Test
    void chartAndCardStyleOfPermittedOrgs() {
        // Permission covers Sales with subordinates and Shop alone. Styles 21 and 22 are expected;
        // 23 on Plant is not.
        AuthorizedOrgResultWithSub perm = new AuthorizedOrgResultWithSub(false, Arrays.asList(
                new OrgSubInfo(2L, true, "0101", 1010L), new OrgSubInfo(4L, false, "010101", 1010L)));
        assertEquals(new HashSet<>(Arrays.asList("21", "22")), OrgChartServiceHelper.getChartStyleIds(perm, 1010L));
        // Card 11 is bound to team 4 and card 12 to team 3. Only 11 is expected, since the
        // permission includes team 4 but not team 3.
        sql("INSERT INTO T_HOMS_CARDSTYLE VALUES (11, 'C1', '1', 'C', '1'), (12, 'C2', '1', 'C', '1')");
        sql("INSERT INTO T_HOMS_CARDSTYLEORGENTRY VALUES (11, 4, '1'), (12, 3, '0')");
        assertEquals(Collections.singleton(11L), OrgChartServiceHelper.getCardStyleIds(perm));
        Map<String, ChartStyle> styles = OrgChartServiceHelper.getChartStyles(Arrays.asList("21", "22"));
        // 1001 is the id to ignore. Between 21 ("B2") and 22 ("A1"), 22 is expected.
        ChartStyle best = OrgChartServiceHelper.findBestMatchChartStyle(styles, "1001");
        assertEquals("22", best.getId());
        // The matched org ids are the team bound to style 22, Shop (4).
        assertEquals(Collections.singletonList(4L), best.getMatchOrgIds());
        CardStyleField field = best.getCardStyles().get(0).getCardStyleFields().get(0);
        assertEquals("name", field.getFieldidentifier());
        assertEquals("Name", field.getName());
        assertArrayEquals(new String[] {"A", "B"}, field.getSampledates());
        assertEquals(1, field.getContentadaptation());
        assertEquals(Collections.singletonList("name"), OrgChartServiceHelper.toCardStyle(Collections.singletonList("11")).get("11").getCardStyleFieldNames());
    }

    @Test
    void bestMatchIsSmallestNumberBesidesIgnoredOne() {
        Map<String, ChartStyle> styles = new HashMap<>();
        // Numbers "0", "9" and "10". "10" is expected to beat "9", which fits comparing the
        // numbers as strings. The "0" style is skipped because its id 1001 is the ignored one.
        for (String[] s : new String[][] {{"1001", "0"}, {"5", "9"}, {"6", "10"}}) {
            ChartStyle style = new ChartStyle();
            style.setId(s[0]);
            style.setNumber(s[1]);
            styles.put(s[0], style);
        }
        assertEquals("6", OrgChartServiceHelper.findBestMatchChartStyle(styles, "1001").getId());
        // When the only style is the ignored one, no match is expected.
        assertNull(OrgChartServiceHelper.findBestMatchChartStyle(Collections.singletonMap("1001", styles.get("1001")), "1001"));
    }

    @Test
    void allOrgPermissionKeepsOnlyStylesOfUnflaggedCards() {
        AuthorizedOrgResultWithSub all = new AuthorizedOrgResultWithSub(true, Collections.emptyList());
        // All-org permission sees all three styles.
        assertEquals(new HashSet<>(Arrays.asList("21", "22", "23")), OrgChartServiceHelper.getChartStyleIds(all, 1010L));
        // Flag "1" on card 12 is expected to drop style 23, the only style using card 12.
        OrgChartFixture.rec("homs_cardstyle_new", "id", 11L, "cardstyleflag", "0");
        OrgChartFixture.rec("homs_cardstyle_new", "id", 12L, "cardstyleflag", "1");
        assertEquals(new HashSet<>(Arrays.asList("21", "22")), OrgChartServiceHelper.getChartStyleIds(all, 1010L));
    }
}
