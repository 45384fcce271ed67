/*
 * Builds an extraction request from entity metadata and sends it to ExtractServer, then reads task
 * results back. Header fields go into textFields and entry fields into tableFields, each mapping a
 * field key to its display name, which is what the extractor searches for. Base data and item
 * class fields use "key.name", the dotted form FormValueSetHelper splits when filling values back
 * in. queryExtractTask copies status and msg, and wraps the values in an ExtractResult only on
 * success.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.ExtractServer;
import kd.conc.conbs.common.pojo.extract.ExtractResult;

/**
 * 智能提取服务：按单据字段的显示名称从合同附件中提取合同要素
 */
public class ExtractServiceHelper {

    /**
     * 创建提取任务，返回status（success/error）、data（任务id）、msg；
     * 提取的要素为单据表头及分录中有显示名称的字段，基础资料按名称提取（如parta.name）
     */
    public static Map<String, Object> createExtractTask(String url, String entityName, Object pkValue, Map<String, Object> params) {
        // LinkedHashMap keeps the fields in metadata order in the request.
        Map<String, String> textFields = new LinkedHashMap<>();
        Map<String, String> tableFields = new LinkedHashMap<>();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityName);
        for (DynamicProperty property : entityType.getProperties()) {
            // Entry properties are expanded one level; their row fields go to tableFields rather
            // than textFields.
            if (property.isEntry()) {
                for (DynamicProperty entryProperty : property.getItemType().getProperties()) {
                    putExtractField(tableFields, entryProperty);
                }
            } else {
                putExtractField(textFields, property);
            }
        }
        Map<String, Object> request = new HashMap<>();
        request.put("url", url);
        request.put("entityName", entityName);
        request.put("billId", pkValue);
        request.put("params", params);
        request.put("textFields", textFields);
        request.put("tableFields", tableFields);
        return ExtractServer.createTask(request);
    }

    /**
     * 查询提取任务，返回status（running/success/error）、data（成功时的提取结果）、msg
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryExtractTask(String taskId) {
        Map<String, Object> response = ExtractServer.queryTask(taskId);
        Map<String, Object> result = new HashMap<>();
        result.put("status", response.get("status"));
        result.put("msg", response.get("msg"));
        // Running and error responses carry only status and msg; data is set only on "success".
        if ("success".equals(response.get("status"))) {
            // The value maps are cast unchecked; they are expected to be field key to list of
            // strings.
            result.put("data", new ExtractResult((Map<String, List<String>>) response.get("textValues"),
                    (Map<String, List<String>>) response.get("tableValues")));
        }
        return result;
    }

    private static void putExtractField(Map<String, String> fields, DynamicProperty property) {
        String displayName = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        // 未设置显示名称的字段不提取
        if (StringUtils.isEmpty(displayName) || displayName.equals(property.getName())) {
            return;
        }
        // Only the listed kinds are extracted; every other kind is left out.
        switch (property.getKind()) {
            case "text":
            case "long":
            case "int":
            case "decimal":
            case "date":
                fields.put(property.getName(), displayName);
                break;
            case "basedata":
            case "itemclass":
                fields.put(property.getName() + ".name", displayName);
                break;
            default:
                break;
        }
    }
}
