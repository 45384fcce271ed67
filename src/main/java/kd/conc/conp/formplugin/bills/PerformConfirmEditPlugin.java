/*
 * Fills and filters a perform-confirmation bill form. After data binding and after save, submit,
 * audit, unaudit or unsubmit, initEntryInfo rebuilds the relationobjectentry and relationplanentry
 * entries from the source bill's detail and plan rows. Those rows are the ones referenced by the
 * confirmentry rows, and PerformConfirmHelper loads them. Field changes keep each row's
 * confirmamount equal to performamount minus confirmedamount, default confirmorg from the
 * confirmer's main org, and default settlecurrency from the org's base currency. beforeF7Select
 * narrows the confirmorg and expenseitem pickers to allowed ids.
 */
package kd.conc.conp.formplugin.bills;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.OrgHelper;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conp.business.helper.PerformConfirmHelper;

/**
 * 履行确认单-编辑插件
 *
 */
public class PerformConfirmEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(final EventObject e) {
        // Both pickers send their lookups to beforeF7Select in this class. The expenseitem control
        // is registered only when the form contains it.
        super.registerListener(e);
        // 确认部门
        final BasedataEdit confirmDept = this.getControl("confirmorg");
        confirmDept.addBeforeF7SelectListener(this);

        // 费用项目添加过滤事件
        final BasedataEdit expenseItemEdit = this.getControl("expenseitem");
        if (expenseItemEdit != null) {
            expenseItemEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Rebuilding here makes an opened bill show its source rows, which are not kept in the
        // model itself.
        initEntryInfo();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Each of these operations may reload the bill, so the derived entries are rebuilt
        // afterwards. Any other operation key leaves them as they are.
        switch (operateKey){
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
                initEntryInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Copies each source detail row into a new relationobjectentry row, and each source plan row
     * into a new relationplanentry row. Target field names differ from the source names, for
     * example objectname goes to objobjectname and performstage goes to pperformstage.
     */
    private void initEntryInfo() {
        final Pair<List<DynamicObject>, List<DynamicObject>> sourceRelatedEntryPair = getSourceRelatedEntryPair();

        // Clearing both entries first keeps repeated calls, such as save followed by submit, from
        // stacking duplicate rows.
        this.getModel().deleteEntryData("relationobjectentry");
        this.getModel().deleteEntryData("relationplanentry");

        for (final DynamicObject detailEntryRow : sourceRelatedEntryPair.getKey()) {
            final int rowIndex = this.getModel().createNewEntryRow("relationobjectentry");
            this.getModel().setValue("objobjectname", detailEntryRow.getString("objectname"), rowIndex);
            this.getModel().setValue("objexpenseitem", detailEntryRow.getDynamicObject("expenseitem"), rowIndex);
            this.getModel().setValue("unit", detailEntryRow.getDynamicObject("unit"), rowIndex);
            this.getModel().setValue("qty", detailEntryRow.getBigDecimal("qty"), rowIndex);
            this.getModel().setValue("price", detailEntryRow.getBigDecimal("price"), rowIndex);
            this.getModel().setValue("priceandtax", detailEntryRow.getBigDecimal("priceandtax"), rowIndex);
            this.getModel().setValue("objtaxrateid", detailEntryRow.getDynamicObject("taxrateid"), rowIndex);
            this.getModel().setValue("taxamount", detailEntryRow.getBigDecimal("taxamount"), rowIndex);
            this.getModel().setValue("amount", detailEntryRow.getBigDecimal("amount"), rowIndex);
            this.getModel().setValue("amountandtax", detailEntryRow.getBigDecimal("amountandtax"), rowIndex);
        }

        for (final DynamicObject planEntryRow : sourceRelatedEntryPair.getValue()) {
            final int rowIndex = this.getModel().createNewEntryRow("relationplanentry");
            this.getModel().setValue("pperformstage", planEntryRow.getString("performstage"), rowIndex);
            this.getModel().setValue("performcondition", planEntryRow.getString("performcondition"), rowIndex);
            this.getModel().setValue("pisprepay", planEntryRow.getBoolean("isprepay"), rowIndex);
            this.getModel().setValue("performrate", planEntryRow.getBigDecimal("performrate"), rowIndex);
            this.getModel().setValue("pperformamount", planEntryRow.getBigDecimal("performamount"), rowIndex);
            this.getModel().setValue("ppaynode", planEntryRow.getDynamicObject("paynode"), rowIndex);
        }

        // Filling the entries through setValue would otherwise mark the form as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Collects the detail and plan source entry ids from every confirmentry row. The sets remove
     * duplicates, so two confirm rows that both point at detail entry 100 add 100 only once. When
     * sourcebillentity is empty, an empty pair is returned and initEntryInfo only clears the
     * entries.
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> getSourceRelatedEntryPair() {
        final Set<Long> detailEntryIds = new HashSet<>(16);
        final Set<Long> planEntryIds = new HashSet<>(16);
        for (final DynamicObject confirmEntry : this.getModel().getEntryEntity("confirmentry")) {
            detailEntryIds.add(confirmEntry.getLong("sourcebilldentryid"));
            planEntryIds.add(confirmEntry.getLong("sourcebillpentryid"));
        }
        final String sourceBillEntity = (String) this.getModel().getValue("sourcebillentity");
        if(StringUtils.isEmpty(sourceBillEntity)){
            return new Pair<>(Collections.emptyList(), Collections.emptyList());
        }
        return PerformConfirmHelper.getSourceRelatedEntryPair(sourceBillEntity, detailEntryIds, planEntryIds);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 变化行所在行数
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final String name = e.getProperty().getName();
        switch (name) {
            case "confirmer":
                setConfirmDept();
                break;
            case "performamount":
            case "confirmedamount":
                final BigDecimal rowPerformAmount = (BigDecimal) this.getModel()
                        .getValue("performamount", rowIndex);
                final BigDecimal rowConfirmedAmount = (BigDecimal) this.getModel()
                        .getValue("confirmedamount", rowIndex);
                // For example, performamount 1000 and confirmedamount 400 give confirmamount 600
                // on the same row. Either input changing recomputes the value.
                this.getModel().setValue("confirmamount",
                        rowPerformAmount.subtract(rowConfirmedAmount), rowIndex);
                break;
            case "org":
                setDefaultBaseCurrency();
                break;
            default:
                break;
        }
    }

    /**
     * 设置默认本位币
     */
    private void setDefaultBaseCurrency() {
        //组织
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A missing org and a base-currency id of 0 are treated the same way: settlecurrency is
        // cleared.
        final long baseCurrencyId = org == null ? 0L : OrgHelper.getOrgBaseCurrencyId(org.getLong("id"));
        if (baseCurrencyId == 0) {
            //如果未获取到默认币种，则清空掉默认币种
            this.getModel().setValue("settlecurrency", null);
        } else {
            //将组织的默认币别值，设置到默认结算币种字段上
            this.getModel().setValue("settlecurrency", baseCurrencyId);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "confirmorg":
                // 确认部门过滤
                filterConfirmDept(beforeF7SelectEvent);
                break;
            case "expenseitem":
                // Limits expense items to the ids that PerformConfirmHelper lists for this form's
                // entity name.
                beforeF7SelectEvent.addCustomQFilter(
                        new QFilter("id", "in",
                                PerformConfirmHelper
                                        .listBillExpenseItemId(this.getModel().getDataEntityType().getName())));
                break;
            default:
                break;
        }
    }

    /**
     * 设置确认部门
     */
    private void setConfirmDept() {
        // Leaves confirmorg unchanged, rather than clearing it, when the confirmer is empty or has
        // no main org (id 0).
        final DynamicObject confirmUser = (DynamicObject) this.getModel().getValue("confirmer");
        if (ObjectUtils.isEmpty(confirmUser)) {
            return;
        }
        // 确认人
        final long userId = confirmUser.getLong("id");
        // 确认人的主部门
        final long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        if (userMainOrgId == 0) {
            return;
        }
        this.getModel().setValue("confirmorg", userMainOrgId);
    }

    /**
     * 过滤确认部门
     */
    private void filterConfirmDept(final BeforeF7SelectEvent beforeF7SelectEvent) {

        // The allowed confirming departments are the union of three sources: every related org
        // target, the registration org when it is administrative, and all of the confirmer's
        // departments.
        final Set<Long> orgIds = new HashSet<>(16);

        final Set<Long> relationOrgIds = listRelationOrgId();
        if (!ObjectUtils.isEmpty(relationOrgIds)) {
            orgIds.addAll(relationOrgIds);
        }

        // 登记组织处理
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            // The registration org is offered only when its fisadministrative flag is true.
            final boolean isAdministrative = org.getBoolean("fisadministrative");
            if (isAdministrative) {
                orgIds.add(org.getLong("id"));
            }
        }

        final DynamicObject confirmUser = (DynamicObject) this.getModel().getValue("confirmer");
        if (!ObjectUtils.isEmpty(confirmUser)) {

            //确认人的部门支持多条,查询所有部门
            final List<Long> deptIds = ConEntityTplHelper.getUserDeptIds(confirmUser);
            if(!ObjectUtils.isEmpty(deptIds)){
                orgIds.addAll(deptIds);
            }
        }
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    /**
     * 从【bos_org_orgrelation_dept】查询toorg大于0的组织id列表
     */
    private Set<Long> listRelationOrgId() {
        // The query is not limited to the current org, so every toorg above 0 in the whole
        // relation table is collected, with duplicates removed by the set.
        final DynamicObjectCollection orgRelationDept = QueryServiceHelper.query("bos_org_orgrelation_dept", "id,toorg", new QFilter[]{new QFilter("toorg", ">", 0L)});
        // 取出id列表
        return orgRelationDept.stream().map(relationDept -> relationDept.getLong("toorg")).collect(Collectors.toSet());
    }
}
