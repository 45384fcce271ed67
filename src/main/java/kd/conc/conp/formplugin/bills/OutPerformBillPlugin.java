/*
 * Drives a payment-side plan bill form. Before the form opens it runs a license check under the
 * form's id, and the conttype picker lists only types whose paydirect equals the PayDirectEnum.PAY
 * value. In propertyChanged, a change to totalallamount or marginrate recomputes marginamount, and
 * a change to marginamount recomputes marginrate; both go through OutPerformHelper on the bill
 * entity. A paynode change copies the node's isprepay flag to its entry row.
 */
package kd.conc.conp.formplugin.bills;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.OutPerformHelper;
import kd.conc.conbs.common.enums.PayDirectEnum;
import kd.conc.conbs.formplugin.tpl.AbstractConBillPlugIn;

/**
 * 付款履约计划单表单插件
 *
 */
public class OutPerformBillPlugin extends AbstractConBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String entityId = e.getFormShowParameter().getFormId();
        LicenseHelper.licenseCheck(e, entityId, "4B5/OKHJM1ZX");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returns before any linkage while the inherited isStopChange is true.
        if (this.isStopChange()) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // The margin is recomputed once for each change in the set, not once per event.
        for (ChangeData changeData : changeSet) {
            // 改变行索引
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {
                case "totalallamount":
                case "marginrate":
                    // Total and rate lead to the amount, and the amount leads back to the rate.
                    // Each field therefore updates the other one of the pair, and which one is
                    // derived depends on the field the user edited.
                    calcMarginAmount();
                    break;
                case "marginamount":
                    calcMarginRate();
                    break;
                case "paynode":
                    updateIsPrePay((DynamicObject) newValue, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 联动预付属性
     *
     * @param newValue
     * @param rowIndex
     */
    private void updateIsPrePay(DynamicObject newValue, int rowIndex) {
        // A cleared paynode (null) sets isprepay to false; otherwise the row takes the node's own
        // isprepay value.
        boolean isPrePay = false;
        if (newValue != null) {
            isPrePay = newValue.getBoolean("isprepay");
        }
        this.getModel().setValue("isprepay", isPrePay, rowIndex);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void registerListener(EventObject e) {
        // Only conttype is registered, so beforeF7Select sees only that field.
        this.addBeforeF7SelectListener("conttype");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "conttype":
                // The condition is added to this picker's own filter list and applies only to this
                // opening of the picker.
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("paydirect", "=", PayDirectEnum.PAY.getValue()));
                break;
            default:
                break;
        }
    }

    /**
     * 保证金金额录入时，计算保证金比例
     */
    private void calcMarginRate() {
        // The helper works on the whole bill entity, and updateView then refreshes marginrate so
        // the computed value is shown.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        OutPerformHelper.calcMarginRate(dataEntity);
        this.getView().updateView("marginrate");
    }

    /**
     * 总金额或保证金比例录入时，计算保证金金额
     */
    private void calcMarginAmount() {
        // Same pattern as calcMarginRate, with marginamount as the field that is computed and
        // refreshed.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        OutPerformHelper.calcMarginAmount(dataEntity);
        this.getView().updateView("marginamount");
    }
}
