/*
 * Keeps a bill's margin amount and margin rate consistent with its tax-inclusive total. One method
 * derives the amount from the rate and the other derives the rate from the amount. Both read a
 * missing number as zero through BigDecimalUtil.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 付款履约计划帮助类
 */
public class OutPerformHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 保证金金额 = 总金额(含税) × 保证金比例 / 100，按结算币别金额精度舍入
     */
    public static void calcMarginAmount(DynamicObject bill) {
        BigDecimal total = BigDecimalUtil.getNotNull(bill.getBigDecimal("totalallamount"));
        BigDecimal rate = BigDecimalUtil.getNotNull(bill.getBigDecimal("marginrate"));
        // Example: a total of 1000 and a rate of 10 give 1000 × 10 / 100 = 100, rounded half-up to
        // the settlement currency's amount precision.
        bill.set("marginamount", total.multiply(rate).divide(HUNDRED, getAmtPrecision(bill), RoundingMode.HALF_UP));
    }

    /**
     * 保证金比例 = 保证金金额 / 总金额(含税) × 100，总金额为0时比例为0
     */
    public static void calcMarginRate(DynamicObject bill) {
        BigDecimal total = BigDecimalUtil.getNotNull(bill.getBigDecimal("totalallamount"));
        BigDecimal amount = BigDecimalUtil.getNotNull(bill.getBigDecimal("marginamount"));
        // Guards the divide below, which would throw ArithmeticException on a zero total.
        if (total.signum() == 0) {
            bill.set("marginrate", BigDecimal.ZERO);
            return;
        }
        // The rate always keeps 2 places whatever the currency, so 250 × 100 / 1000 gives 25.00. A
        // round trip can drift: a total of 300 and an amount of 100 give a rate of 33.33, which
        // calcMarginAmount turns back into 99.99.
        bill.set("marginrate", amount.multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP));
    }

    /**
     * 结算币别的金额精度，未选币别时按2位
     */
    private static int getAmtPrecision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        // Without a settlement currency the amount is rounded to 2 places.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
