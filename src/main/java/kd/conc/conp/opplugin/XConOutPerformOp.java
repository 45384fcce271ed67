/*
 * Submit and bizvalid add the shared XConPerformSubmitValidValidator, then
 * XConOutPerformSubmitValidValidator.
 */
package kd.conc.conp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.conc.conp.validator.XConOutPerformSubmitValidValidator;
import kd.conc.conp.validator.XConPerformSubmitValidValidator;

public class XConOutPerformOp extends AbstractOperationServicePlugIn {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    final String key = (String) this.operateMeta.get("key");
    // Any other key leaves this operation with no validators from this plugin.
    switch (key) {
      case "submit":
      case "bizvalid":
        e.addValidator(new XConPerformSubmitValidValidator());
        e.addValidator(new XConOutPerformSubmitValidValidator());
        break;
    }
  }
}
