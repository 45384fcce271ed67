/*
 * Runs the operation plugins of incoming and outgoing plans against the stub store as user 202.
 * Each test stores plans built by plan, edits contract 701 that they come from, runs an operation
 * by key through OperationServiceHelper and reads the saved bill back. The checks cover the submit
 * and audit validators, status carried from a plan to its rows and to the contract, restart and
 * change, the sync operations that skip some validators, and updatestatus driven by the stored
 * paid amount. Contract edits last only within a test, because setUp resets the store.
 */
package kd.conc.conp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;
import kd.conc.conp.TestData;

class ConPerformTplOpTest {
    /**
     * Incoming plans have a customer as party A and org 101 as party B; outgoing plans have org
     * 101 as party A and a supplier as party B.
     */
    private static final String IN = "mscon_performplanin";
    private static final String OUT = "mscon_performplanout";

    @BeforeEach
    void setUp() {
        TestData.reset(202L);
    }

    /** A stored plan from contract 701 that passes every submit check; edit applies before saving. */
    private static DynamicObject plan(String entity, Consumer<DynamicObject> edit) {
        // The direction flag switches the contract type and both parties' types and values, so one
        // builder serves both entities.
        boolean in = IN.equals(entity);
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(entity);
        plan.set("billno", "P-" + entity);
        plan.set("conttype", in ? 601L : 602L);
        plan.set("settlecurrency", 11L);
        plan.set("patype", in ? "bd_customer" : "bos_org");
        plan.set("parta", in ? 301L : 101L);
        plan.set("pbtype", in ? "bos_org" : "bd_supplier");
        plan.set("partb", in ? 101L : 311L);
        plan.set("srcbillentity", "mscon_contract");
        plan.set("srcbillid", 701L);
        // The totals agree: 1400 + 100 = 1500, object rows 1000 + 500 = 1500, and plan rates 30 +
        // 70 = 100. Tests break one of these on purpose through edit.
        plan.set("totalallamount", 1500);
        plan.set("totalamount", 1400);
        plan.set("totaltaxamount", 100);
        for (int amount : new int[]{1000, 500}) {
            plan.getDynamicObjectCollection("objectentry").addNew().set("amountandtax", amount);
        }
        for (int rate : new int[]{30, 70}) {
            plan.getDynamicObjectCollection("performentry").addNew().set("performrate", rate);
        }
        plan.getDynamicObjectCollection("issueentry").addNew().set("issuename", "验收");
        // edit runs before the save, so the stored copy already holds the changes and the pk is
        // set by the save.
        edit.accept(plan);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private static void editContract(Consumer<DynamicObject> edit) {
        DynamicObject contract = DataStore.find("mscon_contract", 701L);
        edit.accept(contract);
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    private static OperationResult run(String key, String entity, DynamicObject plan, OperateOption option) {
        // Runs on the single stored pk; the option can carry flags such as autopush.
        return OperationServiceHelper.executeOperate(key, entity, new Object[]{plan.getPkValue()}, option);
    }

    /**
     * Operations write to the store rather than to the plan in memory, so results are read back by
     * pk.
     */
    private static DynamicObject stored(String entity, DynamicObject bill) {
        return DataStore.find(entity, bill.getPkValue());
    }

    @Test
    void submitStampsLastUpdate() {
        DynamicObject plan = plan(IN, p -> { });
        OperationResult result = run("submit", IN, plan, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject saved = stored(IN, plan);
        // B after submit; the submitter and time are stamped as last update.
        assertEquals("B", saved.getString("billstatus"));
        assertEquals(202L, saved.getLong("lastupdateuser.id"));
        assertNotNull(saved.getDate("lastupdatetime"));
    }

    @Test
    void submitRefusalsComeTogether() {
        // A draft contract, a missing currency and party B, the entry-sum flag with a total of
        // 1400 against rows of 1500, and a total that differs from the contract's signed amount
        // all show in one message. It is tied to the plan's pk, and the plan stays in status A.
        editContract(c -> c.set("billstatus", "A"));
        DynamicObject plan = plan(IN, p -> {
            p.set("settlecurrency", null);
            p.set("partb", null);
            p.set("isentrysumamt", true);
            p.set("totalallamount", 1400);
        });
        OperationResult result = run("submit", IN, plan, OperateOption.create());
        String message = result.getMessage();
        assertTrue(message.contains("请填写“结算币别”"), message);
        assertTrue(message.contains("请填写“乙方”"), message);
        assertTrue(message.contains("明细金额汇总为“是”时"), message);
        assertTrue(message.contains("单据状态为暂存，不允许提交"), message);
        assertTrue(message.contains("总金额(含税)与合同的签约金额(含税)不一致"), message);
        assertEquals(plan.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("A", stored(IN, plan).getString("billstatus"));
    }

    @Test
    void mainPartsFollowPartAmountAndTypes() {
        DynamicObject plan = plan(IN, p -> {
            // With three parties, the plan must also hold party C's type and party D, and the
            // message asks for exactly those two, in that order.
            p.set("mainpartamount", "3");
            p.set("pdtype", "bd_supplier");
            p.set("isentrysumamt", true);
            // a row deleted by a change is left out of the sum
            DynamicObject deleted = p.getDynamicObjectCollection("objectentry").addNew();
            deleted.set("amountandtax", 99);
            deleted.set("objectentrychangetype", "C");
        });
        String message = run("submit", IN, plan, OperateOption.create()).getMessage();
        assertEquals("请填写“丙方类型”。\n请填写“丁方”。", message);
    }

    @ParameterizedTest
    @ValueSource(strings = {IN, OUT})
    void auditNeedsAuditedContractAndAutoPushStartsPerforming(String entity) {
        DynamicObject plan = plan(entity, p -> p.set("billstatus", "B"));
        editContract(c -> c.set("billstatus", "B"));
        // Audit is refused while the contract is submitted (B) and allowed once it is audited (C).
        // With autopush the plan and every row of its three entries also go to perform status B.
        assertEquals("合同“HT-001”单据状态为已提交，不允许审核。", run("audit", entity, plan, OperateOption.create()).getMessage());
        editContract(c -> c.set("billstatus", "C"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("autopush", "true");
        assertTrue(run("audit", entity, plan, option).isSuccess());
        DynamicObject saved = stored(entity, plan);
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("B", saved.getString("performstatus"));
        assertEquals("B", saved.getDynamicObjectCollection("performentry").get(1).getString("performentrystatus"));
        assertEquals("B", saved.getDynamicObjectCollection("objectentry").get(0).getString("objectentrystatus"));
        assertEquals("B", saved.getDynamicObjectCollection("issueentry").get(0).getString("issueentrystatus"));
    }

    @Test
    void unauditRefusesPerformedPlanOrRow() {
        DynamicObject performed = plan(IN, p -> { p.set("billstatus", "C"); p.set("performstatus", "C"); });
        // Unaudit is refused when the plan's perform status is C, or when any plan row is C; the
        // message counts rows from 1, so index 1 is row 2, and the plan stays audited.
        assertEquals("履约状态为“履约完成”时，不允许反审核。", run("unaudit", IN, performed, OperateOption.create()).getMessage());
        DynamicObject rowDone = plan(IN, p -> {
            p.set("billstatus", "C");
            p.getDynamicObjectCollection("performentry").get(1).set("performentrystatus", "C");
        });
        assertEquals("计划明细第2行，阶段状态为“履约完成”，不允许反审核。", run("unaudit", IN, rowDone, OperateOption.create()).getMessage());
        assertEquals("C", stored(IN, rowDone).getString("billstatus"));
    }

    @Test
    void performStartAndFinishCarryToRowsAndContract() {
        DynamicObject plan = plan(IN, p -> p.set("billstatus", "C"));
        // performstart moves the rows to B. performfinish moves the plan to C and carries C on to
        // the contract, which has only this plan.
        assertTrue(run("performstart", IN, plan, OperateOption.create()).isSuccess());
        assertEquals("B", stored(IN, plan).getDynamicObjectCollection("objectentry").get(1).getString("objectentrystatus"));
        assertTrue(run("performfinish", IN, plan, OperateOption.create()).isSuccess());
        assertEquals("C", stored(IN, plan).getString("performstatus"));
        assertEquals("C", DataStore.find("mscon_contract", 701L).getString("performstatus"));
    }

    @Test
    void reperformRefusedForClosedContractElseSignFinish() {
        DynamicObject plan = plan(IN, p -> p.set("performstatus", "C"));
        // With contstatus 1070 reperform is refused with the closed-contract message. With 1050 it
        // succeeds, sets the plan back to B, and moves the contract to 1030 and perform status B.
        editContract(c -> c.set("contstatus", 1070L));
        assertEquals("合同状态为“已关闭”，不允许重启履约。", run("reperform", IN, plan, OperateOption.create()).getMessage());
        editContract(c -> { c.set("contstatus", 1050L); c.set("performstatus", "C"); });
        assertTrue(run("reperform", IN, plan, OperateOption.create()).isSuccess());
        assertEquals("B", stored(IN, plan).getString("performstatus"));
        DynamicObject contract = DataStore.find("mscon_contract", 701L);
        assertEquals(1030L, contract.getLong("contstatus.id"));
        assertEquals("B", contract.getString("performstatus"));
    }

    @Test
    void reperformRefusesEveryPlanOfClosedContract() {
        DynamicObject first = plan(IN, p -> p.set("performstatus", "C"));
        DynamicObject second = plan(IN, p -> p.set("performstatus", "C"));
        editContract(c -> { c.set("contstatus", 1070L); c.set("performstatus", "C"); });
        // Both plans are refused, each with its own error in pk order, and neither the plans nor
        // the contract change.
        OperationResult result = OperationServiceHelper.executeOperate("reperform", IN,
                new Object[]{first.getPkValue(), second.getPkValue()}, OperateOption.create());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals(first.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals(second.getPkValue(), result.getAllErrorOrValidateInfo().get(1).getPkValue());
        assertEquals("C", stored(IN, first).getString("performstatus"));
        assertEquals("C", stored(IN, second).getString("performstatus"));
        assertEquals(1070L, DataStore.find("mscon_contract", 701L).getLong("contstatus.id"));
    }

    @Test
    void bizChangeRefusedWhileContractChanges() {
        DynamicObject plan = plan(IN, p -> { });
        editContract(c -> c.set("changestatus", "B"));
        // A contract with change status B refuses bizchange; A allows it.
        assertEquals("合同“HT-001”变更状态为变更中，不允许变更。", run("bizchange", IN, plan, OperateOption.create()).getMessage());
        editContract(c -> c.set("changestatus", "A"));
        assertTrue(run("bizchange", IN, plan, OperateOption.create()).isSuccess());
    }

    @Test
    void syncOperationsRunOnlyTheirValidators() {
        editContract(c -> c.set("billstatus", "A"));
        // contract in draft and a wrong total do not stop syncsubmit/syncaudit, a missing field does
        DynamicObject plan = plan(OUT, p -> p.set("totalallamount", 1));
        assertTrue(run("syncsubmit", OUT, plan, OperateOption.create()).isSuccess());
        assertNotNull(stored(OUT, plan).getDate("lastupdatetime"));
        assertTrue(run("syncaudit", OUT, plan, OperateOption.create()).isSuccess());
        assertEquals("C", stored(OUT, plan).getString("billstatus"));
        DynamicObject missing = plan(OUT, p -> p.set("settlecurrency", null));
        assertEquals("请填写“结算币别”。", run("syncaudit", OUT, missing, OperateOption.create()).getMessage());
        editContract(c -> c.set("performstatus", "A"));
        DynamicObject performed = plan(OUT, p -> { p.set("billstatus", "C"); p.set("performstatus", "C"); });
        // syncunaudit still refuses a plan whose perform status is C, but reverses the audited
        // plan back to A.
        assertFalse(run("syncunaudit", OUT, performed, OperateOption.create()).isSuccess());
        assertTrue(run("syncunaudit", OUT, plan, OperateOption.create()).isSuccess());
        assertEquals("A", stored(OUT, plan).getString("billstatus"));
    }

    @Test
    void updateStatusFollowsStoredAmounts() {
        DynamicObject paid = plan(IN, p -> p.set("paidallamount", 1500));
        DynamicObject part = plan(IN, p -> p.set("paidallamount", 600));
        // Pk 999 has no bill and gets an error while the other two succeed. A paid amount equal to
        // the 1500 total finishes a plan and stamps the finisher, while 600 leaves it at B.
        OperationResult result = OperationServiceHelper.executeOperate("updatestatus", IN,
                new Object[]{paid.getPkValue(), part.getPkValue(), 999L}, OperateOption.create());
        assertEquals(999L, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject savedPaid = stored(IN, paid);
        assertEquals("C", savedPaid.getString("performstatus"));
        assertEquals(202L, savedPaid.getLong("performfinisher.id"));
        assertEquals("B", stored(IN, part).getString("performstatus"));
        // The contract stays at B while any plan is unfinished, and turns C once the part-paid
        // plan is paid in full and updated.
        assertEquals("B", DataStore.find("mscon_contract", 701L).getString("performstatus"));
        DynamicObject partSaved = stored(IN, part);
        partSaved.set("paidallamount", 1500);
        SaveServiceHelper.save(new DynamicObject[]{partSaved});
        assertTrue(OperationServiceHelper.executeOperate("updatestatus", IN, new Object[]{part.getPkValue()},
                OperateOption.create()).isSuccess());
        assertEquals("C", DataStore.find("mscon_contract", 701L).getString("performstatus"));
    }
}
