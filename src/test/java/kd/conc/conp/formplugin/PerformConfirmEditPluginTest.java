/*
 * Builds a performance confirmation bill by running push2performconfirm on plan 1001, with one
 * object row (21) and one plan row (11) passed in the operate option, then loads the pushed bill
 * into a view. Tests set values through the model and check what the plugins derive from them: the
 * relation entries, the confirm org from the confirmer, the confirm amount, the settle currency
 * from the org, and the rows offered by basedata pick lists.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormModel;
import kd.bos.stub.FormView;
import kd.conc.conp.TestData;

/**
 * 履约确认单表单：由计划下推的确认单，在许可校验之后（构建视图后自行触发事件）
 */
class PerformConfirmEditPluginTest {
    private static final String CFM = "mscon_performcfmplanin";
    private FormView view;
    private FormModel model;

    @BeforeEach
    void setUp() {
        TestData.reset(201L, "data/planform.json");
        OperateOption option = OperateOption.create();
        // Both id lists are JSON array strings; with one id each, the relation entries hold one
        // row each.
        option.setVariableValue("related_object_entry_ids", "[21]");
        option.setVariableValue("related_perform_entry_ids", "[11]");
        OperationResult pushed = OperationServiceHelper.executeOperate("push2performconfirm", "mscon_performplanin",
                new Object[] {1001L}, option);
        // The first success pk is the pushed bill, loaded again from the store so the view sees
        // what was saved.
        view = FormHost.build(CFM, BusinessDataServiceHelper.loadSingle(pushed.getSuccessPkIds().get(0), CFM));
        view.load();
        model = view.getModel();
    }

    /**
     * Reads the pk of a basedata value and keeps null as null, so asserts can compare with either.
     */
    private static Object id(Object basedata) {
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    /**
     * click fills the pick rows; a set keeps the comparison free of row order.
     */
    private HashSet<Object> pick(String key) {
        BasedataEdit edit = view.getControl(key);
        edit.click();
        return edit.getPickRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    void relationEntriesFollowSourceRows() {
        assertEquals(1, model.getEntryRowCount("relationobjectentry"));
        assertEquals("设备", model.getValue("objobjectname", 0));
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) model.getValue("qty", 0)));
        assertEquals(1, model.getEntryRowCount("relationplanentry"));
        assertEquals("首款", model.getValue("pperformstage", 0));
        assertEquals(951L, id(model.getValue("ppaynode", 0)));
        // Filling the relation entries on load leaves no unsaved edit.
        assertFalse(model.getDataChanged());
        // Deleting the relation plan rows and saving brings one row back, since the entry is
        // rebuilt from the source rows, and the save leaves no pending change.
        model.deleteEntryData("relationplanentry");
        view.invokeOperation("save");
        assertEquals(1, model.getEntryRowCount("relationplanentry"));
        assertFalse(model.getDataChanged());

        // A new bill with no source rows gets empty relation entries.
        FormView newView = FormHost.build(CFM, null);
        newView.load();
        assertEquals(0, newView.getModel().getEntryRowCount("relationobjectentry"));
        assertEquals(0, newView.getModel().getEntryRowCount("relationplanentry"));
    }

    @Test
    void confirmerSetsConfirmDept() {
        // Confirmers 202 and 203 both lead to department 103, and clearing the confirmer keeps the
        // last value instead of emptying it.
        model.setValue("confirmer", 202L);
        assertEquals(103L, id(model.getValue("confirmorg")));
        model.setValue("confirmer", 203L);
        assertEquals(103L, id(model.getValue("confirmorg")));
        model.setValue("confirmer", null);
        assertEquals(103L, id(model.getValue("confirmorg")));
    }

    @Test
    void confirmAmountIsTheDifference() {
        model.setValue("performamount", new BigDecimal("1000"), 0);
        model.setValue("confirmedamount", new BigDecimal("300"), 0);
        // 1000 - 300 = 700: the confirm amount is the perform amount less what was already
        // confirmed.
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) model.getValue("confirmamount", 0)));
    }

    @Test
    void orgSetsSettleCurrency() {
        // Org 102 has no settle currency in the fixture, so the field stays null; org 101 gives
        // currency 11.
        model.setValue("org", 102L);
        assertNull(model.getValue("settlecurrency"));
        model.setValue("org", 101L);
        assertEquals(11L, id(model.getValue("settlecurrency")));
    }

    @Test
    void pickLists() {
        model.setValue("confirmer", 203L);
        // For confirmer 203 the list holds 109 and 104, and setting org 102 adds 102; the expense
        // item list holds only 822.
        assertEquals(new HashSet<>(Arrays.asList(109L, 104L)), pick("confirmorg"));
        model.setValue("org", 102L);
        assertEquals(new HashSet<>(Arrays.asList(109L, 104L, 102L)), pick("confirmorg"));
        assertEquals(new HashSet<>(Arrays.asList(822L)), pick("expenseitem"));
    }
}
