package kd.hr.homs.business.service.orgfast.revise;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.InMemoryStore;

/** Orgs in the store the way the history model keeps them: a current row (id = boid) and versions. */
public final class ReviseFixture {
    public static final String ORG = "haos_adminorgdetail";

    private ReviseFixture() {
    }

    public static void reset() {
        InMemoryStore.reset();
        RequestContext.signIn(1L, "alice");
    }

    public static Date d(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject ref(String entity, long id) {
        DynamicObject ref = InMemoryStore.newObject(entity);
        ref.set("id", id);
        return ref;
    }

    /** An org type of the given standard (1010 group, 1020 company, 1030 zone, 1040 department). */
    public static DynamicObject type(long std) {
        DynamicObject type = ref("haos_adminorgtype", std * 10);
        type.set("name", "T" + std);
        type.set("adminorgtypestd", ref("haos_adminorgtypestd", std));
        return type;
    }

    /** Saves a version of org boId over [from, to]; with current, also the org's current row. */
    public static DynamicObject version(long boId, long vid, String name, long parentBoId, long std, String from, String to, boolean current) {
        DynamicObject v = InMemoryStore.newObject(ORG);
        v.set("id", vid);
        v.set("boid", boId);
        v.set("name", new LocaleString(name));
        v.set("number", "N" + boId);
        v.set("bsed", d(from));
        v.set("bsled", d(to));
        v.set("establishmentdate", d(from));
        v.set("datastatus", "1");
        v.set("iscurrentversion", "0");
        v.set("enable", "1");
        v.set("initstatus", "2");
        v.set("org", ref("bos_org", boId));
        v.set("adminorgtype", type(std));
        v.set("parentorg", parentBoId == 0 ? null : ref(ORG, parentBoId));
        InMemoryStore.save(v);
        if (current) {
            DynamicObject cur = v.copy();
            cur.set("id", boId);
            cur.set("iscurrentversion", "1");
            cur.set("sourcevid", vid);
            InMemoryStore.save(cur);
        }
        return InMemoryStore.loadById(ORG, vid);
    }

    public static DynamicObject org(long boId, String name, long parentBoId, long std) {
        return version(boId, boId + 1000, name, parentBoId, std, "2020-01-01", "2999-12-31", true);
    }

    /** The current row of an org, as a reference to it. */
    public static DynamicObject current(long boId) {
        return InMemoryStore.loadById(ORG, boId);
    }

    public static DynamicObject reload(DynamicObject version) {
        return InMemoryStore.loadById(ORG, version.getLong("id"));
    }

    /** Every org version in the store. */
    public static DynamicObject[] all() {
        return InMemoryStore.load(ORG, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("iscurrentversion", "=", "0")}, null)
                .toArray(new DynamicObject[0]);
    }

    /** Saves a four-layer record (group, company, department...) of org boId over [from, to]. */
    public static DynamicObject layer(String entity, long id, long boId, String from, String to, String field, Object value) {
        DynamicObject layer = InMemoryStore.newObject(entity);
        layer.set("id", id);
        layer.set("adminorg", boId);
        layer.set("bsed", d(from));
        layer.set("bsled", d(to));
        layer.set("datastatus", "1");
        layer.set("iscurrentversion", "0");
        layer.set("enable", "1");
        layer.set(field, value);
        InMemoryStore.save(layer);
        return InMemoryStore.loadById(entity, id);
    }
}
