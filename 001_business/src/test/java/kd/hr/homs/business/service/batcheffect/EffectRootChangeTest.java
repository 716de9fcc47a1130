/*
 * Exercises replacing the root of structure project 1010 on top of EffectFixture: the scheduled
 * root change task with a valid new root, and the business event with ids it must refuse. The new
 * root 20 starts as a bos_adminorg row only, with no admin org detail. Setup also stores change
 * types and scenes 1010 and 1020 and org type 1010.
 */
package kd.hr.homs.business.service.batcheffect;

import static kd.hr.homs.business.service.batcheffect.EffectFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.task.OrgRootChangeTask;

class EffectRootChangeTest {
    private static final long NEW_ROOT = 20L;

    @BeforeEach
    void setUp() {
        EffectFixture.reset();
        for (long type : new long[]{1010L, 1020L}) {
            InMemoryStore.save(obj("haos_orgchangetype", "id", type, "number", "T" + type));
            InMemoryStore.save(obj("haos_changescene", "id", type, "number", "S" + type, "orgchangetype", ref("haos_orgchangetype", type)));
        }
        InMemoryStore.save(orgType(1010L));
        InMemoryStore.save(obj("bos_adminorg", "id", NEW_ROOT, "number", "HOLDING", "name", "Holding"));
    }

    private static long rootOrg() {
        return new HRBaseServiceHelper("haos_structproject").queryOne(1010L).getLong("rootorg");
    }

    @Test
    void scheduledTaskPutsTheNewRootAboveTheOldOne() throws Exception {
        // An open bill, status B, whose entry names A's version row, id A + 100, so the task's
        // rewrite of its original parent can be checked.
        DynamicObject open = obj("homs_orgbatchchgbill", "id", 901L, "billstatus", "B");
        open.getDynamicObjectCollection("entryentity_all").addNew().set("adminorgid", ref("haos_adminorgdetail", A + 100));
        open.getDynamicObjectCollection("entryentity_all").get(0).set("changescene", obj("haos_changescene", "id", 1030L, "orgchangetype", 1030L));
        InMemoryStore.save(open);
        Map<String, Object> params = new HashMap<>();
        params.put("newRootId", NEW_ROOT);
        params.put("oldRootId", A);
        new OrgRootChangeTask().execute(RequestContext.get(), params);
        // Polls up to 100 times at 100 ms, about ten seconds, until the project's root reads 20.
        for (int i = 0; i < 100 && rootOrg() != NEW_ROOT; i++) {
            Thread.sleep(100);
        }

        assertEquals(NEW_ROOT, rootOrg());
        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", A);
        assertEquals(2, versions.length);
        // A's old version ends yesterday, so the new root above it takes effect today.
        assertEquals(d(LocalDate.now().minusDays(1).toString()), versions[0].getDate("bsled"));
        assertEquals(NEW_ROOT, versions[1].getLong("parentorg.id"));
        assertEquals("1", new HRBaseServiceHelper("haos_adminorgdetail").queryOne(NEW_ROOT).getString("datastatus"));
        // The new root's struct number 000000000020 is put in front of D's old path.
        assertEquals("000000000020!100000000011!100000000013!100000000014",
                versions("haos_adminorgstruct", "adminorg", D)[1].getString("structlongnumber"));
        DynamicObject entry = new HRBaseServiceHelper("homs_orgbatchchgbill").queryOne(901L).getDynamicObjectCollection("entryentity_all").get(0);
        // The open bill's entry now has the new root as A's original parent.
        assertEquals(NEW_ROOT, entry.getLong("oriparentorg.id"));
    }

    @Test
    void eventWithAnExistingNewRootOrAMissingOldRootIsRefused() throws Exception {
        // Two refused cases: new root B already exists in the tree, and old root 99 is not there.
        for (long[] ids : new long[][]{{A, B}, {99L, NEW_ROOT}}) {
            String variables = "{\"base_orgchange_resetroot\":{\"synviews\":[{\"viewid\":1,\"oldrootid\":" + ids[0]
                    + ",\"newrootid\":" + ids[1] + "}]}}";
            // A refused event returns null.
            assertNull(new OrgRootChangeServicePlugin().handleEvent(new KDBizEvent("resetroot", variables)));
        }
        // Waits half a second so that any work started anyway would show before the checks.
        Thread.sleep(500);

        assertEquals(A, rootOrg());
        // A keeps its single version, and 20 never gets a detail record.
        assertEquals(1, versions("haos_adminorgdetail", "boid", A).length);
        assertNull(new HRBaseServiceHelper("haos_adminorgdetail").queryOne(NEW_ROOT));
    }
}
