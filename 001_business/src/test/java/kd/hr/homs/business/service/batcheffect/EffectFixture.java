/*
 * Builds the in-memory data the batch effect tests run against and reads it back. A reset empties
 * the store, signs in and lays out structure project 1010 rooted at A. For each org the detail,
 * structure and sort code get a current record and a version from 2020-01-01, with team, team
 * structure and business file rows beside them. Bills are always saved as id 900 with one fresh
 * entry, and version lookups return an org's non-current rows sorted by start date.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Admin orgs of structure project 1010 as the history model keeps them: per org a current record
 * (id = boid) and one version from 2020-01-01, for the detail, structure and sort code, with its
 * org team, team structure and business file.
 */
final class EffectFixture {
    /**
     * Effective date of the bills made by the shorter overloads; old versions are then expected to
     * end on 2025-05-31.
     */
    static final Date EFF = d("2025-06-01");
    /**
     * Org boids; the ids of each org's other rows are derived from these in org.
     */
    static final long A = 11L, B = 12L, C = 13L, D = 14L;

    private EffectFixture() {
    }

    /** A: group root; B: company and C: department under A; D: department under C. */
    static void reset() {
        InMemoryStore.reset();
        // Signs in as user 1, the same user the bills name as creator.
        RequestContext.signIn(1L, "admin");
        // Org A is the root of the structure project.
        InMemoryStore.save(obj("haos_structproject", "id", 1010L, "number", "ADMIN", "rootorg", A));
        org(A, 0L, "100000000011", 1, 1010L, A);
        org(B, A, "100000000011!100000000012", 1, 1020L, B);
        // C is a department (std 1040) with company A, index 2; D under C also belongs to A.
        org(C, A, "100000000011!100000000013", 2, 1040L, A);
        org(D, C, "100000000011!100000000013!100000000014", 1, 1040L, A);
    }

    static Date d(String day) {
        // Midnight of the day in the system zone, so d("2025-06-01") compares equal to dates read
        // back from rows built with d.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        // kv holds name, value pairs in turn, so its length must be even.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject ref(String entity, long id) {
        // A bare object holding only an id, enough to stand for a referenced row.
        return obj(entity, "id", id);
    }

    static DynamicObject orgType(long std) {
        // The type id and its standard id are the same number.
        return obj("haos_adminorgtype", "id", std, "adminorgtypestd", ref("haos_adminorgtypestd", std));
    }

    /** The current record and the version from 2020-01-01 of a history entity. */
    private static void his(String entity, long id, Object... kv) {
        // Two rows per call: the current record with the given id, and the version with id + 100;
        // for C's detail that is 13 and 113.
        for (long vid : new long[]{id, id + 100}) {
            DynamicObject o = obj(entity, kv);
            // These fields are set after kv, so they override any pair of the same name the caller
            // passes.
            for (Object[] f : new Object[][]{{"id", vid}, {"boid", id}, {"iscurrentversion", vid == id}, {"datastatus", "1"},
                    {"initstatus", "2"}, {"enable", "1"}, {"bsed", d("2020-01-01")}, {"bsled", d("2999-12-31")}}) {
                o.set((String) f[0], f[1]);
            }
            InMemoryStore.save(o);
        }
    }

    static void org(long bo, long parent, String longNumber, int index, long typeStd, long company) {
        // The text after the last '!', e.g. 100000000013 for C; with no '!' lastIndexOf gives -1
        // and the whole string is kept.
        String structNumber = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        // Parent 0 marks a root, whose parentorg stays null.
        DynamicObject parentRef = parent == 0L ? null : ref("haos_adminorgdetail", parent);
        his("haos_adminorgdetail", bo, "number", "N" + bo, "name", "Org" + bo, "parentorg", parentRef, "structnumber", structNumber,
                "index", index, "adminorgtype", orgType(typeStd), "belongcompany", ref("haos_adminorgdetail", company),
                "org", ref("bos_org", 1L), "establishmentdate", d("2020-01-01"));
        // Row ids per org: detail bo, structure bo + 1000, sort code bo + 2000, team structure bo
        // + 3000, business file bo + 4000. The level counts path segments, 3 for D.
        his("haos_adminorgstruct", bo + 1000, "adminorg", ref("haos_adminorgdetail", bo), "parentorg", parentRef,
                "structproject", 1010L, "structlongnumber", longNumber, "level", longNumber.split("!").length);
        his("haos_orgsortcode", bo + 2000, "adminorg", ref("haos_adminorgdetail", bo), "sortcode", "00001");
        // Team rows get a current record only, no separate version.
        InMemoryStore.save(obj("haos_adminorgteam", "id", bo, "boid", bo, "number", "1010_N" + bo, "iscurrentversion", true,
                "parentorg", parentRef, "initstatus", "2", "datastatus", "1", "bsed", d("2020-01-01"), "bsled", d("2999-12-31")));
        InMemoryStore.save(obj("haos_adminorgstructure", "id", bo + 3000, "orgteam", bo, "structproject", 1010L,
                "iscurrentversion", true, "initstatus", "2", "structlongnumber", longNumber));
        InMemoryStore.save(obj("haos_orgbusinessfile", "id", bo + 4000, "adminorg", ref("haos_adminorgdetail", bo),
                "org", ref("bos_org", 1L), "enable", "1", "iscurrentversion", true, "initstatus", "2"));
    }

    /** A saved bill (billtype 1, effective EFF) with one entry of the change type for the org. */
    static DynamicObject bill(long changeType, long bo, long parent, long oriParent, long typeStd) {
        return bill(changeType, bo, parent, oriParent, typeStd, d("2020-01-01"));
    }

    static DynamicObject bill(long changeType, long bo, long parent, long oriParent, long typeStd, Date established) {
        return bill(changeType, bo, parent, oriParent, typeStd, established, EFF);
    }

    /** As above, effective on the given day; the entry of an earlier bill is replaced. */
    static DynamicObject bill(long changeType, long bo, long parent, long oriParent, long typeStd, Date established, Date eff) {
        DynamicObject bill = obj("homs_orgbatchchgbill", "id", 900L, "billtype", "1", "effdt", eff, "billstatus", "B",
                "creator", ref("bos_user", 1L));
        InMemoryStore.save(bill);
        InMemoryStore.delete("homs_batchorgentity", null);
        InMemoryStore.save(obj("homs_batchorgentity", "billid", 900L, "adminorg", ref("haos_adminorgdetail", bo),
                "parentorg", ref("haos_adminorgdetail", parent), "oriparentorg", ref("haos_adminorgdetail", oriParent),
                "changescene", obj("haos_changescene", "id", changeType, "orgchangetype", ref("haos_orgchangetype", changeType)),
                "adminorgtype", orgType(typeStd), "index", 1, "number", "N" + bo, "name", "Org" + bo, "bsed", eff,
                "establishmentdate", established, "org", ref("bos_org", 1L)));
        // Returns the bill as read back from the store, not the object built here.
        return new HRBaseServiceHelper("homs_orgbatchchgbill").queryOne(900L);
    }

    /** The org's versions (not current or replaced records) of the entity, by start date; orgField names the org. */
    static DynamicObject[] versions(String entity, String orgField, long bo) {
        DynamicObject[] dys = new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{
                new QFilter(orgField, "=", bo), new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "!=", "-2")});
        // Ascending by bsed, so index 0 is the oldest version.
        Arrays.sort(dys, Comparator.comparing(dy -> dy.getDate("bsed")));
        return dys;
    }
}
