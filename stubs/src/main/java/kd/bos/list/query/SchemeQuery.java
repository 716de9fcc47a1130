// Stand-in for the host platform's filter scheme query (kd.bos), reading the store (bos_filterscheme); written for this build.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class SchemeQuery {
    /** The user's schemes of the form, oldest first. */
    public List<FilterScheme> getScheme(String formId, String userId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject rec : InMemoryStore.load("bos_filterscheme",
                new QFilter[] {new QFilter("formid", "=", formId), new QFilter("userid", "=", userId)}, "id")) {
            schemes.add(toScheme(rec));
        }
        return schemes;
    }

    /** The scheme, if it is one of the current user's; otherwise null. */
    public FilterScheme getScheme(String schemeId) {
        DynamicObject rec = schemeId == null || schemeId.isEmpty() ? null : InMemoryStore.loadById("bos_filterscheme", Long.parseLong(schemeId));
        return rec == null || !RequestContext.get().getUserId().equals(rec.getString("userid")) ? null : toScheme(rec);
    }

    private static FilterScheme toScheme(DynamicObject rec) {
        FilterScheme scheme = new FilterScheme();
        scheme.setId(rec.getString("id"));
        scheme.setSchemeName(rec.getString("schemename"));
        scheme.setScheme(rec.getString("scheme"));
        scheme.setDefault(rec.getBoolean("isdefault"));
        return scheme;
    }
}
