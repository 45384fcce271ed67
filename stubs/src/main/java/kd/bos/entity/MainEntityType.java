// Stand-in of the platform's main entity type: a bill or basedata type built from its metadata
// file, which it keeps for the runtime (operations, controls, plug-ins).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(String name, String displayName, JSONObject meta) {
        super(name, displayName);
        this.meta = meta;
    }

    /** The merged metadata: fields, entries, controls, plug-ins and operations. */
    public JSONObject getMeta() {
        return meta;
    }

    /** A property of the bill, an entry, or a field of one of its entries. */
    public IDataEntityProperty findProperty(String propertyName) {
        DynamicProperty property = getProperty(propertyName);
        if (property != null) {
            return property;
        }
        for (DynamicProperty entry : getProperties()) {
            if (entry.isEntry() && entry.getItemType().getProperty(propertyName) != null) {
                return entry.getItemType().getProperty(propertyName);
            }
        }
        return null;
    }

    /** The entry that holds a field of that name, or null when it is a header field. */
    public DynamicProperty findEntryOf(String propertyName) {
        if (getProperty(propertyName) != null) {
            return null;
        }
        for (DynamicProperty entry : getProperties()) {
            if (entry.isEntry() && entry.getItemType().getProperty(propertyName) != null) {
                return entry;
            }
        }
        return null;
    }
}
