/*
 * Runs one host call described by a JSON file given as the first argument. main signs in the
 * file's user, grants its permissions, saves its "records" into InMemoryStore and inserts its
 * "rows" through DB, then takes a snapshot of the store. It then runs the call (an operation, a
 * task or an event plug-in), waits up to 60 s for thread pools, and prints every record that
 * differs from the snapshot and every record that has gone. fill() and value() turn JSON values
 * into field values for both seeding and operation data, and plain() turns records back into JSON
 * for the comparison. The snapshot must come after seeding, or the seeded records would be printed
 * as written.
 */
package kd.hr.homs.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Does the host's part for one call: puts a data file's records into the stand-in store (and its rows into the
 * stand-in database), then runs the one call that the file names (an entity's operation, a scheduled task or a
 * business event to a plug-in), waits for the work that it handed to thread pools, and prints its result and the
 * records that the call wrote or deleted.
 */
public class HostExample {
    /**
     * One pattern both parses date strings in value() and formats dates in plain(), so dates go in
     * and come out as local days.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        // Only warnings and worse from java.util.logging are shown, leaving the printed results
        // readable.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // OrderedField keeps keys in file order, so records are saved, fields set and SQL columns
        // listed in the order the file gives them.
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // "user" must be present; its id is used both to sign in and to grant permissions.
        JSONObject user = file.getJSONObject("user");
        RequestContext.signIn(user.getLongValue("id"), user.getString("name"));
        JSONArray permissions = file.getJSONArray("permissions");
        // "permissions", "records" and "rows" may each be absent, in which case they are treated
        // as empty.
        for (Object perm : permissions == null ? new JSONArray() : permissions) {
            PermissionServiceHelper.grantPermItem(user.getLongValue("id"), ((JSONObject) perm).getString("entity"),
                    ((JSONObject) perm).getString("item"));
        }
        JSONObject records = file.getJSONObject("records");
        for (String entity : records == null ? new ArrayList<String>() : records.keySet()) {
            for (Object rec : records.getJSONArray(entity)) {
                // Records are saved one by one in file order, so a later record's {"@ref", "id"}
                // value finds an earlier one in the store.
                InMemoryStore.save(toObject(entity, (JSONObject) rec));
            }
        }
        JSONObject rows = file.getJSONObject("rows");
        for (String table : rows == null ? new ArrayList<String>() : rows.keySet()) {
            for (Object row : rows.getJSONArray(table)) {
                insert(table, (JSONObject) row);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Map<Object, DynamicObject>> before = (Map<String, Map<Object, DynamicObject>>) InMemoryStore.snapshot();
        JSONObject call = file.getJSONObject("call");
        // The call kind is chosen by key: "operation" first, then "task", and otherwise the call
        // is an event.
        if (call.containsKey("operation")) {
            runOperation(call);
        } else if (call.containsKey("task")) {
            // The task class is loaded by name and needs a public no-argument constructor.
            AbstractTask task = (AbstractTask) Class.forName(call.getString("task")).getDeclaredConstructor().newInstance();
            JSONObject params = call.getJSONObject("params");
            // Missing params become an empty map; otherwise they are copied into a HashMap.
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : new HashMap<>(params));
            System.out.println("task " + call.getString("task") + " done");
        } else {
            IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(call.getString("event")).getDeclaredConstructor().newInstance();
            // "variables" must be present, because its JSON text becomes the event's payload and a
            // missing one gives null here.
            Object answer = plugin.handleEvent(new KDBizEvent(call.getString("number"), call.getJSONObject("variables").toJSONString()));
            System.out.println("event handled: " + answer);
        }
        // awaitIdle returns false while pooled work is still running; the writes are printed
        // either way.
        if (!ThreadPools.awaitIdle(60000)) {
            System.out.println("work handed to thread pools still runs after 60 s");
        }
        printWritten(before);
    }

    private static void runOperation(JSONObject call) {
        JSONObject data = call.getJSONObject("data");
        OperateOption option = OperateOption.create();
        JSONObject options = call.getJSONObject("options");
        if (options != null) {
            // Each option value is passed as a string, e.g. {"changetype": "relationchange"} or 5
            // → "5".
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        String entity = call.getString("entity");
        DynamicObject dataEntity = InMemoryStore.newObject(entity);
        // With "from", every property of the stored record is copied first and "data" then
        // overrides it, so only the edits need listing.
        JSONObject from = call.getJSONObject("from");
        if (from != null) {
            DynamicObject stored = InMemoryStore.loadById(from.getString("@ref"), from.getLong("id"));
            stored.getDataEntityType().getProperties().forEach(p -> dataEntity.set(p.getName(), stored.get(p.getName())));
        }
        // "data" must be present; fill reads its entries.
        fill(dataEntity, data);
        OperationResult result = OperationServiceHelper.executeOperate(call.getString("operation"), entity,
                new DynamicObject[] {dataEntity}, option);
        if (result.isSuccess()) {
            System.out.println("operation " + call.getString("operation") + " on " + entity + ": success");
        } else {
            System.out.println("operation " + call.getString("operation") + " on " + entity + ": refused");
            // Each validation or error message is printed on its own indented line.
            for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("  " + info.getMessage());
            }
        }
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        return fill(InMemoryStore.newObject(entity), json);
    }

    /** Sets the file's values: {"@ref": entity, "id": n} is a reference, an array an entry, "yyyy-MM-dd" a date. */
    private static DynamicObject fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if ("@ref".equals(e.getKey())) {
                // "@ref" only names the entity of a reference object, so it is never set as a
                // field.
                continue;
            }
            // An array replaces the whole entry collection: it is cleared and each element is
            // filled into a new row, recursively.
            if (v instanceof JSONArray) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(e.getKey());
                col.clear();
                for (Object row : (JSONArray) v) {
                    fill(col.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
        return obj;
    }

    private static Object value(Object v) {
        // A reference resolves to the stored record with that entity and id; if none exists, a new
        // unsaved object is built from the reference's own fields.
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            DynamicObject stored = InMemoryStore.loadById(ref.getString("@ref"), ref.getLong("id"));
            return stored != null ? stored : toObject(ref.getString("@ref"), ref);
        }
        if (v instanceof Integer) {
            // Integers are widened to Long, e.g. 100 → 100L, so ids and numbers match long-typed
            // fields.
            return ((Integer) v).longValue();
        }
        // Only strings of the form dddd-dd-dd are parsed as dates; a parse failure is rethrown
        // unchecked.
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return DAY.parse((String) v);
            } catch (java.text.ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        // BigDecimal, Long, Boolean and null pass unchanged; anything else becomes its string.
        return v instanceof BigDecimal || v instanceof Long || v instanceof Boolean || v == null ? v : v.toString();
    }

    private static void insert(String table, JSONObject row) {
        List<String> cols = new ArrayList<>(row.keySet());
        // One "?" per column: {"a": 1, "b": "x"} gives INSERT INTO t (a,b) VALUES (?,?) with
        // parameters 1L and "x".
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        Object[] params = cols.stream().map(c -> value(row.get(c))).toArray();
        DB.execute(DBRoute.of("hr"), "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", params);
    }

    private static void printWritten(Map<String, Map<Object, DynamicObject>> before) {
        @SuppressWarnings("unchecked")
        Map<String, Map<Object, DynamicObject>> after = (Map<String, Map<Object, DynamicObject>>) InMemoryStore.snapshot();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : after.entrySet()) {
            // A table absent from the snapshot counts as empty, so all of its records print as
            // written.
            Map<Object, DynamicObject> old = before.getOrDefault(table.getKey(), new HashMap<>());
            for (Map.Entry<Object, DynamicObject> rec : table.getValue().entrySet()) {
                String now = JSON.toJSONString(plain(rec.getValue()));
                DynamicObject was = old.get(rec.getKey());
                // Records are compared by their plain JSON, so a change counts only as far as
                // plain() shows it; a reference, for example, counts only by its id.
                if (was == null || !now.equals(JSON.toJSONString(plain(was)))) {
                    System.out.println(table.getKey() + " " + now);
                }
            }
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : before.entrySet()) {
            for (Map.Entry<Object, DynamicObject> rec : table.getValue().entrySet()) {
                // Keys present before but missing after are printed as deleted, with their earlier
                // values.
                if (!after.getOrDefault(table.getKey(), new HashMap<>()).containsKey(rec.getKey())) {
                    System.out.println(table.getKey() + " deleted " + JSON.toJSONString(plain(rec.getValue())));
                }
            }
        }
    }

    /** A record as plain values: references by id, entries as lists, dates as days. */
    private static Map<String, Object> plain(DynamicObject obj) {
        // Insertion order keeps properties in type order, so two JSON texts of an unchanged record
        // are equal.
        Map<String, Object> out = new LinkedHashMap<>();
        obj.getDataEntityType().getProperties().forEach(p -> {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> list = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> list.add(plain(row)));
                v = list;
            } else if (v instanceof DynamicObject) {
                // A referenced record is reduced to its primary key; entry rows are reduced
                // recursively.
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = DAY.format((Date) v);
            } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                // Values other than numbers, booleans and null, such as LocaleString, become their
                // string form.
                v = v.toString();
            }
            out.put(p.getName(), v);
        });
        return out;
    }
}
