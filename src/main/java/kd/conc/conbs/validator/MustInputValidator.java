/*
 * Checks every property marked must-input in the bill's metadata and adds one error per empty
 * field. It covers header fields and, when the constructor flag is set, every row of every entry
 * collection. Entry errors name the entry, the 1-based row number and the field.
 */
package kd.conc.conbs.validator;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 必录校验：元数据中设为必录的字段不能为空
 */
public class MustInputValidator extends AbstractValidator {
    /**
     * 是否同时校验分录字段
     */
    private final boolean checkEntry;

    public MustInputValidator(boolean checkEntry) {
        this.checkEntry = checkEntry;
    }

    @Override
    public void validate() {
        String headMessage = ResManager.loadKDString("请填写“%s”。", "MustInputValidator_0", "conc-conbs");
        String entryMessage = ResManager.loadKDString("%1$s第%2$s行：请填写“%3$s”。", "MustInputValidator_1", "conc-conbs");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            // Only the header level and one level of rows are scanned. Properties inside a row are
            // tested only by their own must-input flag, with no search for nested entries.
            for (DynamicProperty property : entity.getDataEntityType().getProperties()) {
                if (property.isEntry()) {
                    if (!checkEntry) {
                        continue;
                    }
                    // 分录行号从1开始
                    int rowIndex = 1;
                    for (DynamicObject row : entity.getDynamicObjectCollection(property.getName())) {
                        for (DynamicProperty rowProperty : row.getDataEntityType().getProperties()) {
                            if (rowProperty.isMustInput() && isEmpty(row.get(rowProperty.getName()))) {
                                // For example, an entry labelled Plan whose second row lacks a
                                // required Amount produces a message naming Plan, row 2 and
                                // Amount.
                                addErrorMessage(extendedDataEntity, String.format(entryMessage,
                                        property.getDisplayName().getLocaleValue(), rowIndex,
                                        rowProperty.getDisplayName().getLocaleValue()));
                            }
                        }
                        // Every row is counted, including rows without errors, so the number
                        // matches the row's position in the collection.
                        rowIndex++;
                    }
                } else if (property.isMustInput() && isEmpty(entity.get(property.getName()))) {
                    addErrorMessage(extendedDataEntity, String.format(headMessage, property.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /**
     * 空值、空文本及空集合视为未填写
     */
    static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        // Any other value counts as filled, so a zero number or a false flag passes. Only null,
        // whitespace-only text and an empty collection are reported.
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
