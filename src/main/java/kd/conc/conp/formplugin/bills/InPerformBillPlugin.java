/*
 * Adds three behaviours to a receipt-side plan bill form. Before the form opens it runs a license
 * check under the form's own id. The conttype picker lists only types whose paydirect equals the
 * PayDirectEnum.REC value. Changing paynode on an entry row copies that node's isprepay flag to
 * the same row. beforeF7Select and propertyChanged both switch on the field name, so new fields go
 * in as cases there.
 */
package kd.conc.conp.formplugin.bills;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.common.enums.PayDirectEnum;
import kd.conc.conbs.formplugin.tpl.AbstractConBillPlugIn;

public class InPerformBillPlugin extends AbstractConBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String entityId = e.getFormShowParameter().getFormId();
        LicenseHelper.licenseCheck(e, entityId, "4B5/OKHJM1ZX");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only conttype is registered, so beforeF7Select sees only that field and its default
        // branch does nothing.
        this.addBeforeF7SelectListener("conttype");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "conttype":
                // The condition is added to this picker's own filter list, so it applies only to
                // this opening of the picker.
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("paydirect", "=", PayDirectEnum.REC.getValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Returns before any linkage while the inherited isStopChange is true.
        if (this.isStopChange()) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Each change in a batch is handled with its own row index, so several paynode rows
        // changed at once are each updated.
        for (ChangeData changeData : changeSet) {
            // 改变行索引
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {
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
     * @param newValue
     * @param rowIndex
     */
    private void updateIsPrePay(DynamicObject newValue, int rowIndex) {
        // A cleared paynode (null) sets isprepay to false; a node whose isprepay is true sets the
        // row's flag to true.
        boolean isPrePay = false;
        if (newValue != null) {
            isPrePay = newValue.getBoolean("isprepay");
        }
        this.getModel().setValue("isprepay", isPrePay, rowIndex);
    }
}
