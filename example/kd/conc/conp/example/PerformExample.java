// Example that does the host's part: boots the platform stand-in, loads the sample data, tries to
// open the receipt plan form (the licence refuses it), then runs the plan, confirmation and
// register jobs through operations as another module calls them, printing the plan as the store
// holds it after each step.
package kd.conc.conp.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.conc.conp.business.helper.PerformConfirmHelper;
import kd.conc.conp.business.helper.RcptPayRegisterHelper;

public class PerformExample {
    private static final String PLAN = "mscon_performplanin";

    public static void main(String[] args) {
        DataStore.loadData("data/contractstatus.json");
        DataStore.loadData("data/entityobject.json");
        DataStore.loadData("sample-data.json");
        // User 201 and org 101 go on the request context before any operation runs; org 101 is
        // also the plan's party B and the settlement org of every plan row below.
        RequestContext.get().setCurrUserId(201L);
        RequestContext.get().setOrgId(101L);

        // The outcome is only printed, never checked, so the run goes on whether or not the form
        // opens.
        FormView form = FormHost.open(PLAN, null);
        System.out.println("open " + PLAN + ": opened=" + form.isOpened() + " " + form.getMessages());

        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLAN);
        plan.set("billno", "LY-001");
        plan.set("conttype", 601L);
        plan.set("performtype", 501L);
        plan.set("settlecurrency", 11L);
        plan.set("selfposition", "B");
        plan.set("patype", "bd_customer");
        plan.set("parta", 301L);
        plan.set("pbtype", "bos_org");
        plan.set("partb", 101L);
        plan.set("srcbillentity", "mscon_contract");
        plan.set("srcbillid", 701L);
        plan.set("srcbillnumber", "HT-001");
        // The totals agree with each other and with the object rows: 1400 + 100 = 1500, and the
        // two object rows hold 1000 + 500 = 1500.
        plan.set("totalallamount", new BigDecimal("1500"));
        plan.set("totalamount", new BigDecimal("1400"));
        plan.set("totaltaxamount", new BigDecimal("100"));
        plan.getDynamicObjectCollection("objectentry").addNew().set("amountandtax", new BigDecimal("1000"));
        plan.getDynamicObjectCollection("objectentry").addNew().set("amountandtax", new BigDecimal("500"));
        // Each plan row's amount is its rate times 15, which is 1% of the 1500 total: 30 gives 450
        // and 70 gives 1050, so the rows add up to 1500.
        for (String rate : new String[]{"30", "70"}) {
            DynamicObject row = plan.getDynamicObjectCollection("performentry").addNew();
            row.set("performrate", new BigDecimal(rate));
            row.set("performamount", new BigDecimal(rate).multiply(new BigDecimal("15")));
            row.set("settleorg", 101L);
        }
        // Save, submit and audit run in this order on the same in-memory plan; run stops main with
        // an exception on the first failure, so a later step never runs on a bill that failed an
        // earlier one.
        run("save", plan, OperateOption.create());
        run("submit", plan, OperateOption.create());
        // Only the audit gets the autopush variable; save and submit use empty options.
        OperateOption autoPush = OperateOption.create();
        autoPush.setVariableValue("autopush", "true");
        run("audit", plan, autoPush);

        // Row ids are read from the stored copy of the plan; the register rows below pair them by
        // index with the same stored rows.
        DynamicObject stored = DataStore.find(PLAN, plan.getPkValue());
        List<Long> objectRowIds = ids(stored, "objectentry");
        List<Long> planRowIds = ids(stored, "performentry");
        OperateOption pushOption = OperateOption.create();
        // The push links only the first object row, passed as a one-element JSON array, but links
        // every plan row.
        pushOption.setVariableValue(PerformConfirmHelper.RELATED_OBJECT_ENTRY_IDS,
                JSON.toJSONString(Collections.singletonList(objectRowIds.get(0))));
        pushOption.setVariableValue(PerformConfirmHelper.RELATED_PERFORM_ENTRY_IDS, JSON.toJSONString(planRowIds));
        OperationResult push = OperationServiceHelper.executeOperate("push2performconfirm", PLAN,
                new Object[]{plan.getPkValue()}, pushOption);
        print("push2performconfirm", push);
        // The confirmation id is the first success key of the push; print has already thrown if
        // the push failed.
        Object confirmId = push.getSuccessPkIds().get(0);
        // The confirmation is driven by key through save, submit and audit, in that order.
        for (String key : Arrays.asList("save", "submit", "audit")) {
            print(key + " of the confirmation", OperationServiceHelper.executeOperate(key,
                    "mscon_performcfmplanin", new Object[]{confirmId}, OperateOption.create()));
        }

        DynamicObject register = BusinessDataServiceHelper.newDynamicObject("mscon_rcptpayregister");
        register.set("registertype", "A");
        // One payment row per plan row, each pointing back at the plan and its row id, and
        // carrying that row's performamount (450 and 1050 here).
        for (int i = 0; i < planRowIds.size(); i++) {
            DynamicObject row = register.getDynamicObjectCollection("paymententry").addNew();
            row.set("corebillentity", PLAN);
            row.set("corebillid", plan.getPkValue());
            row.set("corebillentryid", planRowIds.get(i));
            row.set("rcptpayramount", stored.getDynamicObjectCollection("performentry").get(i).getBigDecimal("performamount"));
        }
        RcptPayRegisterHelper.calcTotalAmount(register);
        // invokeWriteBack returns the keys of the written registers; the first is used to read the
        // register back from the store.
        List<Object> written = RcptPayRegisterHelper.invokeWriteBack(Collections.singletonList(register));
        DynamicObject storedRegister = DataStore.find("mscon_rcptpayregister", written.get(0));
        System.out.println("register written back: wbstatus=" + storedRegister.getString("wbstatus")
                + " registeramount=" + storedRegister.getBigDecimal("registeramount"));
        printPlan(plan.getPkValue());
    }

    /**
     * Returns the entry's row ids as Long, in row order; main depends on that order to pair ids
     * with rows by index.
     */
    private static List<Long> ids(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The plan is passed as an object rather than a key, and is then read back from the store by
     * its key, so the operation must leave the plan stored for printPlan to find it.
     */
    private static void run(String key, DynamicObject plan, OperateOption option) {
        print(key, OperationServiceHelper.executeOperate(key, PLAN, new DynamicObject[]{plan}, option));
        printPlan(plan.getPkValue());
    }

    /**
     * A failed result is printed and then turned into an IllegalStateException, which ends main.
     */
    private static void print(String key, OperationResult result) {
        System.out.println(key + ": " + (result.isSuccess() ? "success " + result.getSuccessPkIds() : "failed " + result.getMessage()));
        if (!result.isSuccess()) {
            throw new IllegalStateException(key + " failed: " + result.getMessage());
        }
    }

    /**
     * Reads the plan from the store rather than the in-memory copy, so it shows what the
     * operations actually saved.
     */
    private static void printPlan(Object planId) {
        DynamicObject plan = DataStore.find(PLAN, planId);
        System.out.println("  plan " + plan.getString("billno") + ": billstatus=" + plan.getString("billstatus")
                + " performstatus=" + plan.getString("performstatus")
                + " paidallamount=" + plan.getBigDecimal("paidallamount")
                + " paidpreallamount=" + plan.getBigDecimal("paidpreallamount"));
        for (DynamicObject row : plan.getDynamicObjectCollection("performentry")) {
            System.out.println("    plan row " + row.getInt("seq") + ": performamount=" + row.getBigDecimal("performamount")
                    + " relatedconfirmamount=" + row.getBigDecimal("relatedconfirmamount")
                    + " confirmedamount=" + row.getBigDecimal("confirmedamount")
                    + " paidamount=" + row.getBigDecimal("paidamount")
                    + " status=" + row.getString("performentrystatus"));
        }
    }
}
