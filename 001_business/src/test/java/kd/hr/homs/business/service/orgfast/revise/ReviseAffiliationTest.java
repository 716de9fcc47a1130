/*
 * Checks that OrgReviseService, when it changes the parent of a future-dated org version, moves
 * that org's type-1010 cooperation relation to the new parent's team and keeps the relation's
 * start date. The test saves Head 1 and Ops 3 as live orgs, team rows 1 to 3, and version 21 of
 * org 2 starting 2030-01-01, with relation 71 to team 1 from the same date. It sets the parent of
 * version 21 to Ops's current row and runs revise(). Exactly one relation with current flag 0 and
 * datastatus other than -2 must then remain, pointing at team 3 and still starting on 2030-01-01.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.d;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.version;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/** A parent revision carries the org's affiliation (the cooperation relation of type 1010) to the new parent. */
class ReviseAffiliationTest {

    @Test
    void parentRevisionOfAVersionTakesTheAffiliationInForceOnItsStart() {
        ReviseFixture.reset();
        org(1L, "Head", 0L, 1010L);
        org(3L, "Ops", 1L, 1040L);
        // Team rows have id equal to boid and are saved as current, so the revised relation can
        // refer to team 3.
        for (long bo = 1; bo <= 3; bo++) {
            DynamicObject team = InMemoryStore.newObject("haos_adminorgteam");
            team.set("id", bo);
            team.set("boid", bo);
            team.set("iscurrentversion", "1");
            team.set("initstatus", "2");
            InMemoryStore.save(team);
        }
        // An org set up to start in 2030, with its affiliation to the head from then on.
        DynamicObject future = version(2L, 21L, "Sales", 1L, 1040L, "2030-01-01", "2999-12-31", true);
        DynamicObject rel = InMemoryStore.newObject("haos_orgteamcooprel");
        rel.set("id", 71L);
        rel.set("boid", 700L);
        rel.set("org", 2L);
        rel.set("coopreltype", 1010L);
        rel.set("cooporgteam", ReviseFixture.ref("haos_adminorgteam", 1L));
        rel.set("bsed", d("2030-01-01"));
        rel.set("bsled", d("2999-12-31"));
        rel.set("datastatus", "1");
        rel.set("iscurrentversion", "0");
        InMemoryStore.save(rel);

        future.set("parentorg", ReviseFixture.current(3L));
        new OrgReviseService(future).revise();

        List<DynamicObject> rels = InMemoryStore.load("haos_orgteamcooprel",
                new QFilter[]{new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")}, null);
        assertEquals(1, rels.size());
        assertEquals(3L, rels.get(0).getLong("cooporgteam.id"));
        assertEquals(d("2030-01-01"), rels.get(0).getDate("bsed"));
    }
}
