// Stand-in for the host platform's filter scheme container (kd.bos), writing the store (bos_filterscheme); written for this build.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class FilterContainer {
    private String filterModelClassName;
    private String billFormId;
    private IFormView view;

    public void setFilterModelClassName(String filterModelClassName) {
        this.filterModelClassName = filterModelClassName;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Saves the current user's scheme of the form: "schemeName", the conditions under "scheme"
     * (kept as one "FieldName" row holding their JSON), "id" when editing; the id is put back in the map.
     */
    public void saveScheme(Map<String, Object> schemeMap) {
        DynamicObject rec = schemeMap.get("id") == null ? InMemoryStore.newObject("bos_filterscheme")
                : InMemoryStore.loadById("bos_filterscheme", Long.parseLong(schemeMap.get("id").toString()));
        Object conditions = schemeMap.get("scheme");
        Map<String, List<Object>> row = new HashMap<>();
        row.put("FieldName", new ArrayList<>(Collections.singletonList(conditions instanceof String ? conditions : JSON.toJSONString(conditions))));
        rec.set("formid", billFormId);
        rec.set("userid", RequestContext.get().getUserId());
        rec.set("schemename", schemeMap.get("schemeName"));
        rec.set("scheme", SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(row))));
        InMemoryStore.save(rec);
        schemeMap.put("id", rec.getPkValue());
    }

    public void deleteScheme(String schemeId) {
        InMemoryStore.deleteByIds("bos_filterscheme", Long.parseLong(schemeId));
    }

    /** Marks the scheme as the user's default for the form (only one is) or clears the mark. */
    public void setDefaultScheme(String schemeId, Boolean isDefault) {
        for (DynamicObject rec : InMemoryStore.load("bos_filterscheme", new QFilter[] {new QFilter("formid", "=", billFormId),
                new QFilter("userid", "=", RequestContext.get().getUserId())}, null)) {
            boolean mine = rec.getString("id").equals(schemeId);
            if (mine || Boolean.TRUE.equals(isDefault)) {
                rec.set("isdefault", mine && Boolean.TRUE.equals(isDefault));
                InMemoryStore.save(rec);
            }
        }
    }
}
