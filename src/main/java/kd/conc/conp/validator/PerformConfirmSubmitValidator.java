/*
 * Rejects submitting a confirmation bill when, in any confirmentry row, the amount confirmed this
 * time plus the amount already confirmed exceeds that row's performance amount.
 */
package kd.conc.conp.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PerformConfirmSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Loaded once and reused for every bill.
        String overConfirmMessage = ResManager.loadKDString("本次确认金额与已确认金额之和大于履约金额，不允许提交。", "PerformConfirmSubmitValidator_0", "conc-conp");
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObjectCollection confirmCollectionEntry = dataEntity.getDynamicObjectCollection("confirmentry");

            for (DynamicObject confirmEntry: confirmCollectionEntry) {
                // 履约金额
                BigDecimal rowPerformAmount = confirmEntry.getBigDecimal("performamount");
                // 已确认金额
                BigDecimal rowConfirmedAmount = confirmEntry.getBigDecimal("confirmedamount");
                // 本次确认
                BigDecimal rowConfirmAmount = confirmEntry.getBigDecimal("confirmamount");
                // Equal sums pass: with performance 100 and 60 already confirmed, confirming 40
                // gives 100 and is allowed, while 50 gives 110 and fails; break stops at the first
                // failing row, so each bill gets this message at most once.
                if(rowConfirmAmount.add(rowConfirmedAmount).compareTo(rowPerformAmount) > 0){
                    addErrorMessage(extendedDataEntity, overConfirmMessage);
                    break;
                }
            }

        }

    }
}
