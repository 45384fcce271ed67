// Stand-in of the platform's metadata cache: builds entity types from the classpath files
// metadata/&lt;entity&gt;.json (see DESIGN.md), following "extends".
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = build(entityName, readMeta(entityName));
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** The metadata file of an entity merged over the one it extends. */
    private static JSONObject readMeta(String entityName) {
        String resource = "metadata/" + entityName + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            JSONObject meta = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            String parent = meta.getString("extends");
            if (parent == null) {
                return meta;
            }
            JSONObject merged = readMeta(parent);
            for (String key : meta.keySet()) {
                Object value = meta.get(key);
                if (value instanceof JSONObject && merged.get(key) instanceof JSONObject) {
                    merged.getJSONObject(key).putAll((JSONObject) value);
                } else {
                    merged.put(key, value);
                }
            }
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String entityName, JSONObject meta) {
        MainEntityType type = new MainEntityType(entityName, meta.getString("displayName"), meta);
        addFields(type, meta.getJSONObject("fields"), true);
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(entryName);
                DynamicProperty entry = new DynamicProperty(entryName, entryMeta.getString("name"), "entry", null,
                        false, null);
                DynamicObjectType rowType = new DynamicObjectType(entryName, entryMeta.getString("name"));
                rowType.addProperty(new DynamicProperty("seq", null, "int", null, false, null));
                addFields(rowType, entryMeta.getJSONObject("fields"), true);
                entry.setItemType(rowType);
                type.addProperty(entry);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean withId) {
        if (withId && (fields == null || !fields.containsKey("id"))) {
            type.addProperty(new DynamicProperty("id", null, "long", null, false, null));
        }
        if (fields == null) {
            return;
        }
        for (String fieldName : fields.keySet()) {
            Object spec = fields.get(fieldName);
            JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String fullType = spec instanceof String ? (String) spec : field.getString("type");
            int colon = fullType.indexOf(':');
            String kind = colon < 0 ? fullType : fullType.substring(0, colon);
            String ref = colon < 0 ? null : fullType.substring(colon + 1);
            DynamicProperty property = new DynamicProperty(fieldName, field.getString("name"), kind, ref,
                    field.getBooleanValue("mustInput"), field.get("default"));
            if ("mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(fieldName, field.getString("name"));
                rowType.addProperty(new DynamicProperty("id", null, "long", null, false, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", null, "basedata", ref, false, null));
                property.setItemType(rowType);
            }
            type.addProperty(property);
        }
    }
}
