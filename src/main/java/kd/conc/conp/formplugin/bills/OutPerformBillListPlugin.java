/*
 * Runs the license check for mscon_performplanout with a fixed key string in preOpenForm, before
 * the list opens.
 */
package kd.conc.conp.formplugin.bills;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.conc.conbs.business.helper.LicenseHelper;

/**
 * 付款履约计划单列表插件
 *
 */
public class OutPerformBillListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseHelper.licenseCheck(e, "mscon_performplanout", "4B5/OKHJM1ZX");
    }
}
