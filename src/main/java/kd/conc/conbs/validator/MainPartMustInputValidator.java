/*
 * Checks each bill for contract parties that should be filled and adds one error per missing
 * field. Which sides are checked depends on the party count and on whether a side has a type. The
 * constructor flag decides whether a missing type is reported in place of the party.
 */
package kd.conc.conbs.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.DynamicObjectHelper;

/**
 * 签约方必录校验：签约方数量内的签约方及已选类型的签约方必须填写
 */
public class MainPartMustInputValidator extends AbstractValidator {
    /**
     * 签约方及其类型字段，按甲乙丙丁顺序
     */
    private static final String[][] PARTS = {{"parta", "patype"}, {"partb", "pbtype"}, {"partc", "pctype"}, {"partd", "pdtype"}};

    /**
     * 是否同时校验签约方类型
     */
    private final boolean checkPartType;

    public MainPartMustInputValidator(boolean checkPartType) {
        this.checkPartType = checkPartType;
    }

    @Override
    public void validate() {
        String message = ResManager.loadKDString("请填写“%s”。", "MainPartMustInputValidator_0", "conc-conbs");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            // 签约方数量 "2"、"3"、"4"
            String mainPartAmount = entity.getString("mainpartamount");
            // A blank count gives 0, so only sides with a chosen type are then checked.
            int partAmount = mainPartAmount == null || mainPartAmount.trim().isEmpty() ? 0 : Integer.parseInt(mainPartAmount.trim());
            for (int i = 0; i < PARTS.length; i++) {
                String partType = entity.getString(PARTS[i][1]);
                boolean hasType = partType != null && !partType.trim().isEmpty();
                // 数量内的签约方必录，数量外已选类型的签约方也必录
                if (i >= partAmount && !hasType) {
                    // For example, with a count of "2" sides A and B are always checked, and C and
                    // D only if their type is set.
                    continue;
                }
                // Each side gets at most one error. With type checking on, a missing type is
                // reported and the party itself is not checked.
                if (checkPartType && !hasType) {
                    addErrorMessage(extendedDataEntity, String.format(message, DynamicObjectHelper.getPropertyDisplayName(entity, PARTS[i][1])));
                } else if (entity.get(PARTS[i][0]) == null) {
                    addErrorMessage(extendedDataEntity, String.format(message, DynamicObjectHelper.getPropertyDisplayName(entity, PARTS[i][0])));
                }
            }
        }
    }
}
