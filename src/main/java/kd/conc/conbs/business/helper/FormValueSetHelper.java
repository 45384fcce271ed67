/*
 * Writes text values into a form's model by field kind. Head values go straight to fields; entry
 * values are lists filled row by row, with rows added as needed. Keys may carry a dot, and the
 * part after it names the property used to find a base data record, defaulting to name. Any value
 * that cannot be converted is skipped, leaving the field as it was.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 将文本值按字段类型填入单据：文本原样，数值和日期解析后填入，基础资料按点分键（如parta.name）查找记录后填入
 */
public class FormValueSetHelper {

    /**
     * Patterns are tried in this order, and the first one that parses wins.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy年MM月dd日", "yyyy.MM.dd"};

    /**
     * 填充表头，值无法转换的字段不填
     */
    public static void fillBillHead(Map<String, String> headValueMap, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType entityType = model.getDataEntityType();
        for (Map.Entry<String, String> entry : headValueMap.entrySet()) {
            // "parta.name" gives field parta, looked up by name; a key without a dot also looks up
            // by name.
            String[] keys = entry.getKey().split("\\.");
            DynamicProperty property = entityType.getProperty(keys[0]);
            // Keys that are not properties of the bill are ignored.
            if (property == null) {
                continue;
            }
            Object value = toFieldValue(property, keys.length > 1 ? keys[1] : "name", entry.getValue(), model);
            if (value != null) {
                model.setValue(keys[0], value);
            }
        }
    }

    /**
     * 填充分录，各字段的值按顺序填入分录行，行数不足时新增行
     */
    public static void fillBillEntry(Map<String, List<String>> entryValueMap, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType entityType = model.getDataEntityType();
        for (Map.Entry<String, List<String>> entry : entryValueMap.entrySet()) {
            String[] keys = entry.getKey().split("\\.");
            // The key names a field, and findEntryOf finds the entry that holds it.
            DynamicProperty entryProperty = entityType.findEntryOf(keys[0]);
            if (entryProperty == null) {
                continue;
            }
            DynamicProperty property = entryProperty.getItemType().getProperty(keys[0]);
            List<String> values = entry.getValue();
            // List position is row index. For example, three values and one existing row create
            // two new rows, and values fill rows 0, 1 and 2.
            for (int row = 0; row < values.size(); row++) {
                if (row >= model.getEntryRowCount(entryProperty.getName())) {
                    model.createNewEntryRow(entryProperty.getName());
                }
                Object value = toFieldValue(property, keys.length > 1 ? keys[1] : "name", values.get(row), model);
                if (value != null) {
                    model.setValue(keys[0], value, row);
                }
            }
        }
    }

    /**
     * 文本转换为字段值，无法转换时返回null；基础资料返回按属性查到的记录id，
     * 多类别基础资料的实体取自其类型字段
     */
    private static Object toFieldValue(DynamicProperty property, String refProperty, String text, IDataModel model) {
        // Blank text is never written.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        switch (property.getKind()) {
            case "text":
                return text;
            case "long":
            case "int":
            case "decimal":
                // 去掉千分位、币种及单位等非数字字符
                String number = text.replaceAll("[^0-9.\\-]", "");
                if (number.isEmpty()) {
                    return null;
                }
                BigDecimal decimal;
                try {
                    decimal = new BigDecimal(number);
                } catch (NumberFormatException e) {
                    return null;
                }
                if ("int".equals(property.getKind())) {
                    // intValue drops any fraction, so "12.7" gives 12.
                    return decimal.intValue();
                }
                return "long".equals(property.getKind()) ? (Object) decimal.longValue() : decimal;
            case "date":
                for (String pattern : DATE_PATTERNS) {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    // Non-lenient parsing rejects out-of-range months and days instead of rolling
                    // them over. DateFormat.parse(String) accepts text whose start matches, so
                    // trailing text is ignored.
                    format.setLenient(false);
                    try {
                        return format.parse(text.trim());
                    } catch (ParseException e) {
                        // 尝试下一个格式
                    }
                }
                return null;
            case "basedata":
            case "itemclass":
                // Base data takes its entity from the property's ref; item class reads the entity
                // name from the type field named by the ref.
                String entityName = "basedata".equals(property.getKind()) ? property.getRef() : (String) model.getValue(property.getRef());
                if (StringUtils.isEmpty(entityName)) {
                    return null;
                }
                DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id",
                        new QFilter[]{new QFilter(refProperty, "=", text.trim())});
                // When several records match, the first row returned is used.
                return rows.isEmpty() ? null : rows.get(0).get("id");
            default:
                return null;
        }
    }
}
