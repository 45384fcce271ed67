/*
 * Opens the receipt and payment register form through the form host and checks the defaults and
 * field links its plugins keep. Defaults are filled on load unless the opener marks billcretype
 * "1" in the page cache. The default settle org is cached under defaultSettleOrgId and is used for
 * new payment rows until the org changes. Some tests load rcptpayregister.json on top of the reset
 * data to add org 105 and more departments.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormModel;
import kd.bos.stub.FormView;
import kd.conc.conp.TestData;

/** The register form through the form host, as a new user (201, org 101) opens it. */
class RcptPayRegisterPluginTest {
    private static final String FORM = "mscon_rcptpayregister";

    @BeforeEach
    void setUp() {
        TestData.reset(201L);
    }

    /**
     * Returns 0 for an empty field so long values can be compared; tests that expect null call
     * getValue directly.
     */
    private static long id(FormModel model, String key) {
        DynamicObject value = (DynamicObject) model.getValue(key);
        return value == null ? 0L : (Long) value.getPkValue();
    }

    @Test
    void newBillGetsItsDefaults() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        // The first row has no settle org and the second has 103: only the empty row is defaulted.
        bill.getDynamicObjectCollection("paymententry").addNew();
        bill.getDynamicObjectCollection("paymententry").addNew().set("settleorg", 103L);
        FormView view = FormHost.build(FORM, bill);
        view.load();
        FormModel model = view.getModel();
        assertEquals(201L, id(model, "registrant"));
        assertEquals(102L, id(model, "registerdept"));
        assertEquals(11L, id(model, "settlecurrency"));
        assertEquals(21L, id(model, "settletype"));
        assertEquals(101L, model.getEntryRowEntity("paymententry", 0).getLong("settleorg_id"));
        assertEquals(103L, model.getEntryRowEntity("paymententry", 1).getLong("settleorg_id"));
        // The cached default is stored as a string.
        assertEquals("101", view.getPageCache().get("defaultSettleOrgId"));

        // the opener marks the new form as created with its values: nothing is defaulted
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        // The cache is keyed by the parameter's page id before opening, so the form already sees
        // the mark when it loads.
        new PageCache(parameter.getPageId()).put("billcretype", "1");
        FormView kept = FormHost.open(parameter, null);
        assertEquals(101L, id(kept.getModel(), "org"));
        assertNull(kept.getModel().getValue("registrant"));
        assertNull(kept.getModel().getValue("settlecurrency"));
    }

    @Test
    void registrantSetsItsMainDepartment() {
        FormModel model = FormHost.open(FORM, null).getModel();
        model.setValue("registrant", 202L);
        // Registrant 202 has 103 as main department. After 102 is chosen by hand, setting the same
        // registrant again keeps 102, and clearing the registrant clears the department.
        assertEquals(103L, id(model, "registerdept"));
        model.setValue("registerdept", 102L);
        model.setValue("registrant", 202L);
        assertEquals(102L, id(model, "registerdept"));
        model.setValue("registrant", null);
        assertNull(model.getValue("registerdept"));
    }

    @Test
    void newPaymentRowGetsDefaultSettleOrg() {
        FormModel model = FormHost.open(FORM, null).getModel();
        int row = model.createNewEntryRow("paymententry");
        assertEquals(101L, model.getEntryRowEntity("paymententry", row).getLong("settleorg_id"));

        // after the org changes, a new row gets the new org's settle org
        DataStore.loadData("data/rcptpayregister.json");
        model.setValue("org", 105L);
        row = model.createNewEntryRow("paymententry");
        assertEquals(105L, model.getEntryRowEntity("paymententry", row).getLong("settleorg_id"));
    }

    @Test
    void departmentPickListHoldsOrgAndRegistrantDepartments() {
        DataStore.loadData("data/rcptpayregister.json");
        FormView view = FormHost.open(FORM, null);
        view.getModel().setValue("registrant", 202L);
        BasedataEdit dept = view.getControl("registerdept");
        dept.click();
        // The list holds the org's departments together with the registrant's (102, 103, 104), and
        // a pick writes the chosen one to the field.
        assertEquals(new HashSet<>(Arrays.asList(102L, 103L, 104L)), ids(dept.getPickRows()));
        dept.pick(104L);
        assertEquals(104L, id(view.getModel(), "registerdept"));

        view.getModel().setValue("org", null);
        dept.click();
        // With no org set, the list holds all five departments.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 103L, 104L, 105L)), ids(dept.getPickRows()));
    }

    private static HashSet<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    void drawAndSaveAreChecked() {
        FormView view = FormHost.open(FORM, null);
        FormModel model = view.getModel();
        model.setValue("org", null);
        // draw needs an org; a null result means the operation was refused with a tip.
        assertNull(view.invokeOperation("draw"));
        assertEquals(Arrays.asList("请先选择登记组织。"), view.getMessages("tip"));

        // With overwb set and billcretype 2, save is refused with a second tip and the bill gets
        // no pk; with billcretype 3 it saves and reaches the store.
        model.setValue("overwb", true);
        model.setValue("billcretype", "2");
        assertNull(view.invokeOperation("save"));
        assertEquals(2, view.getMessages("tip").size());
        assertNull(model.getDataEntity().getPkValue());

        model.setValue("billcretype", "3");
        assertNotNull(view.invokeOperation("save"));
        assertNotNull(DataStore.find(FORM, model.getDataEntity().getPkValue()));
    }
}
