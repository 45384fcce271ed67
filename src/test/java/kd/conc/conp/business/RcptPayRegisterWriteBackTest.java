/*
 * Exercises the write-back from receipt and payment registers to the perform plans of
 * mscon_performplanin in the stub store. Registers are built in memory and passed through
 * RcptPayRegisterHelper.invokeWriteBack, and then the stored register and plan amounts are read
 * back. Register type A raises plan totals and type B lowers them. The tests cover summed and
 * per-row write-back, overwrite, each refusal reason, batches and the register total.
 */
package kd.conc.conp.business;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.conc.conp.TestData;
import kd.conc.conp.business.helper.RcptPayRegisterHelper;

class RcptPayRegisterWriteBackTest {
    private static final String IN = "mscon_performplanin";
    private static final String REG = "mscon_rcptpayregister";

    @BeforeEach
    void setUp() {
        // Starts each test with user 201 and the plans from data/wb.json, such as 801 and 803, in
        // a clean store.
        TestData.reset(201L, "data/wb.json");
    }

    /** A register; each row is {corebillentity, corebillid, corebillentryid, rcptpayramount, isprepay}. */
    private static DynamicObject register(String type, boolean overwb, Object[]... rows) {
        // The header flags registertype and overwb are set directly; calling with no rows gives a
        // register whose payment entry is empty.
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject(REG);
        reg.set("registertype", type);
        reg.set("overwb", overwb);
        for (Object[] row : rows) {
            DynamicObject entryRow = reg.getDynamicObjectCollection("paymententry").addNew();
            entryRow.set("corebillentity", row[0]);
            entryRow.set("corebillid", row[1]);
            entryRow.set("corebillentryid", row[2]);
            entryRow.set("rcptpayramount", row[3]);
            entryRow.set("isprepay", row[4]);
        }
        return reg;
    }

    private static Object[] row(String entity, long billId, long entryId, String amount, boolean prepay) {
        return new Object[]{entity, billId, entryId, amount, prepay};
    }

    /** Writes back as other modules do and returns the stored register. */
    private static DynamicObject writeBack(DynamicObject reg) {
        // Each call must yield exactly one stored id. The register is then read back from the
        // store so that its write-back status and reason can be checked.
        List<Object> ids = RcptPayRegisterHelper.invokeWriteBack(Collections.singletonList(reg));
        assertEquals(1, ids.size());
        return DataStore.find(REG, ids.get(0));
    }

    private static String amount(long planId, String field) {
        // stripTrailingZeros followed by toPlainString lets amounts be compared as text whatever
        // their scale, so 150.00 reads as "150".
        return DataStore.find(IN, planId).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static List<String> rows(long planId, String field) {
        // Numbers are normalised the same way; other fields, such as the row status, are read as
        // text.
        return DataStore.find(IN, planId).getDynamicObjectCollection("performentry").stream()
                .map(r -> r.get(field) instanceof BigDecimal ? r.getBigDecimal(field).stripTrailingZeros().toPlainString() : r.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void notByRowAReceiptRaisesThePlanTotalsAPaymentLowersThemAndNothingIsWrittenTwice() {
        // A receipt of 100 prepaid plus 50 gives a paid total of 150, of which 100 is prepaid.
        DynamicObject reg = writeBack(register("A", false, row(IN, 801L, 0L, "100", true), row(IN, 801L, 0L, "50", false)));
        assertEquals("A", reg.getString("wbstatus"));
        assertEquals("150", amount(801L, "paidallamount"));
        assertEquals("100", amount(801L, "paidpreallamount"));

        // Writing the same register back a second time leaves the total at 150.
        writeBack(reg);
        assertEquals("150", amount(801L, "paidallamount"));

        // A payment of 100 prepaid plus 20 takes the total to 150 - 120 = 30 and the prepaid
        // amount to 100 - 100 = 0.
        writeBack(register("B", false, row(IN, 801L, 0L, "100", true), row(IN, 801L, 0L, "20", false)));
        assertEquals("30", amount(801L, "paidallamount"));
        assertEquals("0", amount(801L, "paidpreallamount"));
    }

    @Test
    void byRowEachRowAddsToItsPlanRowAndTheHeaderIsTheSumOfTheRows() {
        // Rows 851 and 852 of plan 803 receive 100 and 50, and its third row stays at 0.
        writeBack(register("A", false, row(IN, 803L, 851L, "100", false), row(IN, 803L, 852L, "50", false)));
        assertEquals(asList("100", "50", "0"), rows(803L, "paidamount"));
        // Only the first two rows' statuses are checked; the untouched third row is left out.
        assertEquals(asList("C", "B"), rows(803L, "performentrystatus").subList(0, 2));
        // The header total 150 is 100 + 50 + 0, the sum of the rows. The prepaid header is
        // asserted as 100 even though no register row is flagged prepaid.
        assertEquals("150", amount(803L, "paidallamount"));
        assertEquals("100", amount(803L, "paidpreallamount"));
    }

    @Test
    void overwriteReplacesTheTotalsAndByRowSpreadsThemOverTheConfirmedAmounts() {
        writeBack(register("A", false, row(IN, 801L, 0L, "100", false)));
        // With overwb on, the totals become 30 + 70 = 100 and prepaid 30, replacing the earlier
        // 100 instead of adding to it.
        writeBack(register("A", true, row(IN, 801L, 0L, "30", true), row(IN, 801L, 0L, "70", false)));
        assertEquals("100", amount(801L, "paidallamount"));
        assertEquals("30", amount(801L, "paidpreallamount"));

        // An overwrite with no row id on a per-row plan spreads 250 over its rows as 100, 80 and
        // 70, and the header becomes their sum.
        writeBack(register("A", true, row(IN, 803L, 0L, "250", false)));
        assertEquals(asList("100", "80", "70"), rows(803L, "paidamount"));
        assertEquals("250", amount(803L, "paidallamount"));
    }

    @Test
    void eachRefusalMarksTheRegisterFailedWithItsReasonAndChangesNoPlan() {
        String badId = "收付款记录的明细分录行存在核心单据ID为空或者不正确的情况，反写失败。";
        String badRow = "当“按计划行登记”开启且“覆盖反写”关闭时，收付款记录的明细分录行存在核心单据行ID为空或者不正确的情况，反写失败。";
        // LinkedHashMap keeps the cases in insertion order, so they run one after another against
        // the same store.
        Map<DynamicObject, String> cases = new LinkedHashMap<>();
        // A register with no payment rows at all.
        cases.put(register("A", false), "收付款记录款项明细为空，反写失败。");
        // An unknown plan id of 999 and a blank entity name both produce the core-bill-id reason.
        cases.put(register("A", false, row(IN, 999L, 0L, "10", false)), badId);
        cases.put(register("A", false, row("", 801L, 0L, "10", false)), badId);
        cases.put(register("A", false, row(IN, 804L, 0L, "10", false)), "收付款记录的上游履约单中存在合同类型为空的情况，反写失败。");
        cases.put(register("A", false, row(IN, 805L, 0L, "10", false)), "收付款记录的上游履约单中存在履约类型为空的情况，反写失败。");
        // Register type C is neither receipt nor payment.
        cases.put(register("C", false, row(IN, 801L, 0L, "10", false)), "收付款记录中存在登记类型和收付方向异常的情况，反写失败。");
        // A payment of 10 against plan 801, which has nothing paid, would leave a negative total.
        cases.put(register("B", false, row(IN, 801L, 0L, "10", false)), "收付款记录反写履约单时，反写后的履约单计划分录行或单头的反写字段出现负数，反写失败。");
        // Without overwrite, plan 803 needs a valid row id, so both row id 0 and row id 821 are
        // refused.
        cases.put(register("A", false, row(IN, 803L, 0L, "10", false)), badRow);
        cases.put(register("A", false, row(IN, 803L, 821L, "10", false)), badRow);
        for (Map.Entry<DynamicObject, String> refusal : cases.entrySet()) {
            DynamicObject reg = writeBack(refusal.getKey());
            // Each refused register is stored with status B and its reason.
            assertEquals(asList("B", refusal.getValue()), asList(reg.getString("wbstatus"), reg.getString("wbfailreason")));
        }
        // After all the refusals the plans are still at zero, so no refusal wrote anything.
        assertEquals("0", amount(801L, "paidallamount"));
        assertEquals(asList("0", "0", "0"), rows(803L, "paidamount"));

        // a refused register leaves no trace on a plan that a later register of the same batch writes back
        DynamicObject refused = register("B", false, row(IN, 801L, 0L, "100", false));
        // The create times give the two registers a set order. The refused payment of 100 against
        // the empty plan would go negative, yet the receipt of 300 still lands as exactly 300.
        refused.set("createtime", new Date(1000L));
        DynamicObject later = register("A", false, row(IN, 801L, 0L, "300", false));
        later.set("createtime", new Date(2000L));
        // Both registers go in one call, so one refusal must neither block nor distort the other.
        RcptPayRegisterHelper.invokeWriteBack(asList(refused, later));
        assertEquals(asList("B", "A"), asList(DataStore.find(REG, refused.getPkValue()).getString("wbstatus"),
                DataStore.find(REG, later.getPkValue()).getString("wbstatus")));
        assertEquals("300", amount(801L, "paidallamount"));
    }

    @Test
    void afterAWriteBackUpdateStatusMarksAPlanPaidInFullPerformed() {
        // The status update happens inside the write-back call itself; the test makes no further
        // call before checking it.
        writeBack(register("A", false, row(IN, 801L, 0L, "1500", false)));
        assertEquals("C", DataStore.find(IN, 801L).getString("performstatus"));
    }

    @Test
    void calcTotalAmountSumsThePaymentRows() {
        DynamicObject reg = register("A", false, row(IN, 801L, 0L, "100.00", false), row(IN, 801L, 0L, "50.50", false));
        // Rows of 100.00 and 50.50 sum to 150.50, and toPlainString confirms that the two-place
        // scale is kept.
        RcptPayRegisterHelper.calcTotalAmount(reg);
        assertEquals("150.50", reg.getBigDecimal("registeramount").toPlainString());
    }
}
