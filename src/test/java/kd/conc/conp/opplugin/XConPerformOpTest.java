/*
 * Tests the entry checks that a performance-plan change bill runs on submit and bizvalid, using
 * data that setUp reloads. Each refused row yields its own message, naming the entry and the row
 * by 1-based number. The receipt and payment entities word the messages differently, and the
 * payment entity also checks the margin on the header. One test drives the change form's buttons
 * to mark row change types and then submits through the form. Another shows that unaudit of the
 * same bill runs no entry check.
 */
package kd.conc.conp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.conc.conp.TestData;

class XConPerformOpTest {

    @BeforeEach
    void setUp() {
        TestData.reset(201L, "data/listchg_x.json");
    }

    private static OperationResult run(String key, String entity, long id) {
        return OperationServiceHelper.executeOperate(key, entity, new Object[]{id}, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void receiptSubmitRefusesNamingEachRow() {
        // Messages come in a fixed order: plan rows, then object detail rows, then key item rows,
        // each by ascending row. There are three kinds of refusal: a row whose performance is
        // complete cannot be deleted, a row with a related confirm amount above 0 cannot be
        // deleted, and a changed amount must not fall below the related confirm amount.
        List<String> expected = Arrays.asList("收款计划第1行，已履约完成，不允许删除。", "收款计划第2行，“关联确认金额”大于0，不允许删除。",
                "收款计划第3行，变更后的“计划收款金额”必须大于等于“关联确认金额”。", "标的明细第1行，已履约完成，不允许删除。",
                "标的明细第2行，“关联确认金额”大于0，不允许删除。", "标的明细第3行，变更后的“价税合计”必须大于等于“关联确认金额”。",
                "关键事项第2行，已履约完成，不允许删除。");
        assertEquals(expected, messages(run("submit", "mscon_xperformplanin", 9001L)));
        // bizvalid gives the same list in the same order as submit.
        assertEquals(expected, messages(run("bizvalid", "mscon_xperformplanin", 9001L)));
        // Bill 9002 submits cleanly while its rows carry no change marks, unlike the marked rows
        // in the form test.
        assertTrue(run("submit", "mscon_xperformplanin", 9002L).isSuccess());
    }

    @Test
    void paymentSubmitUsesPaymentWordingAndChecksMargin() {
        assertEquals(Arrays.asList("付款计划第1行，变更后的“计划付款金额”必须大于等于“关联确认金额”。",
                "“履约保证金金额”必须大于等于“保证金实收金额”。"), messages(run("submit", "mscon_xperformplanout", 9003L)));
        // The edited objects are submitted directly, so the checks see these edits without a save
        // first.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9003L, "mscon_xperformplanout");
        // A margin of 600 clears the margin check, and a perform amount of 2 on row 1 clears that
        // row's related confirm amount check.
        bill.set("marginamount", 600);
        bill.getDynamicObjectCollection("performentry").get(0).set("performamount", 2);
        assertTrue(OperationServiceHelper.executeOperate("submit", "mscon_xperformplanout", new DynamicObject[]{bill},
                OperateOption.create()).isSuccess());
    }

    @Test
    void changeFormButtonsMarkRowsThenSubmitChecksThem() {
        FormView view = FormHost.build("mscon_xperformplanin", BusinessDataServiceHelper.loadSingle(9002L, "mscon_xperformplanin"));
        // Registers the plug-ins' listeners before any control of the view is clicked.
        view.fireRegisterListener();
        EntryGrid grid = view.getControl("performentry");
        grid.selectRows(0);
        // The delete button marks the selected row "C" but leaves it in the entry. The modify
        // button marks its selected row "B".
        view.getControl("tb_performentrydel").click();
        grid.selectRows(1);
        view.getControl("modifyrow_perform").click();
        assertEquals(Arrays.asList("C", "B"), view.getModel().getEntryEntity("performentry").stream()
                .map(row -> row.getString("perentrychangetype")).collect(Collectors.toList()));
        // Only the row marked "C" is refused, on two grounds, and both name it as row 1 even
        // though it is grid index 0. The row marked "B" draws no message.
        assertEquals(Arrays.asList("收款计划第1行，已履约完成，不允许删除。", "收款计划第1行，“关联确认金额”大于0，不允许删除。"),
                messages(view.invokeOperation("submit")));
    }

    @Test
    void unauditOfChangeBillRunsNoEntryCheck() {
        // Unaudit succeeds on bill 9002 with no entry messages.
        assertTrue(run("unaudit", "mscon_xperformplanin", 9002L).isSuccess());
    }
}
