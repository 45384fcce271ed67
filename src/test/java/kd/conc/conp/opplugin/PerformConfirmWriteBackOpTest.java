/*
 * Tests for pushing perform plans into confirmation bills and for writing confirmation amounts
 * back to the source plan on save, delete, submit, audit and unaudit. Every test starts from the
 * stored data that setUp reloads. It pushes a plan through push, which runs "push2performconfirm"
 * and loads the confirmations it made from the DataStore. It then edits confirm amounts in memory,
 * runs an operation on the bills through run, and reads the plan back from the store through plan.
 * A refusal is checked two ways: by its joined messages, and by the stored plan amounts staying as
 * they were before the operation.
 */
package kd.conc.conp.opplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;
import kd.conc.conp.TestData;
import kd.conc.conp.business.helper.PerformConfirmHelper;

class PerformConfirmWriteBackOpTest {
    private static final String PLAN_IN = "mscon_performplanin";
    /**
     * The confirmation entity that push makes from PLAN_IN, since push swaps "performplan" for
     * "performcfmplan" in the entity name.
     */
    private static final String CFM_IN = "mscon_performcfmplanin";

    @BeforeEach
    void setUp() {
        // Reloads the store from the same data before every test, so amounts that one test writes
        // back never reach the next test.
        TestData.reset(201L, "data/wb.json");
    }

    /** Pushes a plan as the plan form does (null ids: no selection) and loads the confirmations made. */
    private static DynamicObject[] push(String planEntity, long planId, String objectIds, String planEntryIds) {
        // The selection variables are set only when objectIds is given, so passing null for
        // objectIds also drops planEntryIds. Each value is a bracketed list of entry ids in text
        // form, such as "[821,822]".
        OperateOption option = OperateOption.create();
        if (objectIds != null) {
            option.setVariableValue(PerformConfirmHelper.RELATED_OBJECT_ENTRY_IDS, objectIds);
            option.setVariableValue(PerformConfirmHelper.RELATED_PERFORM_ENTRY_IDS, planEntryIds);
        }
        // Pushes exactly one plan, chosen by its id.
        OperationResult result = OperationServiceHelper.executeOperate("push2performconfirm", planEntity, new Object[]{planId}, option);
        // For example, "mscon_performplanin" gives "mscon_performcfmplanin" and
        // "mscon_performplanout" gives "mscon_performcfmplanout".
        String target = planEntity.replace("performplan", "performcfmplan");
        // The bills are read back from the store rather than taken from the result, so assertions
        // see what the push actually saved.
        return result.getSuccessPkIds().stream().map(id -> DataStore.find(target, id)).toArray(DynamicObject[]::new);
    }

    private static OperationResult run(String key, DynamicObject... bills) {
        // The entity name is taken from the first bill, so callers must pass at least one bill and
        // all bills must be of that same entity.
        return OperationServiceHelper.executeOperate(key, bills[0].getDataEntityType().getName(), bills, OperateOption.create());
    }

    private static String errors(OperationResult result) {
        // Messages are joined with no separator, so an exact comparison against one message,
        // including its trailing "\n", also proves there was no other message.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining());
    }

    private static List<String> column(DynamicObjectCollection rows, String field) {
        // Keeps the stored scale, so 300 reads as "300.00". The values helper below strips the
        // trailing zeros instead, so "300.00" gives "300" and "0.00" gives "0".
        return rows.stream().map(row -> row.getBigDecimal(field).toPlainString()).collect(Collectors.toList());
    }

    private static List<String> values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(row -> row.getBigDecimal(field).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    /** A plan's stored amounts of one entry, without trailing zeros. */
    private static List<String> plan(String entity, long id, String entry, String field) {
        // Loads the plan fresh from the store on every call, so it reflects the latest write-back.
        return values(DataStore.find(entity, id).getDynamicObjectCollection(entry), field);
    }

    private static void setConfirm(DynamicObject cfm, int row, int amount) {
        // The int is turned into a decimal when it is set. The change lives only in this object
        // until an operation such as save runs on it.
        cfm.getDynamicObjectCollection("confirmentry").get(row).set("confirmamount", amount);
    }

    @Test
    void pushMakesTheSelectedPairsAndASecondPushConfirmsOnlyTheRest() {
        // Object row 811 paired with plan rows 821 and 822 makes one bill with two rows: perform
        // amounts 300 and 700, summing to the 1000 total. The org 102 and the source number PIN-1
        // come from the reloaded data.
        DynamicObject[] pushed = push(PLAN_IN, 801L, "[811]", "[821,822]");
        assertEquals(1, pushed.length);
        DynamicObject cfm = pushed[0];
        assertEquals(asList("300.00", "700.00"), column(cfm.getDynamicObjectCollection("confirmentry"), "performamount"));
        assertEquals(asList("0.00", "0.00"), column(cfm.getDynamicObjectCollection("confirmentry"), "confirmedamount"));
        assertEquals("1000.00", cfm.getBigDecimal("totalconfirmamount").toPlainString());
        assertEquals(102L, cfm.getLong("confirmorg.id"));
        assertEquals("PIN-1", cfm.getString("sourcebillno"));

        // Row 0 drops from 300 to 100 and row 1 keeps 700. The next push sees confirmed amounts of
        // 100 and 700 and proposes what is left, 300-100=200 and 700-700=0.
        setConfirm(cfm, 0, 100);
        assertTrue(run("save", cfm).isSuccess());
        DynamicObjectCollection again = push(PLAN_IN, 801L, "[811]", "[821,822]")[0].getDynamicObjectCollection("confirmentry");
        assertEquals(asList("100.00", "700.00"), column(again, "confirmedamount"));
        assertEquals(asList("200", "0"), values(again, "confirmamount"));

        // a third push counts what both earlier confirmations confirmed
        DynamicObjectCollection third = push(PLAN_IN, 801L, "[811]", "[821,822]")[0].getDynamicObjectCollection("confirmentry");
        // The second push's bill was stored with 200 and 0, so confirmed becomes 100+200=300 on
        // row 0 and stays 700 on row 1, leaving 0 and 0 to confirm.
        assertEquals(asList("300.00", "700.00"), column(third, "confirmedamount"));
        assertEquals(asList("0", "0"), values(third, "confirmamount"));
    }

    @Test
    void pushWithoutSelectionPairsEveryObjectRowWithEveryPlanRow() {
        // With no selection the plan's two object rows and two plan rows give four rows. Each
        // row's confirm amount starts at its full perform amount.
        DynamicObject cfm = push("mscon_performplanout", 802L, null, null)[0];
        assertEquals("mscon_performcfmplanout", cfm.getDataEntityType().getName());
        assertEquals(asList("300.00", "700.00", "150.00", "350.00"), column(cfm.getDynamicObjectCollection("confirmentry"), "confirmamount"));
    }

    @Test
    void saveWritesTheDifferenceOfNewEditedAndRemovedRowsAndDeleteTakesAllBack() {
        DynamicObject cfm = push(PLAN_IN, 801L, "[811]", "[821,822]")[0];
        // Pushing alone already wrote back. Both pairs share object row 811, so that row holds
        // 300+700=1000, and plan rows 821 and 822 hold 300 and 700.
        assertEquals(asList("1000", "0"), plan(PLAN_IN, 801L, "objectentry", "objrelatedconfirmamount"));
        assertEquals(asList("300", "700"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));

        // Saving writes only the difference. Row 821 goes from 300 to 250, row 822 loses all 700
        // because its row was removed, and object row 811 goes from 1000 to 250.
        setConfirm(cfm, 0, 250);
        cfm.getDynamicObjectCollection("confirmentry").remove(1);
        assertTrue(run("save", cfm).isSuccess());
        assertEquals(asList("250", "0"), plan(PLAN_IN, 801L, "objectentry", "objrelatedconfirmamount"));
        assertEquals(asList("250", "0"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));

        // Deletes the stored copy of the bill and returns every amount it had written back to the
        // plan.
        assertTrue(run("delete", DataStore.find(CFM_IN, cfm.getPkValue())).isSuccess());
        assertEquals(asList("0", "0"), plan(PLAN_IN, 801L, "objectentry", "objrelatedconfirmamount"));
        assertEquals(asList("0", "0"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));
    }

    @Test
    void anAmountPastAPlanRowLimitIsRefusedWithItsPlanWordingAndNothingIsWritten() {
        DynamicObject cfm = push(PLAN_IN, 801L, "[811]", "[821]")[0];
        // 451 is past the 450 planned on row 821, so the save is refused. Row 821 keeps the 300
        // that the push wrote, which shows none of the 451 was written.
        setConfirm(cfm, 0, 451);
        assertEquals("上游收款履约计划的第1行“关联确认金额”超过收款履约计划的“计划收款金额”，不允许保存。\n", errors(run("save", cfm)));
        assertEquals(asList("300", "0"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));

        // The payment plan gives the same refusal on submit, but with payment wording in the
        // message.
        DynamicObject out = push("mscon_performplanout", 802L, "[831]", "[841]")[0];
        setConfirm(out, 0, 451);
        assertTrue(errors(run("submit", out)).contains("超过付款履约计划的“计划付款金额”，不允许保存。"));
        assertEquals(asList("300", "0"), plan("mscon_performplanout", 802L, "performentry", "relatedconfirmamount"));
    }

    @Test
    void submitRefusesARowWhoseConfirmAndConfirmedExceedItsPerformAmount() {
        DynamicObject cfm = push(PLAN_IN, 801L, "[811]", "[821]")[0];
        // 301 stays under the plan row's 450 limit but exceeds the row's own perform amount of 300
        // plus 0 already confirmed, so it is the submit check that refuses it.
        setConfirm(cfm, 0, 301);
        assertEquals("本次确认金额与已确认金额之和大于履约金额，不允许提交。", errors(run("submit", cfm)));
        // The stored bill stays in status "A", and the plan keeps the 300 from the push.
        assertEquals("A", DataStore.find(CFM_IN, cfm.getPkValue()).getString("billstatus"));
        assertEquals(asList("300", "0"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));
    }

    @Test
    void auditAddsTheConfirmedAmountUnauditTakesItBackAndPastTheLimitIsRefused() {
        DynamicObject cfm = push(PLAN_IN, 801L, "[811]", "[821]")[0];
        // Audit adds the bill's 300 to confirmedamount on both the object row and the plan row.
        // Unaudit of the stored copy takes that 300 back off.
        assertTrue(run("audit", cfm).isSuccess());
        assertEquals(asList("300", "0"), plan(PLAN_IN, 801L, "objectentry", "objconfirmedamount"));
        assertEquals(asList("300", "0"), plan(PLAN_IN, 801L, "performentry", "confirmedamount"));
        assertTrue(run("unaudit", DataStore.find(CFM_IN, cfm.getPkValue())).isSuccess());
        assertEquals(asList("0", "0"), plan(PLAN_IN, 801L, "performentry", "confirmedamount"));

        // meanwhile another confirmation confirmed 200 of the 450 planned
        DynamicObject stored = DataStore.find(PLAN_IN, 801L);
        // Writes 200 straight into the stored plan. A new audit would give 200+300=500, which is
        // past the 450 planned, so the audit is refused and the 200 stays.
        stored.getDynamicObjectCollection("performentry").get(0).set("confirmedamount", 200);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        assertTrue(errors(run("audit", DataStore.find(CFM_IN, cfm.getPkValue())))
                .contains("第1行“已确认金额”超过收款履约计划的“计划收款金额”，不允许审核。"));
        assertEquals(asList("200", "0"), plan(PLAN_IN, 801L, "performentry", "confirmedamount"));
    }

    @Test
    void writeBackFailsWhileAPlanIsLockedElsewhereAndReleasesWhatItTook() {
        // cfm writes back to plan 801 and other writes back to plan 803. Both go into a single
        // save.
        DynamicObject cfm = push(PLAN_IN, 801L, "[811]", "[821]")[0];
        DynamicObject other = push(PLAN_IN, 803L, null, null)[0];
        setConfirm(cfm, 0, 200);
        // The lock key is "mpscmm/mscon/perform/" followed by the plan id.
        DLock held = DLock.createReentrant("mpscmm/mscon/perform/803");
        // The lock is taken from another thread, so the thread that runs the write-back here does
        // not own it.
        assertTrue(inOtherThread(held::tryLock));
        try {
            // The lock held on 803 fails the whole save, and plan 801 keeps its 300, so nothing
            // from the batch is written.
            assertTrue(errors(run("save", cfm, other)).contains("反写履约单异常，请稍后再试。"));
            assertEquals(asList("300", "0"), plan(PLAN_IN, 801L, "performentry", "relatedconfirmamount"));
            DLock free = DLock.createReentrant("mpscmm/mscon/perform/801");
            // Another thread can take 801 only after the failed write-back has released the lock
            // it took on 801.
            assertTrue(inOtherThread(free::tryLock));
            free.unlock();
        } finally {
            held.unlock();
        }
    }

    private static boolean inOtherThread(Supplier<Boolean> action) {
        // Runs the action on the common pool and waits for it. If the action fails, join rethrows
        // the failure as a CompletionException.
        return CompletableFuture.supplyAsync(action).join();
    }
}
