/*
 * Returns a field's display name in the current locale, or the field key itself when the bill's
 * type has no such property.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 数据包帮助类
 */
public class DynamicObjectHelper {
    /**
     * 获取单据属性的显示名称
     *
     * @param entity       单据
     * @param propertyName 属性标识
     * @return 显示名称，属性不存在时返回属性标识
     */
    public static String getPropertyDisplayName(DynamicObject entity, String propertyName) {
        DynamicProperty property = entity.getDataEntityType().getProperty(propertyName);
        return property == null ? propertyName : property.getDisplayName().getLocaleValue();
    }
}
