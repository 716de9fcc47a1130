/*
 * Builds the in-memory data that fast-change tests check against. reset() clears the store and
 * saves the business unit, four change types each with a scene, and four org types. org() saves a
 * live org together with its structure row, and change() builds an unsaved change row copied from
 * an org's fields. reset() must run before org() and change(), which load org type 1040, change
 * types and scenes by id through ref(). Ids follow fixed offsets: change type 1010+10i, its scene
 * at type + 4000, and org type 1010+10i.
 */
package kd.hr.homs.business.service.orgfast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.InMemoryStore;

/** Orgs, base data and operate tasks that fast org changes are made on. */
public final class FastChgFixture {
    /**
     * Id of the bos_org business unit that every org and change row is assigned to.
     */
    public static final long BU = 100000L;

    private FastChgFixture() {
    }

    public static Date d(String s) {
        try {
            // Parses at midnight in the default time zone; a bad string becomes an
            // IllegalArgumentException, so callers need not declare ParseException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        // kv alternates field name and value; an odd length throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    public static DynamicObject ref(String entity, long id) {
        // Returns the stored object, so the id must have been saved first, normally by reset().
        return InMemoryStore.loadById(entity, id);
    }

    /** Empty store and database, the business unit, change types 1010-1040 with a scene each, org types 1010-1040. */
    public static void reset() {
        InMemoryStore.reset();
        save("bos_org", "id", BU, "name", "总部");
        String[] types = {"新设组织", "调整上级", "变更信息", "停用组织"};
        // Index i yields change type, scene and org type ids: for i = 2, 变更信息 is type 1030 with
        // scene 5030, and org type 1030 is named T2.
        for (int i = 0; i < types.length; i++) {
            DynamicObject type = save("haos_orgchangetype", "id", 1010L + 10 * i, "name", types[i], "enable", "1");
            save("haos_changescene", "id", 5010L + 10 * i, "name", types[i], "orgchangetype", type, "enable", "1");
            save("haos_adminorgtype", "id", 1010L + 10 * i, "name", "T" + i, "enable", "1",
                    "adminorgtypestd", save("haos_adminorgtypestd", "id", 1010L + 10 * i));
        }
    }

    /** A live org (one version, id = boid) under the parent, with its current structure row. */
    public static DynamicObject org(long boid, String name, DynamicObject parent, Object... kv) {
        // A root gets N plus its boid, and a child appends !N plus its boid to its parent's long
        // number: 1002 under 1001 gives N1001!N1002.
        String longNumber = parent == null ? "N" + boid : parent.getString("structlongnumber") + "!N" + boid;
        DynamicObject o = InMemoryStore.newObject("haos_adminorgdetail");
        // Defaults describe an enabled, current-data row of org type 1040 (id, boid and sourcevid
        // all equal), valid from 2020-01-01 to 2999-12-31.
        Object[] base = {"id", boid, "boid", boid, "name", new OrmLocaleValue(name), "number", "N" + boid,
                "parentorg", parent, "adminorgtype", ref("haos_adminorgtype", 1040L), "org", ref("bos_org", BU),
                "enable", "1", "datastatus", "1", "initstatus", "2", "iscurrentversion", "0", "sourcevid", boid,
                "bsed", d("2020-01-01"), "bsled", d("2999-12-31"), "establishmentdate", d("2020-01-01"),
                "structlongnumber", longNumber, "index", 1};
        for (int i = 0; i < base.length; i += 2) {
            o.set((String) base[i], base[i + 1]);
        }
        // Extra pairs are set after the defaults and so override them, as with enable 0 for a
        // disabled org.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        // The structure row in project 1010 carries the same long number and is the current
        // version, flag 1.
        save("haos_adminorgstruct", "adminorg", o, "structlongnumber", longNumber, "iscurrentversion", "1",
                "structproject", 1010L, "enable", "1");
        return o;
    }

    /** A running (savestatus 1) operate task on the org. */
    public static DynamicObject runningTask(DynamicObject org) {
        // The task copies the org's long number, and that copy is what the prefix matches against
        // other orgs use.
        return save("homs_orgoperatetask", "adminorgid", org, "structlongnumber", org.getString("structlongnumber"),
                "savestatus", "1");
    }

    /** A fast info (1030) or parent (1020) change of the org, effective on the date. */
    public static DynamicObject change(String entity, long changeType, DynamicObject org, Date effdt) {
        DynamicObject bill = InMemoryStore.newObject(entity);
        // The change type id also selects the scene: 1030 maps to 5030 and 1020 to 5020. The row
        // is built but not saved.
        Object[] kv = {"adminorg", org, "name", org.get("name"), "number", org.get("number"), "parentorg", org.get("parentorg"),
                "adminorgtype", org.get("adminorgtype"), "changetype", ref("haos_orgchangetype", changeType),
                "changescene", ref("haos_changescene", changeType + 4000), "effdt", effdt, "org", ref("bos_org", BU),
                "index", org.getInt("index")};
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        return bill;
    }
}
