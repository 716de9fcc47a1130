/*
 * Builds shared data for the org chart tests. reset clears the in-memory store and permission
 * grants and signs in user 1. rec saves a record pre-filled with valid history-version status
 * fields. org writes one org of structure project 1010 both as store entities and as rows of the
 * SQL tables T_HAOS_ORGTEAMSTRUCT and T_HAOS_ORGTEAM, all under the same boId. Tests call reset
 * first, so each test starts from an empty store.
 */
package kd.hr.homs.business.service.orgchart;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Orgs of structure project 1010 in the store (team, structure, detail, sort code) and in the SQL tables. */
final class OrgChartFixture {
    /**
     * The chart date used by the tests; it lies inside the bsed to bsled window that rec gives
     * every record.
     */
    static final Date DAY = d("2024-06-01");
    /**
     * orgteam.number and orgteam.name are aliased to number and name, so the queried rows expose
     * them under those short keys.
     */
    static final String STRUCT_FIELDS = "id,orgteam.id,orgteam.number number,orgteam.boid,orgteam.org,orgteam.name name,"
            + "orgteam.otclassify,structlongnumber,parentorgteam,isleaf,level";

    private OrgChartFixture() {
    }

    static void reset() {
        InMemoryStore.reset();
        PermissionServiceHelper.clear();
        // User id 1 is the id the tests grant org permissions to and link saved schemes to.
        RequestContext.signIn(1L, "alice");
    }

    static Date d(String day) {
        // Start of day in the system zone, so two calls with the same string give equal Dates that
        // assertEquals can compare.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static DynamicObject ref(String entity, long id) {
        DynamicObject ref = InMemoryStore.newObject(entity);
        ref.set("id", id);
        return ref;
    }

    /** A valid history-version record (base common filter) with the given values. */
    static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        // Defaults are set before the caller's pairs, so kv can override any of them.
        for (Object[] f : new Object[][] {{"iscurrentversion", "0"}, {"datastatus", "1"}, {"initstatus", "2"},
                {"enable", "1"}, {"status", "C"}, {"bsed", d("2020-01-01")}, {"bsled", d("2999-12-31")}}) {
            o.set((String) f[0], f[1]);
        }
        // kv holds alternating field names and values; an odd length makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    /** Org boId (team id = boId) of bos_org org under parent (0: none), with its type and sort index. */
    static void org(long boId, String name, long org, long parent, int level, String longNumber, long index, long type) {
        // The team id equals boId, so a haos_adminorgteam reference built from a boId points at
        // this team.
        DynamicObject team = rec("haos_adminorgteam", "id", boId, "boid", boId, "name", name, "number", "ORGN" + boId,
                "org", ref("bos_org", org), "otclassify", ref("haos_otclassify", 1010L));
        // A parent of 0 marks a root and is stored as a null parentorgteam. isleaf is always false
        // here.
        rec("haos_adminorgstructure", "orgteam", team, "parentorgteam", parent == 0 ? null : ref("haos_adminorgteam", parent),
                "structproject", ref("haos_structproject", 1010L), "structlongnumber", longNumber, "level", level, "isleaf", false);
        // The detail name gets a " (detail)" suffix, which lets tests tell detail names ("Root
        // (detail)") from team names ("Root").
        rec("haos_adminorgdetail", "boid", boId, "name", name + " (detail)", "number", "N" + boId,
                "adminorgtype", ref("haos_adminorgtype", type), "isvirtualorg", false);
        rec("haos_orgsortcode", "adminorg", ref("haos_adminorgdetail", boId), "index", index);
        // The SQL rows repeat the boId, parent, level, long number and validity window of the
        // store records. Values are positional, so the placeholder order must follow the table's
        // column order.
        sql("INSERT INTO T_HAOS_ORGTEAMSTRUCT VALUES (?,?,?,?,?,1010,'2','0','1','1',?,?)", boId, boId, parent, level,
                longNumber, d("2020-01-01"), d("2999-12-31"));
        sql("INSERT INTO T_HAOS_ORGTEAM VALUES (?,?,?,1010,'2','0','1','1',?,?)", boId, boId, org, d("2020-01-01"), d("2999-12-31"));
    }

    static void sql(String sql, Object... params) {
        // All fixture SQL runs on the "haos" route.
        DB.update(DBRoute.of("haos"), sql, params);
    }
}
