// Stand-in for the host platform's designer metadata store (kd.bos), written for this build: entity designs the host registers.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private static final Map<String, EntityMetadata> DESIGNS = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** Host's part: the design of a form's entity, under the form number. */
    public static void register(String formNumber, EntityMetadata design) {
        DESIGNS.put(formNumber, design);
    }

    private static final Map<String, kd.bos.metadata.form.FormMetadata> FORMS = new ConcurrentHashMap<>();

    /** Host's part: the design of a form (its controls), under the form number. */
    public static void register(String formNumber, kd.bos.metadata.form.FormMetadata design) {
        FORMS.put(formNumber, design);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The registered design, or an empty one when the host registered none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return FORMS.getOrDefault(id, new kd.bos.metadata.form.FormMetadata());
        }
        return DESIGNS.getOrDefault(id, new EntityMetadata());
    }
}
