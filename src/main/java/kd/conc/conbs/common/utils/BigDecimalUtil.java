/*
 * Null-tolerant BigDecimal comparisons: every argument passes through getNotNull, so null counts
 * as zero and lessThan(null, 1) is true.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;

/**
 * 金额比较工具，null 按 0 处理
 */
public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static BigDecimal getNotNull(BigDecimal value) {
        return value == null ? ZERO : value;
    }

    public static boolean lessThan(BigDecimal left, BigDecimal right) {
        // compareTo ignores scale, so 1.0 and 1.00 compare equal here and notEquals returns false
        // for them.
        return getNotNull(left).compareTo(getNotNull(right)) < 0;
    }

    public static boolean largeThan(BigDecimal left, BigDecimal right) {
        return getNotNull(left).compareTo(getNotNull(right)) > 0;
    }

    public static boolean notEquals(BigDecimal left, BigDecimal right) {
        return getNotNull(left).compareTo(getNotNull(right)) != 0;
    }
}
