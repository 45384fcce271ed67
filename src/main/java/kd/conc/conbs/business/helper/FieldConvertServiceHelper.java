/*
 * Applies a field-conversion rule read from the classpath resource fieldconvert/<ruleName>.json.
 * The rule's "set" object maps field keys to values: the bills with the given ids are loaded with
 * just those fields, every bill gets the same values, and all are saved together.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 字段转换服务：按转换规则(fieldconvert/规则标识.json)给单据字段赋值并保存
 */
public class FieldConvertServiceHelper {
    /**
     * 对单据执行字段转换
     *
     * @param ids       单据id
     * @param entity    单据实体
     * @param appOrTpl  规则所属应用或模板
     * @param ruleName  转换规则标识
     */
    public static void convert(Set<Long> ids, String entity, String appOrTpl, String ruleName) {
        JSONObject rule = readRule(ruleName);
        JSONObject setting = rule.getJSONObject("set");
        // The fields selected are exactly the keys of the rule's "set" object.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, String.join(",", setting.keySet()),
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            for (String field : setting.keySet()) {
                // Values are assigned as parsed from JSON, without conversion to the field's type.
                bill.set(field, setting.get(field));
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static JSONObject readRule(String ruleName) {
        String resource = "fieldconvert/" + ruleName + ".json";
        // Try-with-resources closes the stream. A missing resource raises
        // IllegalArgumentException, and a read failure is wrapped in IllegalStateException.
        try (InputStream in = FieldConvertServiceHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no field convert rule " + ruleName);
            }
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
