/*
 * Sums entry-row amounts into header totals, one total per header field of the mapping, and leaves
 * out rows whose change type marks them as deleted.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 金额计算帮助类
 */
public class AmountHelper {
    /**
     * 分录删除行的变更类型
     */
    private static final String CHANGE_TYPE_DELETE = "C";

    /**
     * 按映射汇总分录字段到表头字段
     *
     * @param entity          单据
     * @param fieldMapping    表头字段 -> 分录字段
     * @param entryName       分录标识
     * @param changeTypeField 分录变更类型字段，变更类型为删除的行不参与汇总
     * @return 表头字段 -> 合计值
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject entity, Map<String, String> fieldMapping,
                                                          String entryName, String changeTypeField) {
        // Every header field starts at zero, so each one is in the result even when the entry has
        // no rows.
        Map<String, BigDecimal> result = new HashMap<>(fieldMapping.size() << 1);
        for (String headField : fieldMapping.keySet()) {
            result.put(headField, BigDecimal.ZERO);
        }
        for (DynamicObject row : entity.getDynamicObjectCollection(entryName)) {
            // 变更删除的行不汇总
            if (changeTypeField != null && CHANGE_TYPE_DELETE.equals(row.getString(changeTypeField))) {
                continue;
            }
            for (Map.Entry<String, String> mapping : fieldMapping.entrySet()) {
                // Each row's value goes through BigDecimalUtil.getNotNull before it is added. For
                // example, mapping totalallamount to amountandtax over rows of 1000 and 500 gives
                // 1500; if the 500 row has change type C, the total is 1000.
                BigDecimal amount = BigDecimalUtil.getNotNull(row.getBigDecimal(mapping.getValue()));
                result.put(mapping.getKey(), result.get(mapping.getKey()).add(amount));
            }
        }
        return result;
    }
}
