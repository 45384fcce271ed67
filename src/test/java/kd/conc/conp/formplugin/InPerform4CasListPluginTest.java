/*
 * Opens the lookup list of incoming plan rows through the stub list host, with the settle org and
 * payer passed as custom params. It checks which rows the list shows and what it hands back on
 * closing. Every close callback goes into closed in order, so the nth window closed in a test is
 * closed.get(n). Rows or whole bills are selected and confirmed with btnok. The return data is a
 * list of maps, one per selected row, in selection order.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.ListHost;
import kd.bos.stub.ListView;
import kd.conc.conp.TestData;

class InPerform4CasListPluginTest {
    /**
     * JUnit makes a new instance per test method, so this list starts empty in every test.
     */
    private final List<ClosedCallBackEvent> closed = new ArrayList<>();

    @BeforeEach
    void setUp() {
        TestData.reset(201L, "data/listchg_list.json");
    }

    /**
     * Either param may be null, and a null on either side makes the list show nothing rather than
     * dropping that filter.
     */
    private ListView open(Object settleOrg, Object payer) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("mscon_performplanin_lookup");
        parameter.setLookUp(true);
        parameter.setCustomParam("settleOrg", settleOrg);
        parameter.setCustomParam("payer", payer);
        return ListHost.open(parameter, closed::add);
    }

    private static List<Object> entryIds(ListView view) {
        // Reads entryid in list order, so the expected lists depend on how the list sorts its
        // rows.
        return view.getBillList().getRows().stream().map(row -> row.get("entryid")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> returned() {
        // Reads only the first close event; a test that opens a second window indexes closed
        // itself.
        return (List<Map<String, Object>>) closed.get(0).getReturnData();
    }

    @Test
    void listsOnlyClaimablePlanRowsOfTheSettleOrgAndPayer() {
        // In the fixture only plan rows 8101 and 8301 are claimable for settle org 101 and payer
        // 301.
        assertEquals(Arrays.asList(8101L, 8301L), entryIds(open(101L, 301L)));
        assertEquals(Collections.emptyList(), entryIds(open(101L, null)));
        assertEquals(Collections.emptyList(), entryIds(open(null, 301L)));
    }

    @Test
    void billNumberOpensNothingInLookup() {
        ListView view = open(101L, 301L);
        // In lookup mode a click on the bill number shows no form.
        view.clickBillNo(0);
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void okReturnsOneMapPerSelectedRow() {
        ListView view = open(101L, 301L);
        view.getBillList().selectRows(0, 1);
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<String, Object> first = returned().get(0);
        // One map holds the plan head id, its bill number twice (once as input), the row id and
        // seq, and the entity, id and number of the source contract.
        assertEquals(Arrays.asList(8001L, "SP-1", "SP-1", 8101L, 1, "mscon_contract", 701L, "HT-001"),
                Arrays.asList(first.get("e_corebillid"), first.get("e_corebillno"), first.get("e_corebillnoinput"),
                        first.get("e_corebillentryid"), first.get("e_corebillentryseq"),
                        ((DynamicObject) first.get("conbillentity")).getString("number"), first.get("conbillid"),
                        first.get("conbillnumber")));
        assertEquals(8301L, returned().get(1).get("e_corebillentryid"));
    }

    @Test
    void registerByRowPlanRefusesTheBillItselfOthersReturnItWithoutRow() {
        ListView view = open(101L, 301L);
        // selectBill picks the bill without a row. Bill 8003 registers by plan row, so OK is
        // refused with a message and the window stays open. Bill 8001 does not, so it comes back
        // with no row id.
        view.getBillList().selectBill(8003L);
        view.click("btnok");
        assertFalse(view.isClosed());
        assertEquals(Arrays.asList("SP-3：启用了“按计划行登记”，请选择收款计划行认领。"), view.getMessages());
        view.getBillList().selectBill(8001L);
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(8001L, returned().get(0).get("e_corebillid"));
        assertNull(returned().get(0).get("e_corebillentryid"));
    }

    @Test
    void closingWithoutOkReturnsNothing() {
        ListView view = open(101L, 301L);
        view.getBillList().selectRows(0);
        // Closing without OK gives a null return, and nothing holds the window open.
        assertTrue(view.close());
        assertNull(closed.get(0).getReturnData());

        // an OK refused before does not hold the window open or hand rows back
        ListView refused = open(101L, 301L);
        refused.getBillList().selectBill(8003L);
        refused.click("btnok");
        assertTrue(refused.close());
        assertNull(closed.get(1).getReturnData());
    }
}
