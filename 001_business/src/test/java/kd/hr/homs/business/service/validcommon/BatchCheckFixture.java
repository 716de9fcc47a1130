/*
 * Builds an in-memory world of base data, live orgs and batch change bills for the check tests,
 * and runs the bill checks on it. reset must run first: it empties the store and the system
 * parameters and puts the business unit into the static bu, which bill and row read. Orgs and rows
 * refer to base data by id. saved copies a bill's tab rows into homs_batchorgentity records. check
 * and checkRow build the cache model, run OrgBatchBillCheckContext and return the message of each
 * finding.
 */
package kd.hr.homs.business.service.validcommon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The world a batch org change bill is checked in: base data, live orgs, the bill and its saved rows. */
final class BatchCheckFixture {
    static final long BU = 100000L;
    static final Date EFFDT = d("2024-01-01");
    static final String[] CHANGES = {"add", "parent", "info", "disable"};
    /**
     * Set only by reset; bill and row copy it into their org field, so it must be set before they
     * run.
     */
    static DynamicObject bu;

    private BatchCheckFixture() {
    }

    /**
     * Parses in the default time zone; bad text becomes an IllegalArgumentException, so a wrong
     * date in the fixture stops the test at once.
     */
    static Date d(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * kv alternates field name and value, for example "id", BU, "name", ... sets two fields and
     * then stores the object; an odd-length kv throws on its last key.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    /** Empty store and database, the business unit, change types 1010-1040 and org types by standard 1010-1040. */
    static void reset() {
        InMemoryStore.reset();
        SystemParamServiceHelper.clear();
        bu = save("bos_org", "id", BU, "name", "总部");
        String[] types = {"新设组织", "调整上级", "变更信息", "停用组织"};
        for (int i = 0; i < types.length; i++) {
            // Ids step by 10, so i = 0..3 gives types 1010, 1020, 1030 and 1040, and scenes
            // 5010..5040, which is type id plus 4000, the offset row relies on.
            DynamicObject type = save("haos_orgchangetype", "id", 1010L + 10 * i, "name", types[i], "enable", "1");
            save("haos_changescene", "id", 5010L + 10 * i, "name", types[i], "orgchangetype", type, "enable", "1");
        }
        String[] orgTypes = {"集团", "公司", "区域", "部门"};
        for (int i = 0; i < orgTypes.length; i++) {
            // Each standard org type gets the same id as its standard and a null createorg.
            orgType(1010L + 10 * i, orgTypes[i], 1010L + 10 * i, null);
        }
    }

    /**
     * The standard record is saved while the arguments are evaluated, so it is stored before the
     * org type that refers to it.
     */
    static DynamicObject orgType(long id, String name, long std, Long createOrg) {
        return save("haos_adminorgtype", "id", id, "name", name, "enable", "1", "createorg", createOrg,
                "adminorgtypestd", save("haos_adminorgtypestd", "id", std));
    }

    static DynamicObject ref(String entity, long id) {
        return InMemoryStore.loadById(entity, id);
    }

    /** A live org (one version, id = boid) under the parent, in force from 2020. */
    static DynamicObject org(long boid, String name, DynamicObject parent, long orgTypeId, Object... kv) {
        // structlongnumber is the parent's value plus "!N" and the boid; for example root is
        // N100000 and rd is N100000!N2001. A parent must therefore be created before its children.
        DynamicObject o = save("haos_adminorgdetail", "id", boid, "boid", boid, "name", new OrmLocaleValue(name),
                "number", "N" + boid, "parentorg", parent, "adminorgtype", ref("haos_adminorgtype", orgTypeId),
                "enable", "1", "datastatus", "1", "initstatus", "2", "iscurrentversion", "0",
                "bsed", d("2020-01-01"), "bsled", d("2999-12-31"), "establishmentdate", d("2020-01-01"),
                "structlongnumber", parent == null ? "N" + boid : parent.getString("structlongnumber") + "!N" + boid);
        // kv is applied after the defaults and the org is saved again, so overrides such as
        // "enable", "0" or "tobedisableflag", true win.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    static DynamicObject bill(long id) {
        // The bill is only built here in status "A"; saved stores it.
        DynamicObject bill = InMemoryStore.newObject("homs_orgbatchchgbill");
        bill.set("id", id);
        bill.set("billno", "B" + id);
        bill.set("billstatus", "A");
        bill.set("effdt", EFFDT);
        bill.set("org", bu);
        return bill;
    }

    /**
     * A row of the bill's entry for the change (one of CHANGES), with the change's type and
     * scene, the org type 1040, established on the effect date; kv override or add fields.
     */
    static DynamicObject row(DynamicObject bill, String change, Object adminorg, String name, DynamicObject parent, Object... kv) {
        // The index in CHANGES picks the type: "add" is 0 and gives 1010, "disable" is 3 and gives
        // 1040. An unknown change gives -1 and type 1000, which reset never saves.
        long type = 1010L + 10 * Arrays.asList(CHANGES).indexOf(change);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity_" + change).addNew();
        // The number is "R" plus the hash of the name, so two rows with the same name also get the
        // same number.
        Object[] base = {"adminorg", adminorg, "name", new OrmLocaleValue(name), "number", "R" + name.hashCode(),
                "parentorg", parent, "changetype", ref("haos_orgchangetype", type),
                "changescene", ref("haos_changescene", type + 4000), "adminorgtype", ref("haos_adminorgtype", 1040L),
                "establishmentdate", EFFDT, "org", bu, "tobedisableflag", false};
        // Each field is stored under the change prefix, for example add_name or info_parentorg.
        for (int i = 0; i < base.length; i += 2) {
            row.set(change + "_" + base[i], base[i + 1]);
        }
        // Applied after base, so kv replaces any default field of the same name.
        for (int i = 0; i < kv.length; i += 2) {
            row.set(change + "_" + kv[i], kv[i + 1]);
        }
        return row;
    }

    /** Saves the bill and, as its save does, each row into the batch org entity (status "2"). */
    static DynamicObject saved(DynamicObject bill) {
        // The bill is stored before its rows are copied; each copy keeps its row's id so it can be
        // loaded back from the bill row.
        InMemoryStore.save(bill);
        for (String change : CHANGES) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity_" + change)) {
                DynamicObject entity = InMemoryStore.newObject("homs_batchorgentity");
                // Strips the prefix, so add_name becomes name; fields of other tabs are skipped by
                // the filter.
                row.getDataEntityType().getProperties().stream().map(p -> p.getName())
                        .filter(n -> n.startsWith(change + "_")).forEach(n -> entity.set(n.substring(change.length() + 1), row.get(n)));
                entity.set("id", row.getLong("id"));
                entity.set("billid", bill.getLong("id"));
                entity.set("mergesplitstatus", "2");
                InMemoryStore.save(entity);
            }
        }
        // Returns the same bill so that check(saved(bill)) can be chained.
        return bill;
    }

    /** The bill checked as its operations do: billBatch, operate type 2, the bill's id, effect date and org. */
    static List<String> check(DynamicObject bill) {
        // Operate type 2 and the bill's own id, date and org, as the validator sets them.
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel(2);
        cacheModel.setCheckType("billBatch");
        cacheModel.setCurrentBillId(bill.getLong("id"));
        cacheModel.setEffectDate(bill.getDate("effdt"));
        cacheModel.setOrgId(BU);
        return new OrgBatchBillCheckContext(bill, cacheModel).handle().stream()
                .map(bean -> bean.getMessage("odc-homs-business")).collect(Collectors.toList());
    }

    /** One saved row checked alone (billSingle) for its change type, as the row's own page does. */
    static List<String> checkRow(DynamicObject bill, DynamicObject row, String change) {
        // Unlike check, no org id is set here, and the change type narrows the check to that tab.
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel(2);
        cacheModel.setCheckType("billSingle");
        cacheModel.setChangeType(change);
        cacheModel.setCurrentBillId(bill.getLong("id"));
        cacheModel.setEffectDate(bill.getDate("effdt"));
        // Checks the stored homs_batchorgentity copy, including edits made by structLine, not the
        // tab row.
        DynamicObject target = InMemoryStore.loadById("homs_batchorgentity", row.getLong("id"));
        return new OrgBatchBillCheckContext(target, cacheModel).handle().stream()
                .map(bean -> bean.getMessage("odc-homs-business")).collect(Collectors.toList());
    }

    /**
     * Counts messages that contain every part; with no parts, every message counts.
     */
    static long count(List<String> messages, String... parts) {
        return messages.stream().filter(m -> {
            for (String p : parts) {
                if (!m.contains(p)) {
                    return false;
                }
            }
            return true;
        }).count();
    }
}
