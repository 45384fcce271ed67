// The platform stand-in's in-memory store, one per JVM. Save assigns ids to bills and entry rows
// and seq to rows, stamps create/modify time and user, and keeps a copy; reads hand out copies. The
// host, the example and tests load records into it from JSON data files.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        DynamicObjectType type = bill.getDataEntityType();
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        if (type.getProperty("createtime") != null && bill.get("createtime") == null) {
            bill.set("createtime", now);
        }
        if (type.getProperty("creator") != null && bill.get("creator_id") == null && userId != 0L) {
            bill.set("creator", userId);
        }
        if (type.getProperty("modifytime") != null) {
            bill.set("modifytime", now);
        }
        if (type.getProperty("modifier") != null && userId != 0L) {
            bill.set("modifier", userId);
        }
        table(type.getName()).put(bill.getPkValue(), bill.copy());
    }

    private static void assignIds(DynamicObject object) {
        if (object.getPkValue() == null || Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", NEXT_ID.incrementAndGet());
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.isEntry()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                    assignIds(rows.get(i));
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject find(String entityName, Object id) {
        if (id instanceof Number) {
            id = ((Number) id).longValue();
        }
        DynamicObject stored = table(entityName).get(id);
        return stored == null ? null : stored.copy();
    }

    /** Copies of every stored record of the entity, in the order they were first stored. */
    public static List<DynamicObject> all(String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            result.add(stored.copy());
        }
        return result;
    }

    public static void delete(String entityName, Collection<?> ids) {
        for (Object id : ids) {
            table(entityName).remove(id instanceof Number ? ((Number) id).longValue() : id);
        }
    }

    /** Forgets every record. */
    public static void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    /**
     * Loads a classpath JSON data file shaped {"entity": [record, ...]}: fields by name, basedata as
     * ids, entries as arrays of rows. Records keep their ids.
     */
    public static void loadData(String resource) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + resource);
            }
            JSONObject data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            for (String entityName : data.keySet()) {
                for (Object record : data.getJSONArray(entityName)) {
                    DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                    fill(bill, (JSONObject) record);
                    save(bill);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject object, JSONObject record) {
        for (String key : record.keySet()) {
            DynamicProperty property = object.getDataEntityType().getProperty(key);
            Object value = record.get(key);
            if (property != null && property.getItemType() != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    DynamicObject newRow = rows.addNew();
                    if (row instanceof JSONObject) {
                        fill(newRow, (JSONObject) row);
                    } else {
                        newRow.set("fbasedataid", row);
                    }
                }
            } else {
                object.set(key, value);
            }
            if ("id".equals(key) && value instanceof Number) {
                NEXT_ID.accumulateAndGet(((Number) value).longValue(), Math::max);
            }
        }
    }
}
