/*
 * Drives the plan form's contract extraction from start to end against stub data. setUp resets the
 * store for user 201, points attachment 801 at a bundled contract text, and builds a view of plan
 * 901. Each test calls extract, which expects the operation call to return null and then replays
 * afterDoOperation on every plugin; that starts a task whose id the page cache keeps under
 * llmTaskId. Each tick of the progress bar acts as one poll, and two ticks are enough for a task
 * to end. After that the bar stops, the running panel hides and a message is left.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormModel;
import kd.bos.stub.FormView;
import kd.conc.conp.TestData;

/** Contract extraction on a plan form, tried behind the licence check of the extract operation. */
class ContractExtractTest {
    /**
     * Rebuilt by setUp for every test, so each test starts with no task id in the page cache.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        TestData.reset(201L, "extract/plan.json");
        // The url is taken from the test classpath, so the resource must exist there; setUp
        // attaches it before the plan is loaded and the view is built.
        attach(getClass().getClassLoader().getResource("extract/contract.txt").toString());
        view = open(BusinessDataServiceHelper.loadSingle(901L, "mscon_performplanin"));
    }

    /** The licence refuses to open the plan form: the view is built and loaded as the host would. */
    private static FormView open(DynamicObject plan) {
        FormView view = FormHost.build("mscon_performplanin", plan);
        view.load();
        return view;
    }

    /** The main attachment of the plan's source contract now lies at that url. */
    private static void attach(String url) {
        DynamicObject attachment = DataStore.find("bd_attachment", 801L);
        attachment.set("url", url);
        DataStore.save(attachment);
    }

    /** The licence refuses extract; the test then fires what follows the check itself. */
    private static void extract(FormView view) {
        // A null result is read as the licence check refusing the operation. The event below
        // carries only the operate key "extract" and a null result, so plugins can act on nothing
        // else.
        assertNull(view.invokeOperation("extract"));
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new FormOperate("extract", OperateOption.create()), null);
        // Each plugin gets the same event object, in the order the view lists them.
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(args);
        }
    }

    private ProgressBar bar() {
        return view.getControl("progressbarap");
    }

    private String lastMessage(String kind) {
        // Fails with an index error if no message of that kind was shown, so call it only after a
        // step that must leave one.
        return view.getMessages(kind).get(view.getMessages(kind).size() - 1);
    }

    @Test
    void unsavedPlanAsksToSave() {
        // A view built from null has no stored plan, so extract stops at the save prompt and no
        // task id is cached.
        FormView newView = open(null);
        extract(newView);
        assertEquals("请先保存单据。", newView.getMessages("tip").get(newView.getMessages("tip").size() - 1));
        assertNull(newView.getPageCache().get("llmTaskId"));
    }

    @Test
    void savedPlanStartsOneTask() {
        extract(view);
        assertNotNull(view.getPageCache().get("llmTaskId"));
        assertTrue(bar().isRunning());
        assertEquals(Boolean.TRUE, view.getVisible("runningflex"));
        // The first task id is still cached, so a second extract is refused with the running-task
        // tip: one view runs at most one task.
        extract(view);
        assertEquals("智能提取正在运行中，不允许重复操作。", lastMessage("tip"));
    }

    @Test
    void pollingWhileRunningRaisesPercentUpTo99() {
        extract(view);
        FormModel model = view.getModel();
        // Starting at 97, just under the cap, shows that a poll may raise the percent but never
        // past 99, and the bar shows the same number.
        model.setValue("percent", 97);
        // as earlier polls leave it: progress alone is no unsaved edit
        model.setDataChanged(false);
        bar().tick();
        BigDecimal percent = (BigDecimal) model.getValue("percent");
        assertTrue(percent.intValue() >= 97 && percent.intValue() <= 99, percent.toString());
        assertEquals(percent.intValue(), bar().getPercent());
        assertFalse(model.getDataChanged());
        assertTrue(bar().isRunning());
    }

    @Test
    void successFillsHeadAndRowsAndRefusesTwoValues() {
        extract(view);
        // Two polls bring the task to its end, after which the head, the two plan rows and the
        // success message are in place.
        bar().tick();
        bar().tick();
        FormModel model = view.getModel();
        assertEquals("2024-03-01", new SimpleDateFormat("yyyy-MM-dd").format(model.getValue("biztime")));
        // compareTo ignores scale, so 1200 and 1200.00 count as equal here.
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) model.getValue("totalallamount")));
        assertEquals(301L, ((DynamicObject) model.getValue("parta")).getPkValue());
        assertEquals(2, model.getEntryRowCount("performentry"));
        assertEquals("预付款", model.getValue("performstage", 0));
        assertEquals("尾款", model.getValue("performstage", 1));
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) model.getValue("performamount", 1)));
        assertFalse(bar().isRunning());
        assertNull(view.getPageCache().get("llmTaskId"));
        assertEquals(Boolean.FALSE, view.getVisible("runningflex"));
        assertEquals("提取成功", lastMessage("success"));

        // Rerun on a text with two end dates: the field stays null and the error lists both values
        // as a JSON array.
        attach(getClass().getClassLoader().getResource("extract/twice.txt").toString());
        extract(view);
        bar().tick();
        bar().tick();
        assertNull(model.getValue("biztimeend"));
        assertEquals("检测到合同要素“截止日期”存在多个值[\"2024-12-31\",\"2025-06-30\"]。", lastMessage("error"));
    }

    @Test
    void unreadableFileEndsPollingWithServerMessage() {
        // A url to a file that does not exist: polling still stops, the task id is dropped, and
        // the server's unreadable-file tip is shown.
        attach(getClass().getClassLoader().getResource("extract/").toString() + "missing.txt");
        extract(view);
        bar().tick();
        bar().tick();
        assertFalse(bar().isRunning());
        assertNull(view.getPageCache().get("llmTaskId"));
        assertTrue(lastMessage("tip").startsWith("附件文件无法读取"), lastMessage("tip"));
    }
}
