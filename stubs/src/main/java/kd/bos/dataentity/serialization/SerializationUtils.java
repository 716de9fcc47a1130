// Stand-in for the host platform's serialisation helpers (kd.bos), written for this build.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    /** A data entity gives its values by property name (references and entries nested), as the host serialises it. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(values(obj));
    }

    private static Object values(Object obj) {
        if (obj instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) obj;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (data.containsProperty(p.getName())) {
                    map.put(p.getName(), values(data.get(p.getName())));
                }
            }
            return map;
        }
        if (obj instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) obj).forEach(row -> rows.add(values(row)));
            return rows;
        }
        return obj;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Java serialisation, Base64-encoded. */
    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
