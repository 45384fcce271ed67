/*
 * Submitting a perform confirmation bill loads its confirm entry fields and amounts, then adds
 * PerformConfirmSubmitValidator.
 */
package kd.conc.conp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.conc.conp.validator.PerformConfirmSubmitValidator;

/**
 *履约确认单提交操作插件
 */
public class PerformConfirmSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are added straight to getFieldKeys, so this relies on the event already holding a
        // list.
        super.onPreparePropertys(e);
        //确认分录
        e.getFieldKeys().add("confirmentry");
        e.getFieldKeys().add("performamount");
        //已确认金额
        e.getFieldKeys().add("confirmedamount");
        //履约金额
        e.getFieldKeys().add("performamount");
        //确认人
        e.getFieldKeys().add("confirmer");
        //确认分录序号
        e.getFieldKeys().add("confirmentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //提交校验器
        e.addValidator(new PerformConfirmSubmitValidator());
    }
}
