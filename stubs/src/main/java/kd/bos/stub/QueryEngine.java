// The platform stand-in's query evaluation over the store. A condition on an entry field matches a
// bill when one row of that entry satisfies the whole filter; a flat query gives one row per bill,
// or per entry row when an entry field is selected, named by the selected strings, basedata as ids.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryEngine {

    /** Whole bills (copies) that pass every filter. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entityName)) {
            if (matches(bill, filters, Collections.emptyMap())) {
                result.add(bill);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> fields = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName, null);
        for (String field : selectFields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] pathAndName = field.split("(?i)\\s+as\\s+");
            String name = pathAndName.length > 1 ? pathAndName[1].trim() : field;
            fields.add(new String[]{pathAndName[0].trim(), name});
            rowType.addProperty(new DynamicProperty(name, null, "any", null, false, null));
            String entry = entryOf(type, pathAndName[0].trim());
            if (entry != null) {
                entries.add(entry);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject bill : DataStore.all(entityName)) {
            for (Map<String, DynamicObject> rows : combinations(bill, new ArrayList<>(entries))) {
                if (!matches(bill, filters, rows)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] field : fields) {
                    flat.set(field[1], resolve(bill, rows, field[0]));
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> fixedRows) {
        if (filters == null) {
            return true;
        }
        MainEntityType type = (MainEntityType) bill.getDataEntityType();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            Set<String> entries = new LinkedHashSet<>();
            collectEntries(type, filter, entries);
            entries.removeAll(fixedRows.keySet());
            boolean any = false;
            for (Map<String, DynamicObject> rows : combinations(bill, new ArrayList<>(entries))) {
                rows.putAll(fixedRows);
                if (evaluate(bill, rows, filter)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static List<Map<String, DynamicObject>> combinations(DynamicObject bill, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> combination : result) {
                if (rows.isEmpty()) {
                    next.add(combination);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> extended = new HashMap<>(combination);
                    extended.put(entry, row);
                    next.add(extended);
                }
            }
            result = next;
        }
        return result;
    }

    private static void collectEntries(MainEntityType type, QFilter filter, Set<String> entries) {
        if (filter.getConstant() == null) {
            String entry = entryOf(type, filter.getProperty());
            if (entry != null) {
                entries.add(entry);
            }
            if (filter.isField() && (entry = entryOf(type, (String) filter.getValue())) != null) {
                entries.add(entry);
            }
        }
        for (Object[] nest : filter.getNests()) {
            collectEntries(type, (QFilter) nest[1], entries);
        }
    }

    /** The entry a path reads, or null for a header path; an unknown field throws. */
    private static String entryOf(MainEntityType type, String path) {
        String head = path.split("\\.")[0];
        DynamicProperty property = type.getProperty(head);
        if (property != null) {
            return property.isEntry() ? head : null;
        }
        if (head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) != null) {
            return null;
        }
        DynamicProperty entry = type.findEntryOf(head);
        if (entry == null) {
            throw new IllegalArgumentException("field " + path + " is not in " + type.getName());
        }
        return entry.getName();
    }

    private static boolean evaluate(DynamicObject bill, Map<String, DynamicObject> rows, QFilter filter) {
        boolean result;
        if (filter.getConstant() != null) {
            result = filter.getConstant();
        } else {
            Object right = filter.isField() ? resolve(bill, rows, (String) filter.getValue()) : filter.getValue();
            result = compare(resolve(bill, rows, filter.getProperty()), filter.getCP(), right);
        }
        for (Object[] nest : filter.getNests()) {
            boolean next = evaluate(bill, rows, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The value at a path of a bill, entry fields read from the given rows, basedata as ids. */
    public static Object resolve(DynamicObject bill, Map<String, DynamicObject> rows, String path) {
        MainEntityType type = (MainEntityType) bill.getDataEntityType();
        String entry = entryOf(type, path);
        DynamicObject holder = bill;
        if (entry != null) {
            holder = rows.get(entry);
            if (holder == null) {
                return null;
            }
            if (type.getProperty(path.split("\\.")[0]) != null) {
                int dot = path.indexOf('.');
                path = dot < 0 ? "id" : path.substring(dot + 1);
            }
        }
        Object value = holder.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : toList(right)) {
                    found |= same(left, item);
                }
                return found == "in".equals(cp);
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "like":
                // Every % is removed and the rest is matched anywhere in the text, so "ab%"
                // matches "xab" here, unlike SQL LIKE, where a pattern without a leading % matches
                // only at the start; "_" is taken literally here, while SQL LIKE reads it as any
                // one character.
                return left != null && left.toString().contains(String.valueOf(right).replace("%", ""));
            default:
                int order = order(left, right);
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new UnsupportedOperationException("QFilter operator " + cp);
                }
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object normalize(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left instanceof Boolean || right instanceof Boolean) {
            return bool(left) == bool(right);
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a != null && b != null && a.compareTo(b) == 0;
        }
        return text(left).equals(text(right));
    }

    private static int order(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            return a == null || b == null ? text(left).compareTo(text(right)) : a.compareTo(b);
        }
        return text(left).compareTo(text(right));
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(text(value)) || "true".equals(text(value));
    }

    private static BigDecimal number(Object value) {
        // A null or blank value counts as zero here, so a filter "= 0" matches a null field and
        // "!= 0" does not, unlike SQL, where a comparison with NULL is never true.
        if (value == null || text(value).isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
