/*
 * Builds shared data for the batch page tests. reset empties the in-memory store and permissions
 * and signs in user 1. org, entry, scene and bill create entity rows, and view wraps a bill in a
 * BillView carrying the controls the services look up by key. Reference values are bare objects
 * holding only an id, so anything a service must read by name or number has to be saved
 * separately.
 */
package kd.hr.homs.business.service.batchservice;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.bill.BillShowParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The batch org change bill on a page, and orgs in the store, as the host's bill page holds them. */
public final class BatchPageFixture {
    /**
     * Entity keys of the bill, of the org detail rows, and of the bill's stored change rows.
     */
    public static final String BILL = "homs_orgbatchchgbill";
    public static final String ORG = "haos_adminorgdetail";
    public static final String ENTITY = "homs_batchorgentity";
    /**
     * Suffixes of the six entry grids and tab pages; each grid's field keys start with the same
     * word, as in info_adminorg.
     */
    public static final String[] PREFIXES = {"add", "parent", "info", "disable", "merge", "split"};

    private BatchPageFixture() {
    }

    /**
     * Run before each case so rows, permissions and the signed-in user do not carry over from the
     * previous one.
     */
    public static void reset() {
        InMemoryStore.reset();
        PermissionServiceHelper.clear();
        RequestContext.signIn(1L, "alice");
    }

    /**
     * Midnight of the given yyyy-MM-dd day in the JVM's default zone.
     */
    public static Date d(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Not saved; only the id is set, as a reference field holds it.
     */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject ref = InMemoryStore.newObject(entity);
        ref.set("id", id);
        return ref;
    }

    /** A current admin org row (id = boid) under the parent, of the type standard, managed by HR org 100. */
    public static DynamicObject org(long id, String name, long parentId, long typeStd) {
        DynamicObject org = InMemoryStore.newObject(ORG);
        org.set("id", id);
        // boid equals id, so a lookup by either key finds the same row.
        org.set("boid", id);
        org.set("name", new LocaleString(name));
        org.set("number", "N" + id);
        org.set("iscurrentversion", "1");
        org.set("enable", "1");
        org.set("org", ref("bos_org", 100L));
        // The type's id is ten times the standard: standard 1040 gives type 10400, keeping the two
        // ids apart.
        DynamicObject type = ref("haos_adminorgtype", typeStd * 10);
        type.set("adminorgtypestd", ref("haos_adminorgtypestd", typeStd));
        org.set("adminorgtype", type);
        // A parentId of 0 marks a root with no parent org.
        org.set("parentorg", parentId == 0 ? null : ref(ORG, parentId));
        InMemoryStore.save(org);
        return org;
    }

    /** A stored row of the bill's changes (homs_batchorgentity) for the org. */
    public static DynamicObject entry(long billId, long changeType, long orgId, int sequence) {
        DynamicObject row = InMemoryStore.newObject(ENTITY);
        row.set("billid", billId);
        row.set("changetype", ref("haos_changetype", changeType));
        // The scene id equals the change type id, the same pairing scene() uses.
        row.set("changescene", ref("haos_changescene", changeType));
        row.set("adminorg", ref(ORG, orgId));
        row.set("sequence", sequence);
        row.set("mergesplitstatus", "1");
        row.set("modifytime", new Date());
        InMemoryStore.save(row);
        return row;
    }

    /** A change scene of the change type. */
    public static DynamicObject scene(long changeType) {
        // Left unsaved; a case saves it when the service must find it in the store.
        DynamicObject scene = ref("haos_changescene", changeType);
        scene.set("orgchangetype", ref("haos_changetype", changeType));
        return scene;
    }

    /** A bill of HR org 100 with the status; saved when id is not 0. */
    public static DynamicObject bill(long id, String status) {
        DynamicObject bill = InMemoryStore.newObject(BILL);
        bill.set("id", id);
        bill.set("billno", "B" + id);
        bill.set("billstatus", status);
        bill.set("org", ref("bos_org", 100L));
        bill.set("effdt", d("2026-01-01"));
        // An id of 0 marks a bill not yet stored, as for a new bill.
        if (id != 0) {
            InMemoryStore.save(bill);
        }
        return bill;
    }

    /** The bill's page, opened in the given app, with the split panel. */
    public static BillView view(DynamicObject bill, String appId) {
        return view(new BillModel(bill), appId);
    }

    /**
     * Adds the split panel, entry tab, chart custom control, base info container and one grid plus
     * tab page per prefix, so services find each control by key.
     */
    public static BillView view(BillModel model, String appId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        // The page id comes from the bill id, so bill 5 gives page5.
        parameter.setPageId("page" + model.getDataEntity().getLong("id"));
        parameter.setAppId(appId);
        BillView view = new BillView(model, parameter);
        view.addControl(new SplitContainer("splitcontainerap"));
        view.addControl(new Tab("tabapentry"));
        view.addControl(new CustomControl("customcontrolap"));
        view.addControl(new Container("fs_baseinfo"));
        for (String prefix : PREFIXES) {
            view.addControl(new EntryGrid("entryentity_" + prefix));
            view.addControl(new TabPage("tabpageap_" + prefix));
        }
        return view;
    }
}
