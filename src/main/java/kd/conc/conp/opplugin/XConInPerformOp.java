/*
 * Submitting or validating (bizvalid) adds XConPerformSubmitValidValidator.
 */
package kd.conc.conp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.conc.conp.validator.XConPerformSubmitValidValidator;

public class XConInPerformOp extends AbstractOperationServicePlugIn {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    final String key = (String) this.operateMeta.get("key");
    // Keys other than submit and bizvalid add no validator.
    switch (key) {
      case "submit":
      case "bizvalid":
        e.addValidator(new XConPerformSubmitValidValidator());
        break;
    }
  }
}
