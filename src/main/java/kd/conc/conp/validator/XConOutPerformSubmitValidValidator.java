/*
 * Rejects, on submit, any bill whose margin amount is smaller than its margin paid amount, adding
 * one error-level message per offending entity. Both fields are requested in preparePropertys so
 * they are loaded before validate runs.
 */
package kd.conc.conp.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * @description 履约保证金金额的提交校验
 */
public class XConOutPerformSubmitValidValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>(8);
        properties.add("marginamount");
        properties.add("marginpaidamount");
        return properties;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验履约保证金金额和保证金实收金额
            validFinanceData(dataEntity);
        }
    }

    private void validFinanceData(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        BigDecimal marginAmount = entity.getBigDecimal("marginamount");
        BigDecimal marginPaidAmount = entity.getBigDecimal("marginpaidamount");
        // Equal amounts pass. A margin amount of 1000 against 1200 paid fails.
        if (BigDecimalUtil.lessThan(marginAmount, marginPaidAmount)) {
            addMessage(dataEntity,
                    ResManager.loadKDString("“履约保证金金额”必须大于等于“保证金实收金额”。",
                            "XConOutPerformSubmitValidValidator_0", "conc-conp",
                            new Object[0]), ErrorLevel.Error);
        }
    }
}
