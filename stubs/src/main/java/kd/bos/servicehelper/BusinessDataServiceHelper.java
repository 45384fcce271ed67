// Stand-in of the platform's business data service: whole bills (copies) from the in-memory store;
// the select fields are not needed there and are ignored.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.QueryEngine;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        // Only the type's name is used, so the bills come back whole in the entity's full type,
        // where the platform loads them in the type passed, which may carry only some of the
        // fields.
        return QueryEngine.load(type.getName(), new QFilter[]{new QFilter("id", "in", pks)})
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> bills = QueryEngine.load(entityName, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return DataStore.find(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : QueryEngine.load(entityName, filters)) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }
}
