/*
 * Drives the contract performance bill form: it registers listeners, fills defaults on a new bill,
 * reacts to field edits, defaults new entry rows, checks operations before they run and follows up
 * after they finish. A new bill gets its settlement currency, department, entry users, settlement
 * type, main party type rules and settlement organization in that order, and imported bills skip
 * all of this. Entry-level finish operations can chain into a silent bill-level "performfinish"
 * when every entry is done. Smart extraction is a two-step flow: afterDoOperation creates a remote
 * task and stores its id and type under "llmTaskId" and "llmTaskType" in the page cache.
 * onProgress then polls that task on each progress tick, fills the bill from the result, and
 * clears those cache keys on success or error.
 */
package kd.conc.conp.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.FormValueSetHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.common.pojo.extract.ExtractResult;
import kd.conc.conbs.formplugin.tpl.AbstractConBillPlugIn;
import kd.conc.conbs.formplugin.tpl.IContractMainInfoPlugin;
import kd.conc.conp.business.helper.PropertyChangeHelper;

/**
 * 合同履约插件
 */
public class ConPerformTplPlugin extends AbstractConBillPlugIn implements ProgresssListener, IContractMainInfoPlugin{

    /**
     * Used only when reading the main contract attachment, to record the url and type map that is
     * handed to the extraction task.
     */
    private static final Log log = LogFactory.getLog(ConPerformTplPlugin.class);


    /**
     * Wires every event source this plugin handles. The F7 list covers the header pickers, and the
     * main party fields share one branch in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册事件监听
        this.addItemClickListeners("tbmain");
        // 注册F7事件监听
        this.addBeforeF7SelectListener("conttype", "dept",
                "parta", "partb", "partc", "partd",
                "issuef7");
        // 智能提取回调事件
        final ProgressBar progressbarap = this.getControl("progressbarap");
        // The progress bar, expense item and issue name controls are null-checked because a form
        // using this plugin may not contain them; without the checks, registration would fail on
        // such layouts.
        if (progressbarap != null) {
            progressbarap.addProgressListener(this);
        }
        // 费用项目
        final BasedataEdit expenseItemEdit = this.getControl("expenseitem");
        if (expenseItemEdit != null) {
            expenseItemEdit.addBeforeF7SelectListener(this);
        }

        // 问题说明
        final TextEdit issueNameEdit = this.getView().getControl("issuename");
        // Clicks on the issue name text are routed to click(), which opens the issue basedata
        // picker instead of free text entry.
        if (issueNameEdit != null) {
            issueNameEdit.addClickListener(this);
        }
    }

    /**
     * Defaults depend on each other in order: the settlement currency and settlement organization
     * are read from the header org, and the department comes from the header user, so those header
     * values must already be set when this runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 如果是导入的实体不执行
        if (isImport()) {
            // Imported bills keep the values from the import file; running the defaults here would
            // overwrite them.
            return;
        }
        // 结算币别
        initSettleCurrency();
        // 信息
        initUserInfo();
        // 结算方式
        initSettleType();

        // 根据变更自身立场设置合同主体类型是否必填及是否有效
        updateMainPartTypeBySelfPosition((String) getModel().getValue("selfposition"));

        // 默认结算组织
        initDefaultSettleOrg();
    }

    /**
     * Runs on every load, including existing bills, so the main party type options always match
     * the saved contract type and not only after the user changes it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据合同类型过滤所有合同主体类型
        filterMainPartTypeItemsByConType((DynamicObject) this.getModel().getValue("conttype"));

        // The running panel stays hidden until an extraction task is created. It is shown in
        // afterDoOperation and hidden again in onProgress when the task ends.
        this.getView().setVisible(false, "runningflex");
    }


    /**
     * Only the issue name control reacts to clicks. It programmatically clicks the issuef7 picker,
     * and the chosen record is copied into the entry by the "issuef7" branch of propertyChanged.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            // 拿到sourcekey
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            // The key comparison ignores case, so a control key registered with different casing
            // still matches.
            if (StringUtils.isNotEmpty(key) && key.equalsIgnoreCase("issuename")) {
                // 点击问题说明时，弹出问题说明基础资料
                BasedataEdit issueF7 = this.getControl("issuef7");
                issueF7.click();
            }
        }
    }

    /**
     * Narrows each picker's list by the field being edited. The cast assumes the F7 opens a list
     * form, since every branch works on its list filter parameters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        // 获取标准参数
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "conttype":
                // 过滤合同类型
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // Filters are appended to the list's own QFilter list, so any filters already
                // present on the picker still apply.
                filterContType(qFilters);
                break;
            case "dept":
                // 获取主页面的履约组织
                DynamicObject org = (DynamicObject) model.getValue("org");
                // With no performance org, no department filter is added and the department list
                // is shown unrestricted.
                if (org == null) {
                    return;
                }
                Long orgId = (Long) org.getPkValue();
                // 获取这个组织下的所有部门
                List<Long> deptIds = ConEntityTplHelper.getDeptIds(orgId);
                DynamicObject user = (DynamicObject) model.getValue("user");
                if (user != null) {
                    deptIds.addAll(ConEntityTplHelper.getUserDeptIds(user));
                }
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", deptIds));
                break;
            case "parta":
            case "partb":
            case "partc":
            case "partd":
                // The four party fields share one helper that receives the field name, so each
                // party can be filtered according to its own type.
                mainPartBeforeF7Filter(showParameter, name);
                break;
            case "expenseitem":
                // 费用项目，过滤对应的费用单据
                setExpenseItemF7Filter(beforeF7SelectEvent);
                break;
            case "issuef7":
                // 问题说明，启用状态才可以选择
                QFilter qFilter = new QFilter("enable", "=", "1");
                // setQFilters replaces the picker's filter list with this single condition, so
                // only enabled issue records are offered.
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the changed field name. Only the first entry of the change set is read, and
     * nothing runs while the stop-change flag reported by isStopChange is set.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if (isStopChange()) {
            return;
        }
        final IDataEntityProperty property = e.getProperty();
        final ChangeData changeData = e.getChangeSet()[0];
        final Object oldValue = changeData.getOldValue();
        final Object newValue = changeData.getNewValue();
        final int rowIndex = changeData.getRowIndex();
        final String name = property.getName();
        final IDataModel model = this.getModel();
        switch (name) {
            case "user":
                changeUser((DynamicObject) newValue);
                break;
            case "biztimebegin":
            case "biztime":
            case "biztimeend":
                // The helper returns a message text when the edited date does not fit with the
                // other business dates, and null when it does. On a message, the field is put back
                // to its old value.
                String tip = ConEntityTplHelper.checkBizDataTime(model, name);
                if (tip != null) {
                    getView().showMessage(tip);
                    getModel().setValue(name, oldValue);
                }
                break;
            case "conttype":
                changeConType((DynamicObject) newValue);
                break;
            case "selfposition":
                // Both the old and new positions are passed, so the helper can see which position
                // was given up as well as which was taken.
                changeSelfPosition((String) oldValue, (String) newValue);
                break;
            case "mainpartamount":
                changeMainPartAmount((String) oldValue, (String) newValue);
                break;
            case "patype":
            case "pbtype":
            case "pctype":
            case "pdtype":
                // 根据主体类型更新自身立场
                updateSelfPositionByMainPartType(name, (String) oldValue, (String) newValue);
                break;
            case "issuef7":
                // 如果手动调整了问题说明F7
                PropertyChangeHelper.stopPropertyChange(getPageCache());
                DynamicObject issueF7 = (DynamicObject) newValue;
                EntryGrid grid = this.getView().getControl("issueentry");

                // The picked issue goes into the issue entry row that has focus. If no row has
                // focus, the row index comes from the grid state as it is.
                int focusRow = grid.getEntryState().getFocusRow();
                // 问题说明
                getModel().setValue("issuename", issueF7.getString("name"), focusRow);
                // 描述
                getModel().setValue("issuedesc", issueF7.getString("description"), focusRow);
                // Clearing the header picker after copying means it only acts as a chooser; the
                // issue data lives in the entry row fields.
                getModel().setValue("issuef7", null);

                PropertyChangeHelper.releasePropertyChange(getPageCache());

                break;
            default:
                break;
        }
    }

    /**
     * 过滤合同类型
     * 
     * @param qFilters 过滤条件
     */
    private void filterContType(List<QFilter> qFilters) {
        // 获取单据名称
        String billName = this.getModel().getDataEntityType().getName();
        // Keeps only contract types whose performance type targets this bill's entity, matched by
        // the entity name.
        qFilters.add(new QFilter("performtype.performentity.number", "=", billName));

        // 排除mscon_xcontract实体的合同类别
        QFilter qFilter = new QFilter("entity.id", "!=", "mscon_xcontract");
        // Categories qualify when they are not tied to the mscon_xcontract entity, are enabled and
        // have status C; the loaded ids then limit the contract types.
        qFilter.and("enable", "=", "1");
        // 有效
        qFilter.and("status", "=", "C");
        Set<Long> categoryIdSet = new HashSet<>();
        Map<Object, DynamicObject> contCategory =
                BusinessDataServiceHelper.loadFromCache("mscon_category", "id", new QFilter[] {qFilter});
        if (contCategory.size() > 0) {
            for (DynamicObject arg : contCategory.values()) {
                categoryIdSet.add((Long) arg.getPkValue());
            }
        }
        // If no category qualifies, no category condition is added at all, so contract types are
        // not restricted by category.
        if (CollectionUtils.isNotEmpty(categoryIdSet)) {
            qFilters.add(new QFilter("category.id", "in", categoryIdSet));
        }
        // 可用+明细数据
        QFilter filter2 = new QFilter("isleaf", "=", true);
        filter2.and("enable", "=", "1");
        // 有效
        filter2.and("status", "=", "C");
        qFilters.add(filter2);
    }

    /**
     * 切换合同类型后
     * 
     * @param newValue 合同类型
     */
    private void changeConType(DynamicObject newValue) {
        // Clearing the contract type also clears the performance type. Otherwise the performance
        // type's primary key is copied from the chosen contract type, or null when that type has
        // none.
        IDataModel model = getModel();
        if (newValue == null) {
            model.setValue("performtype", null);
        } else {
            DynamicObject performType = newValue.getDynamicObject("performtype");
            model.setValue("performtype", performType == null ? null : performType.getPkValue());
        }
        // 根据合同类型更新合同主体
        updateMainPartByConType(newValue);
        // 根据合同类型过滤合同主体类型的可选项
        filterMainPartTypeItemsByConType(newValue);
    }

    /**
     * Defaults only the rows just added, so existing rows keep what the user entered.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 获取哪个分录需要添加行
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Collects the model row index of each new row. Adding two rows at the end of a three-row
        // entry gives [3, 4].
        int[] rowIndexes = new int[rowDataEntities.length];
        for (int i = 0; i < rowDataEntities.length; i++) {
            rowIndexes[i] = rowDataEntities[i].getRowIndex();
        }
        switch (name) {
            case "performentry":
                // 设置主体用户默认值
                updateEntryUser(rowIndexes, "performentryuser");
                // 分录状态默认值
                updateEntryStatus(rowIndexes, "performentrystatus");
                // 新增行，设置默认结算组织
                setEntryDefaultSettleOrg(rowIndexes);
                break;
            case "objectentry":
                // 设置主体用户默认值
                updateEntryUser(rowIndexes, "objectentryuser");
                // 分录状态默认值
                updateEntryStatus(rowIndexes, "objectentrystatus");
                break;
            case "issueentry":
                // 设置主体用户默认值
                updateEntryUser(rowIndexes, "issueentryuser");
                // 分录状态默认值
                updateEntryStatus(rowIndexes, "issueentrystatus");
                break;
            default:
                break;
        }
    }

    /**
     * 履约分录新增行，给每行的执行用户动态赋值
     *
     * @param rowIndexes    添加的行索引
     * @param entryUserKey  分录字段标识符
     */
    private void updateEntryUser(int[] rowIndexes, String entryUserKey) {
        // Sets the entry user on new rows from the header user, but only on rows whose user is
        // still empty, so rows that already carry a user keep it. With no header user nothing
        // changes.
        IDataModel model = this.getModel();
        DynamicObject user = (DynamicObject) model.getValue("user");
        if (user == null) {
            return;
        }
        for (int rowIndex : rowIndexes) {
            Object value = model.getValue(entryUserKey, rowIndex);
            if (value == null) {
                model.setValue(entryUserKey, user, rowIndex);
            }
        }
    }



    /**
     * 校正分录状态<br/>
     * 如果履约的状态不为空，值不为未履约状态，则统一将新增行的分录状态改为【履约中】
     * 
     * @param rowIndexes     需要默认的分录行号
     * @param entryStatusKey 分录的状态字段标识符
     */
    private void updateEntryStatus(int[] rowIndexes, String entryStatusKey) {
        // Brings new rows in line with a bill that has already started. For example, a header
        // status of PERFORMING makes every new row PERFORMING, and so does any other non-empty
        // status besides UN_PERFORM.
        IDataModel model = this.getModel();
        String performStatus = (String) model.getValue("performstatus");
        if (StringUtils.isEmpty(performStatus)
                || PerformStatus.UN_PERFORM.getValue().equals(performStatus)) {
            // 如果履约状态为空，则不处理，按分录默认值处理为未履约
            return;
        }
        for (int rowIndex : rowIndexes) {
            model.setValue(entryStatusKey, PerformStatus.PERFORMING.getValue(), rowIndex);
        }
    }

    /**
     * The parent check runs first. Then three operation keys get their own checks: "draw" needs a
     * main org, "push2performconfirm" needs valid selected rows, and "extract" needs a passing
     * license check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // 未选择履约组织时不允许执行
        if ("draw".equals(key) && isEmptyMainOrg()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择履约组织。", "ConPerformTplPlugin_0", "conc-conp", new Object[0]));
            args.setCancel(true);
        }
        if ("push2performconfirm".equals(key)) {
            checkBeforePushConfirm(args);
            if (!args.isCancel()) {
                // The selected entry ids are attached only when validation did not cancel, so a
                // rejected push carries no row ids.
                setVariableValue(operate.getOption());
            }
        }

        // 智能提取，校验license
        if ("extract".equals(key)) {
            // The license result is a map. Only a status equal to Boolean.TRUE lets extraction go
            // on; otherwise the operation is cancelled with the returned message.
            Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
            if (!Boolean.TRUE.equals(checkResult.get("status"))) {
                args.setCancel(true);
                args.setCancelMessage((String) checkResult.get("msg"));

                String fsp = (String) checkResult.get("fsp");
                // When the license result carries a form show parameter as JSON, that form is
                // opened; otherwise the message, if any, is shown as a tip.
                if (StringUtils.isNotEmpty(fsp)) {
                    FormShowParameter showParameter = FormShowParameter.fromJsonString(fsp);
                    getView().showForm(showParameter);
                } else {
                    String msg = (String) checkResult.get("msg");
                    if (StringUtils.isNotEmpty(msg)) {
                        getView().showTipNotification(msg);
                    }
                }
            }
        }
    }

    /**
     * Passes the selected rows to the push operation as option variables. Ids of the selected
     * object and performance entry rows are collected into sets and written as JSON arrays; for
     * example, rows with ids 101 and 103 give "[101,103]" in set order.
     */
    private void setVariableValue(OperateOption option) {
        Set<Long> relatedObjectEntryIds = new HashSet<>(16);
        Set<Long> relatedPerformEntryIds = new HashSet<>(16);
        EntryGrid objectEntry = this.getControl("objectentry");
        int[] selectObjectRows = objectEntry.getSelectRows();
        for (int selectObjectRow : selectObjectRows) {
            relatedObjectEntryIds.add(getModel().getEntryRowEntity("objectentry", selectObjectRow).getLong("id"));
        }
        EntryGrid performEntry = this.getControl("performentry");
        int[] selectPerformRows = performEntry.getSelectRows();
        for (int selectPerformRow : selectPerformRows) {
            relatedPerformEntryIds.add(getModel().getEntryRowEntity("performentry", selectPerformRow).getLong("id"));
        }

        option.setVariableValue("related_object_entry_ids", JSON.toJSONString(relatedObjectEntryIds));
        option.setVariableValue("related_perform_entry_ids", JSON.toJSONString(relatedPerformEntryIds));
    }

    /**
     * Collects every problem before reporting instead of stopping at the first one, and cancels
     * when any check fails. The entity name decides whether the performance amount is worded as a
     * planned receipt ("mscon_performplanin") or a planned payment.
     */
    private void checkBeforePushConfirm(BeforeDoOperationEventArgs args) {
        StringBuilder validateMsg = new StringBuilder();
        boolean isIn = "mscon_performplanin".equals(getModel().getDataEntityType().getName());

        EntryGrid objectEntry = this.getControl("objectentry");
        int[] selectObjectRows = objectEntry.getSelectRows();

        // Both grids must have at least one selected row. An empty selection adds a message, and
        // the row loop for that grid then does nothing.
        if (ObjectUtils.isEmpty(selectObjectRows)) {
            validateMsg.append(ResManager.loadKDString("请选择需要履约确认的标的明细分录行。", "ConPerformTplPlugin_1", "conc-conp", new Object[0]));
            validateMsg.append("\n");
            args.setCancel(true);
        }

        EntryGrid performEntry = this.getControl("performentry");
        int[] selectPerformRows = performEntry.getSelectRows();

        if (ObjectUtils.isEmpty(selectPerformRows)) {
            validateMsg.append(ResManager.loadKDString("请选择需要履约确认的计划分录行。", "ConPerformTplPlugin_2", "conc-conp", new Object[0]));
            validateMsg.append("\n");
            args.setCancel(true);
        }

        for (int selectObjectRow : selectObjectRows) {
            BigDecimal rowAmountAndTax = (BigDecimal) getModel().getValue("amountandtax", selectObjectRow);
            BigDecimal rowRelatedConfirmAmount = (BigDecimal) getModel().getValue("objrelatedconfirmamount", selectObjectRow);

            // The total must be strictly greater than the amount already confirmed. For example,
            // 100 against 100 compares to 0 and fails, while 100 against 60 passes.
            if (rowAmountAndTax.compareTo(rowRelatedConfirmAmount) <= 0) {
                validateMsg.append(String.format(ResManager.loadKDString("标的明细第%1$s行，“价税合计”必须大于“关联确认金额”。", "ConPerformTplPlugin_3", "conc-conp", new Object[0]), selectObjectRow + 1));
                validateMsg.append("\n");
                args.setCancel(true);
            }

            String performStageStatus = (String) getModel().getValue("objectentrystatus", selectObjectRow);
            // Only rows whose stage status is "B" pass; the message text calls this state
            // "performing". Row numbers in the message are shown 1-based.
            if (!"B".equals(performStageStatus)) {
                validateMsg.append(String.format(ResManager.loadKDString("标的明细第%1$s行，“阶段状态”为履约中，才能履约确认。", "ConPerformTplPlugin_4", "conc-conp", new Object[0]), selectObjectRow + 1));
                validateMsg.append("\n");
                args.setCancel(true);
            }
        }

        for (int selectPerformRow : selectPerformRows) {
            BigDecimal performAmount = (BigDecimal) getModel().getValue("performamount", selectPerformRow);
            BigDecimal rowRelatedConfirmAmount = (BigDecimal) getModel().getValue("relatedconfirmamount", selectPerformRow);

            // The same strict greater-than rule applies to plan rows, comparing the performance
            // amount with the related confirmed amount.
            if (performAmount.compareTo(rowRelatedConfirmAmount) <= 0) {
                if (isIn) {
                    validateMsg.append(String.format(ResManager.loadKDString("计划明细第%1$s行，“计划收款金额”必须大于“关联确认金额”。", "ConPerformTplPlugin_5", "conc-conp", new Object[0]), selectPerformRow + 1));
                } else {
                    validateMsg.append(String.format(ResManager.loadKDString("计划明细第%1$s行，“计划付款金额”必须大于“关联确认金额”。", "ConPerformTplPlugin_6", "conc-conp", new Object[0]), selectPerformRow + 1));
                }
                validateMsg.append("\n");
                args.setCancel(true);
            }

            String performStageStatus = (String) getModel().getValue("performentrystatus", selectPerformRow);
            if (!"B".equals(performStageStatus)) {
                validateMsg.append(String.format(ResManager.loadKDString("计划明细第%1$s行，“阶段状态”为履约中，才能履约确认。", "ConPerformTplPlugin_7", "conc-conp", new Object[0]), selectPerformRow + 1));
                validateMsg.append("\n");
                args.setCancel(true);
            }
        }

        // All gathered messages are shown together in one dialog, one per line.
        if (!ObjectUtils.isEmpty(validateMsg)) {
            this.getView().showMessage(validateMsg.toString());
        }
    }

    /**
     * Handles three follow-ups after an operation. Whatever the branch, the modify time is
     * refreshed at the end unless an early return is taken.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // After a successful entry-level finish, the bill is finished too when every entry is
        // finished and the header is not yet PERFORMED. A failed or missing result stops here.
        if ("entryperformfinish".equals(operateKey) || "issueentryfinish".equals(operateKey)
                || "objectentryfinish".equals(operateKey)) {
            // 选择分录完成后，要判断单据中所有履约分录是不是都已经为完成了，都完成的话，给单据操作-【完成】
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            DynamicObject entity = getModel().getDataEntity(true);
            if (!PerformStatus.PERFORMED.getValue().equals(entity.getString("performstatus"))
                    && ConPerformTplHelper.isAllEntryPerformFinish(entity)) {
                OperateOption option = OperateOption.create();
                // The "showmessage" flag rides on the chained operation's options, so the
                // "performfinish" branch below can hide its result message and the automatic
                // finish stays silent.
                option.setVariableValue("showmessage", "false");
                this.getView().invokeOperation("performfinish", option);
            }
        } else if ("performfinish".equals(operateKey)) {
            Object source = afterDoOperationEventArgs.getSource();
            if (source instanceof FormOperate) {
                // Only a finish started with showmessage "false" hides its message; a finish the
                // user starts keeps its normal result message.
                if ("false".equals(((FormOperate) source).getOption().getVariableValue("showmessage", null))) {
                    operationResult.setShowMessage(false);
                }
            }
        } else if ("extract".equals(operateKey)) {
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();
            // Extraction needs a bill that is saved: its primary key must be non-null, non-zero
            // and present in storage. Otherwise the user is asked to save first.
            if (pkValue != null && pkValue != 0L && QueryServiceHelper.exists(getView().getEntityId(), pkValue)) {
                // 判断是不是具有提取任务正在进行
                String llmTaskId = this.getView().getPageCache().get("llmTaskId");
                if (StringUtils.isNotEmpty(llmTaskId)) {
                    // 有个正在提取的任务，不允许重复操作
                    this.getView().showTipNotification(ResManager.loadKDString("智能提取正在运行中，不允许重复操作。", "ConPerformTplPlugin_8", "conc-conp", new Object[0]));
                    return;
                }

                Map<String, String> fileInfo = getAttachmentFileInfo(getModel());
                DynamicObject bill = getModel().getDataEntity(true);

                Map<String, Object> params = new HashMap<>();
                String conttype = bill.getString("conttype.name");
                params.put("conttype", conttype);
                // The url is that of the source bill's main attachment. It is null when none was
                // found, because the map is empty then.
                Map<String, Object> result = ExtractServiceHelper.createExtractTask(fileInfo.get("url"), bill.getDataEntityType().getName(), bill.getPkValue(), params);
                if ("success".equalsIgnoreCase((String) result.get("status"))) {
                    String taskId = (String) result.get("data");
                    // The stored id and type are what onProgress checks before polling, so both
                    // must be written for polling to start.
                    this.getView().getPageCache().put("llmTaskId", taskId);
                    this.getView().getPageCache().put("llmTaskType", "extract");
                    // 设置进度条
                    ProgressBar progressbarap = this.getControl("progressbarap");
                    // The bar is reset to 0 before starting, so the simulated progress in
                    // onProgress builds up from zero for each task.
                    progressbarap.setPercent(0);
                    progressbarap.start();
                    this.getView().setVisible(true, "runningflex");
                } else {
                    getView().showTipNotification((String) result.get("msg"));
                }
            } else {
                // 如果未保存点击智能提取，提示需要先保存
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "ConPerformTplPlugin_9", "conc-conp", new Object[0]));
            }
        }

        updateModifyTime();
    }

    /**
     * Reads the source bill named by srcbillid and srcbillentity, loading only the ismain and
     * attachment fields. Among attachment rows flagged as main, each attachment with a file record
     * overwrites "url" and "type", so the last one found wins. With no source bill the map is
     * empty.
     */
    private Map<String, String> getAttachmentFileInfo(IDataModel model) {
        Long billId = (Long) model.getValue("srcbillid");
        String entityNumber = (String) model.getValue("srcbillentity");
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(entityNumber) && billId != null && billId != 0) {
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(billId, entityNumber, "ismain,attachment");
            DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
            for (DynamicObject entry : attentry) {
                boolean ismain = entry.getBoolean("ismain");
                if (ismain) {
                    DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                    if (attachmentList != null) {
                        for (DynamicObject attach : attachmentList) {
                            DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                            if (fbasedataid != null) {
                                map.put("url", fbasedataid.getString("url"));
                                map.put("type", fbasedataid.getString("type"));
                            }
                        }
                    }
                }
            }
        }
        log.info("主合同信息：" + SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Runs on each progress tick and acts only when an extraction task id and the "extract" type
     * are both in the page cache. Success and error end the task and clear those keys; a running
     * task only moves the bar.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String extractTaskId = this.getView().getPageCache().get("llmTaskId");
        String llmTaskType = this.getView().getPageCache().get("llmTaskType");
        if (StringUtils.isNotEmpty(extractTaskId) && "extract".equalsIgnoreCase(llmTaskType)) {
            Map<String, Object> result = ExtractServiceHelper.queryExtractTask(extractTaskId);
            String status = (String) result.get("status");
            // 获取进度条控件
            ProgressBar progressbarap = this.getControl("progressbarap");
            if ("success".equalsIgnoreCase(status)) {
                // 任务成功，将返回的数据给单据体
                Map<String, List<String>> multiHeadValueMap = new HashMap<>();
                ExtractResult extractResult = (ExtractResult) result.get("data");
                if (extractResult != null) {
                    Map<String, List<String>> headValues = extractResult.getTextValues();
                    Map<String, List<String>> entryValues = extractResult.getTableValues();
                    // 表头的值是String，所以注意转换
                    Map<String, String> headValueMap = new HashMap<>();
                    for (Map.Entry<String, List<String>> entry : headValues.entrySet()) {
                        String field = entry.getKey();
                        List<String> values = entry.getValue();
                        // A header field with exactly one value is filled in, one with several is
                        // only reported to the user, and one with none is skipped. For example,
                        // ["A"] fills the field, ["A","B"] is reported, and [] is ignored.
                        if (values.size() > 1) {
                            multiHeadValueMap.put(field, values);
                        }
                        if (values.size() == 1) {
                            headValueMap.put(field, values.get(0));
                        }
                    }

                    // Table values are filled into the entries even when no header value was
                    // filled.
                    if (!headValueMap.isEmpty()) {
                        // 填充表头
                        FormValueSetHelper.fillBillHead(headValueMap, this.getView());
                    }


                    // 填充表体
                    FormValueSetHelper.fillBillEntry(entryValues, this.getView());
                }
                // 停掉进度条
                progressbarap.setPercent(0);
                // Cleanup resets the bar, the percent field, the running panel and the cache keys
                // together, so the next extraction starts from a clean state.
                progressbarap.stop();
                this.getModel().setValue("percent", 0);
                this.getView().setVisible(false, "runningflex");
                this.getView().getPageCache().remove("llmTaskId");
                this.getView().getPageCache().remove("llmTaskType");
                if (multiHeadValueMap.isEmpty()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提取成功", "ConPerformTplPlugin_10", "conc-conp", new Object[0]));
                } else {
                    DynamicObject bill = getModel().getDataEntity(true);
                    MainEntityType entityType = (MainEntityType) bill.getDynamicObjectType();
                    StringJoiner sj = new StringJoiner("\n");
                    for (Map.Entry<String, List<String>> entry : multiHeadValueMap.entrySet()) {
                        String key = entry.getKey();
                        // Keys may be dotted paths; the part before the first dot is the root
                        // property whose display name appears in the message. For example, "a.b"
                        // is looked up as "a".
                        String rootField = key.split("\\.")[0];

                        IDataEntityProperty prop = entityType.findProperty(rootField);
                        String localFieldName = prop.getDisplayName().getLocaleValue();

                        List<String> values = entry.getValue();
                        sj.add(String.format(ResManager.loadKDString("检测到合同要素“%1$s”存在多个值%2$s。", "ConPerformTplPlugin_11", "conc-conp", new Object[0]), localFieldName, SerializationUtils.toJsonString(values)));
                    }
                    this.getView().showErrorNotification(sj.toString());
                }
            } else if ("error".equalsIgnoreCase(status)) {
                // On error the same cleanup runs as on success, then the service message is shown,
                // so a new extraction can be started.
                this.getView().setVisible(false, "runningflex");
                // 停掉进度条
                progressbarap.setPercent(0);
                progressbarap.stop();
                this.getModel().setValue("percent", 0);
                this.getView().getPageCache().remove("llmTaskId");
                this.getView().getPageCache().remove("llmTaskType");
                this.getView().showTipNotification((String) result.get("msg"));
            } else if ("running".equalsIgnoreCase(status)) {
                // 走个进度条
                BigDecimal percent = (BigDecimal) this.getModel().getValue("percent");
                // The percent moves up by a random 0 to 5 on each tick while the task runs and is
                // capped at 99. For example, 97 + 4 = 101 is cut to 99. At 99 the value stays put
                // until the task succeeds or fails.
                if (percent.compareTo(new BigDecimal(99)) < 0) {
                    SecureRandom random = new SecureRandom();
                    int i = random.nextInt(6);
                    // 取个0-5之间的随机数
                    BigDecimal decimal = percent.add(new BigDecimal(i));
                    if (decimal.compareTo(new BigDecimal(99)) > 0) {
                        decimal = new BigDecimal(99);
                    }
                    boolean dataChanged = this.getModel().getDataChanged();
                    this.getModel().setValue("percent", decimal);
                    // Keeps the simulated progress from marking the bill as modified, so a running
                    // extraction alone does not prompt to save on close. Real edits keep their flag.
                    this.getModel().setDataChanged(dataChanged);
                    progressbarap.setPercent(decimal.intValue());
                }
            }
        }

    }

    /**
     * 设置结算币别
     */
    private void initSettleCurrency() {
        // Fills the settlement currency only when it is empty, using the org's default. A null
        // default leaves the field empty.
        IDataModel model = getModel();
        if (model.getValue("settlecurrency") == null) {
            Long defaultSettleCurrencyId = ConEntityTplHelper.getOrgDefaultSettleCurrencyId((DynamicObject) model.getValue("org"));
            if (defaultSettleCurrencyId != null) {
                model.setValue("settlecurrency", defaultSettleCurrencyId);
            }
        }
    }

    /**
     * 设置用户默认部门及分录执行用户
     */
    private void initUserInfo() {
        // Sets the header department from the header user's default department, then fills the
        // users of rows already present in all three entries.
        getModel().setValue("dept", ConEntityTplHelper.getUserDefaultDeptId((DynamicObject) getModel().getValue("user")));
        this.updateEntryUser();
    }

    private void initSettleType() {
        // Takes the settlement type default from a helper with no inputs, so it does not depend on
        // the org or user.
        getModel().setValue("settletype", ConEntityTplHelper.getDefaultSettleType());
    }

    /**
     * Called from propertyChanged when the header user changes. The body performs no action, so
     * department and entry users stay as they are.
     */
    private void changeUser(DynamicObject newValue) {
        // 先不处理主体用户的联动修改
    }

    /**
     * 将单据的用户带入各分录的执行用户
     */
    private void updateEntryUser() {
        // Works on the whole data entity and covers every existing row of the three entries. The
        // overload taking row indexes handles only rows added later.
        IDataModel model = getModel();
        DynamicObject entity = model.getDataEntity(true);
        ConPerformTplHelper.updateEntryUser(entity, "performentry", "performentryuser");
        ConPerformTplHelper.updateEntryUser(entity, "objectentry", "objectentryuser");
        ConPerformTplHelper.updateEntryUser(entity, "issueentry", "issueentryuser");

    }

    /**
     * 履约分录新增行，给每行的结算组织动态赋值
     * 
     */
    private void setEntryDefaultSettleOrg(int[] rowIndexes) {
        // 获取主页面的履约组织
        DynamicObject performOrg = (DynamicObject) getModel().getValue("org");
        // A default id of 0 means there is no default and the rows are left alone. Otherwise
        // settleorg is overwritten on every given row, even when it already has a value.
        long defaultSettleOrgId = ConPerformTplHelper.getDefaultSettleOrgId(performOrg);
        if (defaultSettleOrgId == 0) {
            return;
        }
        for (int rowIndex : rowIndexes) {
            getModel().setValue("settleorg", defaultSettleOrgId, rowIndex);
        }
    }

    /**
     * 设置默认结算组织
     */
    private void initDefaultSettleOrg() {
        // 已有的履约分录行带入默认结算组织，后续新增的行由分录新增行事件带入
        int entryRowCount = getModel().getEntryRowCount("performentry");
        // Builds the indexes 0 to n-1 of the current performance rows. An entry with no rows gives
        // an empty array, and nothing is set.
        int[] rowIndexes = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            rowIndexes[i] = i;
        }
        setEntryDefaultSettleOrg(rowIndexes);
    }


    private void setExpenseItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Finds the enabled expense bill types whose number equals this bill's entity name. Their
        // ids select the enabled expense item relations, and the picker is limited to the expense
        // items those relations name.
        DynamicObjectCollection billTypes = QueryServiceHelper.query("er_billtype", "id",
                new QFilter[] {
                        new QFilter("number", "=", this.getModel().getDataEntityType().getName()),
                        new QFilter("enable", "=", "1")});
        List<Long> billTypeIds =
                billTypes.stream().map(billType -> billType.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection billRelationBills =
                QueryServiceHelper.query("er_expenseitembill", "expenseitem",
                        new QFilter[] {new QFilter("billtype", "in", billTypeIds), new QFilter("enable", "=", "1")});
        List<Long> billIds = billRelationBills.stream()
                .map(billRelationBill -> billRelationBill.getLong("expenseitem")).collect(Collectors.toList());
        QFilter relationBillFilter = new QFilter("id", "in", billIds);
        beforeF7SelectEvent.getCustomQFilters().add(relationBillFilter);
    }

}
