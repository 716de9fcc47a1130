// Stand-in for the host platform's designer metadata store (kd.bos), written for this build: the metadata that ships with the code.
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * Reads every metadata/fields.txt on the class path when first asked: one line a field (entity,
 * field, kind, referenced entity or a drop-down's options, caption). Entity types, designs and
 * applications are made from it.
 */
public final class MetadataDao {
    public static final String FIELDS_FILE = "metadata/fields.txt";
    private static List<String[]> lines;

    private MetadataDao() {
    }

    /** The lines of the metadata files, each split into its five columns. */
    public static synchronized List<String[]> lines() {
        if (lines == null) {
            List<String[]> read = new ArrayList<>();
            try {
                Enumeration<URL> files = MetadataDao.class.getClassLoader().getResources(FIELDS_FILE);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                                read.add(java.util.Arrays.copyOf(line.trim().split(",", -1), 5));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + FIELDS_FILE, e);
            }
            lines = read;
        }
        return lines;
    }

    /** Gives the new type of the entity its fields, and its entries' row types theirs. */
    public static void declareFields(DynamicObjectType type) {
        for (String[] l : lines()) {
            DynamicObjectType owner = l[0].equals(type.getName()) ? type
                    : l[0].startsWith(type.getName() + ".") ? type.getEntryType(l[0].substring(type.getName().length() + 1)) : null;
            if (owner == null || "tabpage".equals(l[2]) || "app".equals(l[2])) {
                continue;
            }
            DynamicProperty p = "basedata".equals(l[2]) ? new BasedataProp(owner, l[1], l[3])
                    : "mulbasedata".equals(l[2]) ? new MulBasedataProp(owner, l[1], l[3])
                    : "multilang".equals(l[2]) ? new MuliLangTextProp(owner, l[1])
                    : "entry".equals(l[2]) ? new EntryProp(owner, l[1])
                    : "combo".equals(l[2]) ? new ComboProp(owner, l[1], options(l[3]))
                    : "checkbox".equals(l[2]) ? new BooleanProp(owner, l[1])
                    : "date".equals(l[2]) ? new DateProp(owner, l[1]) : (DynamicProperty) owner.registerProperty(l[1], String.class);
            if (l[4] != null && !l[4].isEmpty()) {
                p.setDisplayName(new LocaleString(l[4]));
            }
        }
    }

    /** The options of a drop-down, "value:caption" pairs separated by ';', in their order. */
    private static Map<String, String> options(String column) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String option : column.split(";")) {
            options.put(option.substring(0, option.indexOf(':')), option.substring(option.indexOf(':') + 1));
        }
        return options;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The design of the form (its tab pages) or of its entity (its fields, by kind, with captions). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        EntityMetadata entity = new EntityMetadata();
        for (String[] l : lines()) {
            if (!l[0].equals(id) || "entry".equals(l[2]) || "app".equals(l[2])) {
                continue;
            }
            if ("tabpage".equals(l[2])) {
                form.getItems().add(new ControlAp(l[1], new LocaleString(l[4])));
                continue;
            }
            EntityItem item = "basedata".equals(l[2]) ? new BasedataField() : "mulbasedata".equals(l[2]) ? new MulBasedataField()
                    : "date".equals(l[2]) ? new DateTimeField() : "combo".equals(l[2]) ? new ComboField() : new EntityItem();
            if (item instanceof ComboField) {
                options(l[3]).forEach((value, caption) -> ((ComboField) item).getItems().add(new ComboItem(value, new LocaleString(caption))));
            }
            item.setKey(l[1]);
            item.setName(new LocaleString(l[4]));
            entity.getItems().add(item);
        }
        return category == MetaCategory.Form ? form : entity;
    }
}
