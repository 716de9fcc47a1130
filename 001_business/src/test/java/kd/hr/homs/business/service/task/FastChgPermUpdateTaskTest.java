/*
 * Runs AdminOrgDetailPermUpdateTask against rows written with plain SQL into the role permission
 * detail table on the sys route. It checks which homs_adminorgdetail grants each role ends up
 * with. In these cases, a role holding the permission item on homs_orgfastchgadd ends with one
 * detail grant per app, under the id of its fast-add row. A role that already held the detail
 * grant keeps it without a copy, and grants on other entities add nothing. After the run, the job
 * and schedule with the ids asserted are disabled.
 */
package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.InMemoryStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;

class FastChgPermUpdateTaskTest {

    /**
     * Both helpers read and write the role permission table through this route.
     */
    private static final DBRoute SYS = new DBRoute("sys");

    private static void grant(String fid, String entity, String item, String app, String role) {
        // The entry id is the row id plus "e", and the columns are bound in the order listed.
        DB.execute(SYS, "INSERT INTO T_PERM_ROLEPERMDETIAL(FID, FENTRYID, FPERMITEMID, FENTITYTYPEID, FBIZAPPID, FROLEID)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{fid, fid + "e", item, entity, app, role});
    }

    private static String detailGrants(String role) {
        // Returns the FID and app pairs of the role's detail grants, each ending with ';', or an
        // empty string when there are none.
        return DB.query(SYS, "SELECT FID, FBIZAPPID FROM T_PERM_ROLEPERMDETIAL WHERE FENTITYTYPEID = 'homs_adminorgdetail'"
                + " AND FPERMITEMID = '35V/N+G1/TIS' AND FROLEID = ?", new Object[]{role}, rs -> {
                    StringBuilder sb = new StringBuilder();
                    while (rs.next()) {
                        sb.append(rs.getString(1)).append('/').append(rs.getString(2)).append(';');
                    }
                    return sb.toString();
                });
    }

    @Test
    void rolesWithFastAddGetTheDetailItemOnceAndTheJobIsDisabled() {
        InMemoryStore.reset();
        // R1 holds only the fast-add item, so it should end with a detail grant that carries its
        // fast-add row's id, F1.
        grant("F1", "homs_orgfastchgadd", "47156aff000000ac", "homs", "R1");
        // R2 also holds the detail grant F3 in the same app, so the run must not add a second one.
        grant("F2", "homs_orgfastchgadd", "47156aff000000ac", "homs", "R2");
        grant("F3", "homs_adminorgdetail", "35V/N+G1/TIS", "homs", "R2");
        // R3's grant is on homs_orgfastchginfo and not on the fast-add entity, so it gets no
        // detail grant.
        grant("F4", "homs_orgfastchginfo", "47156aff000000ac", "homs", "R3");

        new AdminOrgDetailPermUpdateTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("F1/homs;", detailGrants("R1"));
        assertEquals("F3/homs;", detailGrants("R2"));
        assertEquals("", detailGrants("R3"));
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // The job and the schedule are checked separately through the ScheduleManager service.
        assertTrue(scheduleManager.isJobDisabled("3J3BP23AW03X"));
        assertTrue(scheduleManager.isScheduleDisabled("3J3C2ZEHR/DY"));
    }

    @Test
    void aRoleHoldingTheDetailItemInTwoAppsDoesNotStopTheOthers() {
        InMemoryStore.reset();
        grant("F1", "homs_orgfastchgadd", "47156aff000000ac", "homs", "R1");
        // R1 holds the fast-add item in both homs and haos and already has a detail grant in each
        // app.
        grant("F2", "homs_orgfastchgadd", "47156aff000000ac", "haos", "R1");
        grant("F3", "homs_adminorgdetail", "35V/N+G1/TIS", "homs", "R1");
        grant("F4", "homs_adminorgdetail", "35V/N+G1/TIS", "haos", "R1");
        grant("F5", "homs_orgfastchgadd", "47156aff000000ac", "homs", "R2");

        new AdminOrgDetailPermUpdateTask().execute(RequestContext.get(), new HashMap<>());

        // R1 keeps exactly its two existing grants, and R2, processed in the same run, still gains
        // its own grant under F5.
        assertEquals("F3/homs;F4/haos;", detailGrants("R1"));
        assertEquals("F5/homs;", detailGrants("R2"));
        assertTrue(ServiceFactory.getService(ScheduleManager.class).isJobDisabled("3J3BP23AW03X"));
    }
}
