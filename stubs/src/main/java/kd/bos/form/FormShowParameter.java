// Stand-in for the platform's form show parameter: the form to show, its page id and the custom
// parameters the opener passes; read back from JSON with fastjson.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

public class FormShowParameter {
    private String formId;
    private String pageId = UUID.randomUUID().toString();
    private Map<String, Object> customParams = new HashMap<>();

    public static FormShowParameter fromJsonString(String json) {
        return JSON.parseObject(json, FormShowParameter.class);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
