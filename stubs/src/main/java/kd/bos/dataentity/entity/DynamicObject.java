// Stand-in of the platform's data object: values by property of its type. Basedata values are kept
// as ids until read, then read through the store (the stored record). Dotted paths read through
// basedata; "x_id" answers the id of basedata x; an unknown property throws.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A new object with the defaults of its type. */
    public DynamicObject(DynamicObjectType type) {
        this(type, true);
    }

    private DynamicObject(DynamicObjectType type, boolean withDefaults) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            String kind = property.getKind();
            if (property.getItemType() != null) {
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType()));
            } else if (withDefaults && property.getDefaultValue() != null) {
                Object spec = property.getDefaultValue();
                if ("@currentUser".equals(spec)) {
                    spec = RequestContext.get().getCurrUserId();
                } else if ("@currentOrg".equals(spec)) {
                    spec = RequestContext.get().getOrgId();
                }
                set(property.getName(), spec);
            } else if (withDefaults && "decimal".equals(kind)) {
                values.put(property.getName(), BigDecimal.ZERO);
            } else if (withDefaults && "boolean".equals(kind)) {
                values.put(property.getName(), Boolean.FALSE);
            }
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        if (name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
            if (property != null && property.isBasedata()) {
                Object value = values.get(property.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        throw new IllegalArgumentException("property " + name + " is not in " + type.getName());
    }

    private Object read(DynamicProperty property) {
        Object value = values.get(property.getName());
        if (value == null || value instanceof DynamicObject || !property.isBasedata()) {
            return value;
        }
        String entity = property.getRef();
        if ("itemclass".equals(property.getKind())) {
            entity = getString(entity);
            if (entity == null || entity.trim().isEmpty()) {
                return null;
            }
        }
        DynamicObject record = DataStore.find(entity, value);
        if (record == null) {
            record = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity), false);
            record.values.put("id", value);
        }
        values.put(property.getName(), record);
        return record;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException("property " + name + " is not in " + type.getName());
        }
        if (property.getItemType() != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(property.getName());
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        values.put(property.getName(), convert(property, value));
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "long":
                return value instanceof Long ? value : toNumber(value).longValue();
            case "int":
                return value instanceof Integer ? value : toNumber(value).intValue();
            case "boolean":
                return value instanceof Boolean ? value : toBoolean(value);
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "basedata":
            case "itemclass":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue() == 0L ? null : ((Number) value).longValue();
                }
                return value.toString().isEmpty() ? null : value;
            default:
                return value;
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : toNumber(value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : toNumber(value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : toNumber(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && toBoolean(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * A deep copy, basedata kept as ids so that they are read again through the store. The store
     * keeps such copies and hands out such copies.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type, false);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
