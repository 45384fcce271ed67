/*
 * Decides whether a field-change event carries a real change, so that change handlers can ignore
 * events that only reload the same record or rescale a number.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    /**
     * 值是否真正变化：基础资料按主键比较，数值按大小比较
     */
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // Basedata values are reduced to their primary keys, so the same record loaded twice does
        // not count as a change.
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject) oldValue).getPkValue();
        }
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        // compareTo ignores scale, so 1.0 to 1.00 is no change. A number against null falls
        // through to Objects.equals and counts as changed, while null to null does not.
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return !Objects.equals(oldValue, newValue);
    }
}
