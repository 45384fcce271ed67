/*
 * Drives the perform plan form through the stub form host. Each test builds a view for a new or
 * stored plan, sets values or runs operations as a user would, and then checks the model, the
 * controls, the pick lists, the messages and the stored bills. Covered are defaults on new and
 * imported plans, field linkage including the contract party rules, payment plan margins, new-row
 * defaults, pick-list filters, push and finish operations, and extraction.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormModel;
import kd.bos.stub.FormView;
import kd.conc.conp.TestData;

/**
 * 履约计划表单：各项联动在许可校验之后（构建视图后自行触发事件）
 */
class ConPerformTplPluginTest {
    private static final String IN = "mscon_performplanin";

    @BeforeEach
    void setUp() {
        // Each test starts from a clean store with user 201 and the form's own data file.
        TestData.reset(201L, "data/planform.json");
    }

    private static FormView open(String entity, DynamicObject bill) {
        FormView view = FormHost.build(entity, bill);
        // load runs the form's events, so defaults and linkage are already applied when a test
        // reads the model.
        view.load();
        return view;
    }

    private static FormView stored() {
        // Stored plan 1001 as saved, used by the operation tests.
        return open(IN, BusinessDataServiceHelper.loadSingle(1001L, IN));
    }

    private static Object id(Object basedata) {
        // Basedata values are compared by primary key, and an empty field maps to null.
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    private static List<Object> pick(FormView view, String key) {
        BasedataEdit edit = view.getControl(key);
        // Clicking opens the pick list so that its before-F7 filters run; the rows shown are
        // returned as keys.
        edit.click();
        return edit.getPickRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void newPlanTakesDefaults() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(IN);
        // One row in each entry lets the row defaults be checked at index 0.
        bill.getDynamicObjectCollection("performentry").addNew();
        bill.getDynamicObjectCollection("objectentry").addNew();
        FormView view = open(IN, bill);
        FormModel model = view.getModel();
        assertEquals(11L, id(model.getValue("settlecurrency")));
        assertEquals(102L, id(model.getValue("dept")));
        assertEquals(21L, id(model.getValue("settletype")));
        // The row defaults take user 201 and org 101, which TestData.reset made current.
        assertEquals(201L, id(model.getValue("performentryuser", 0)));
        assertEquals(201L, id(model.getValue("objectentryuser", 0)));
        assertEquals(101L, id(model.getValue("settleorg", 0)));
        // Self side A gets the organization type. Side C is hidden, so the default count leaves
        // fewer than three sides valid.
        assertEquals("bos_org", model.getValue("patype"));
        assertEquals(Boolean.FALSE, view.getVisible("pctype"));
        assertEquals(Boolean.FALSE, view.getVisible("runningflex"));
        List<ComboItem> items = ((ComboEdit) view.getControl("pbtype")).getComboItems();
        // Three items is the full type list, because no contract type limits it.
        assertEquals(3, items.size());

        FormShowParameter imported = new FormShowParameter();
        imported.setFormId(IN);
        // Any non-empty importtype value makes isImport true, and the checks show the defaults
        // above are then not filled.
        imported.setCustomParam("importtype", "1");
        FormView importView = FormHost.build(imported, null);
        importView.load();
        assertNull(importView.getModel().getValue("settlecurrency"));
        assertNull(importView.getModel().getValue("patype"));
    }

    @Test
    void linkage() {
        FormView view = open(IN, null);
        FormModel model = view.getModel();
        // Setting contract type 601 runs the contract-type linkage, including
        // updateMainPartByConType and filterMainPartTypeItemsByConType.
        model.setValue("conttype", 601L);
        assertEquals(501L, id(model.getValue("performtype")));
        assertEquals("B", model.getValue("selfposition"));
        assertEquals("bd_customer", model.getValue("patype"));
        assertEquals("bos_org", model.getValue("pbtype"));
        List<String> items = ((ComboEdit) view.getControl("patype")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // The repeated organization type appears once, after customer, in first-seen order.
        assertEquals(Arrays.asList("bd_customer", "bos_org"), items);
        // 我方立场移到丙方：签约方增加到3方，原我方类型清空
        model.setValue("selfposition", "C");
        // C has index 2, which is not below the count of 2, so the count rises to 3 before the
        // types are set again, and B loses its organization type.
        assertEquals("3", model.getValue("mainpartamount"));
        assertEquals("bos_org", model.getValue("pctype"));
        assertNull(model.getValue("pbtype"));
        // 甲方改为组织：我方立场随之为甲方
        model.setValue("patype", "bos_org");
        // A is not the self side, so the change is kept: party A is cleared, self moves to A, and
        // the reapply clears C's organization type.
        assertEquals("A", model.getValue("selfposition"));
        assertNull(model.getValue("pctype"));
        // 我方类型不能改为其他类型；签约方数量不能少于我方位置
        model.setValue("patype", "bd_supplier");
        // Side A is now self, so the supplier choice is reverted to organization.
        assertEquals("bos_org", model.getValue("patype"));
        // Moving self back to C keeps the count at 3. Then a count of 2 is not above index 2 and
        // is restored to 3.
        model.setValue("selfposition", "C");
        model.setValue("mainpartamount", "2");
        assertEquals("3", model.getValue("mainpartamount"));

        // An end date earlier than the begin date makes the form drop the begin date and show one
        // message.
        model.setValue("biztimeend", java.sql.Date.valueOf("2024-01-01"));
        model.setValue("biztimebegin", java.sql.Date.valueOf("2024-02-01"));
        assertNull(model.getValue("biztimebegin"));
        assertEquals(1, view.getMessages("message").size());

        int row = model.createNewEntryRow("performentry");
        // Pay node 951 switches prepaid on for that row.
        model.setValue("paynode", 951L, row);
        assertEquals(true, model.getValue("isprepay", row));

        model.createNewEntryRow("issueentry");
        model.createNewEntryRow("issueentry");
        ((EntryGrid) view.getControl("issueentry")).selectRows(1);
        model.setValue("issuef7", 901L);
        assertEquals("逾期", model.getValue("issuename", 1));
        assertEquals("付款逾期", model.getValue("issuedesc", 1));
        assertNull(model.getValue("issuename", 0));
        assertNull(model.getValue("issuef7"));
    }

    @Test
    void paymentPlanMargin() {
        FormModel model = open("mscon_performplanout", null).getModel();
        // A total of 1000 and a rate of 10 give a margin of 100. A margin of 250 then gives a rate
        // of 250 × 100 / 1000 = 25.00, compared with compareTo because its scale is 2.
        model.setValue("totalallamount", new BigDecimal("1000"));
        model.setValue("marginrate", new BigDecimal("10"));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("marginamount")));
        model.setValue("marginamount", new BigDecimal("250"));
        assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) model.getValue("marginrate")));
    }

    @Test
    void newRows() {
        FormModel model = open(IN, null).getModel();
        // Rows created after the plan moves to status B start in B, in both entries.
        model.setValue("performstatus", "B");
        int row = model.createNewEntryRow("performentry");
        assertEquals(201L, id(model.getValue("performentryuser", row)));
        assertEquals("B", model.getValue("performentrystatus", row));
        assertEquals(101L, id(model.getValue("settleorg", row)));
        row = model.createNewEntryRow("issueentry");
        assertEquals("B", model.getValue("issueentrystatus", row));
    }

    @Test
    void pickLists() {
        FormView view = open(IN, null);
        FormModel model = view.getModel();
        // Only contract type 601 is offered.
        assertEquals(Arrays.asList(601L), pick(view, "conttype"));
        model.setValue("user", 203L);
        // The departments offered follow user 203: 102, 103 and 104 are included, but 109 is not.
        List<Object> depts = pick(view, "dept");
        assertTrue(depts.containsAll(Arrays.asList(102L, 103L, 104L)) && !depts.contains(109L), depts.toString());
        // With self at B, side A can be set to customer, and its pick list then holds customer 301
        // only.
        model.setValue("selfposition", "B");
        model.setValue("patype", "bd_customer");
        assertEquals(Arrays.asList(301L), pick(view, "parta"));
        model.createNewEntryRow("objectentry");
        assertEquals(Arrays.asList(821L), pick(view, "expenseitem"));
        model.createNewEntryRow("issueentry");
        // Clicking the issue name opens the issuef7 pick list, which offers issue 901.
        view.getControl("issuename").click();
        assertEquals(Arrays.asList(901L), ((BasedataEdit) view.getControl("issuef7")).getPickRows().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void drawAndPushChecks() {
        FormView view = open(IN, null);
        // Clearing the org makes draw stop before running, with a tip asking for the perform org.
        view.getModel().setValue("org", null);
        assertNull(view.invokeOperation("draw"));
        assertEquals(Arrays.asList("请先选择履约组织。"), view.getMessages("tip"));

        view = stored();
        // With nothing selected, the push does not run.
        assertNull(view.invokeOperation("push2performconfirm"));
        ((EntryGrid) view.getControl("objectentry")).selectRows(new int[] {0, 1}, 0);
        ((EntryGrid) view.getControl("performentry")).selectRows(new int[] {0, 1}, 0);
        // With two rows selected in each entry the push is refused. The first message has two
        // lines, and the second names row 2 of each entry.
        assertNull(view.invokeOperation("push2performconfirm"));
        List<String> messages = view.getMessages("message");
        assertEquals(2, messages.get(0).split("\n").length);
        assertEquals(Arrays.asList("标的明细第2行，“阶段状态”为履约中，才能履约确认。",
                "计划明细第2行，“计划收款金额”必须大于“关联确认金额”。"), Arrays.asList(messages.get(1).split("\n")));

        ((EntryGrid) view.getControl("objectentry")).selectRows(0);
        ((EntryGrid) view.getControl("performentry")).selectRows(0);
        // Row 0 alone passes and produces one confirm bill with a single row, whose source entry
        // ids are 21 and 11.
        assertTrue(view.invokeOperation("push2performconfirm").isSuccess());
        List<DynamicObject> confirms = DataStore.all("mscon_performcfmplanin");
        assertEquals(1, confirms.size());
        DynamicObject row = confirms.get(0).getDynamicObjectCollection("confirmentry").get(0);
        assertEquals(1, confirms.get(0).getDynamicObjectCollection("confirmentry").size());
        assertEquals(21L, row.getLong("sourcebilldentryid"));
        assertEquals(11L, row.getLong("sourcebillpentryid"));
    }

    @Test
    void finishingAllEntriesFinishesPlanQuietly() {
        FormView view = stored();
        FormModel model = view.getModel();
        ((EntryGrid) view.getControl("objectentry")).selectRows(new int[] {0, 1}, 0);
        ((EntryGrid) view.getControl("issueentry")).selectRows(0);
        ((EntryGrid) view.getControl("performentry")).selectRows(0);
        // Object rows 0 and 1, issue row 0 and plan row 0 are finished. Plan row 1 is still in B,
        // so the plan stays in B.
        view.invokeOperation("objectentryfinish");
        view.invokeOperation("issueentryfinish");
        view.invokeOperation("entryperformfinish");
        assertEquals("B", model.getValue("performentrystatus", 1));
        assertEquals("B", DataStore.find(IN, 1001L).getString("performstatus"));
        ((EntryGrid) view.getControl("performentry")).selectRows(1);
        int shown = view.getMessages().size();
        // Finishing the last plan row finishes the plan, both in the store and on the form.
        view.invokeOperation("entryperformfinish");
        assertEquals("C", DataStore.find(IN, 1001L).getString("performstatus"));
        assertEquals("C", model.getValue("performstatus"));
        // 自动完成的结果提示被隐藏，只剩分录完成本身的；用户自己完成时仍提示
        assertEquals(shown + 1, view.getMessages().size());

        view = stored();
        int before = view.getMessages().size();
        // A performfinish run by the user on a fresh view shows its own result message.
        view.invokeOperation("performfinish", OperateOption.create());
        assertEquals(before + 1, view.getMessages().size());
    }

    @Test
    void extractRefusedByLicence() {
        FormView view = stored();
        // Extraction is refused: it returns no result and shows one tip.
        assertNull(view.invokeOperation("extract"));
        assertEquals(1, view.getMessages("tip").size());
    }
}
