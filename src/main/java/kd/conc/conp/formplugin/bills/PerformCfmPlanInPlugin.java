/*
 * Before the bill form opens, runs the license check against the form id from the show parameter,
 * so each form using this plugin is checked under its own id.
 */
package kd.conc.conp.formplugin.bills;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.conc.conbs.business.helper.LicenseHelper;

/**
 * 收款履约确认计划表单插件
 *
 */
public class PerformCfmPlanInPlugin extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String entityId = e.getFormShowParameter().getFormId();
        LicenseHelper.licenseCheck(e, entityId, "4B5/OKHJM1ZX");
    }
}
