/*
 * Runs the license check for mscon_performcfmplanout with a fixed key string in preOpenForm,
 * before the list opens.
 */
package kd.conc.conp.formplugin.bills;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.conc.conbs.business.helper.LicenseHelper;

public class PerformCfmPlanOutListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseHelper.licenseCheck(e, "mscon_performcfmplanout", "4B5/OKHJM1ZX");
    }
}
