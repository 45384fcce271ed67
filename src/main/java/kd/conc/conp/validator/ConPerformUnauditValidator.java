/*
 * Blocks unaudit of performance bills once performance is complete, either on the header or on a
 * row of three entries. The header status is checked first. Only if it is not complete are
 * objectentry, performentry and issueentry scanned, in that order. The && chain stops at the first
 * entry that reports an error, so a bill gets at most one message. Entry labels come from the
 * entity metadata, which is cached lazily in mainType.
 */
package kd.conc.conp.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.common.enums.PerformStatus;

/**
 * 履约单反审核校验器
 *
 */
public class ConPerformUnauditValidator extends AbstractValidator {
    /**
     * Loaded on first use by getEntryDisplayName and reused for later entries and bills in this
     * validator instance.
     */
    private MainEntityType mainType;

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>();
        // 履约状态
        properties.add("performstatus");
        // 标的明细，阶段状态
        properties.add("objectentrystatus");
        // 履约里程碑，阶段状态
        properties.add("performentrystatus");
        // 发票信息,阶段状态
        properties.add("issueentrystatus");
        return properties;
    }

    @Override
    public void validate() {
        String headMessage = ResManager.loadKDString("履约状态为“履约完成”时，不允许反审核。", "ConPerformUnauditValidator_0", "conc-conp");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            // Stays empty when the entity has no type, and then matches neither plan bill name.
            String dataEntityName = "";
            if (entity.getDataEntityType() != null) {
                dataEntityName = entity.getDataEntityType().getName();
            }
            // 履约计划单据不做校验
            if ("mscon_xperformplanout".equals(dataEntityName) || "mscon_xperformplanin".equals(dataEntityName)) {
                // break leaves the whole loop, so once a plan bill is met, none of the remaining
                // bills in this batch are checked.
                break;
            }
            String performStatus = entity.getString("performstatus");
            if (PerformStatus.PERFORMED.getValue().equals(performStatus)) {
                addErrorMessage(extendedDataEntity, headMessage);
            } else {
                // 校验各entry
                if (validEntryStatus(extendedDataEntity, "objectentry", "objectentrystatus")
                        && validEntryStatus(extendedDataEntity, "performentry", "performentrystatus")
                        && validEntryStatus(extendedDataEntity, "issueentry", "issueentrystatus")) {
                    continue;
                }
            }
        }
    }

    private boolean validEntryStatus(ExtendedDataEntity extendedDataEntity, String entryNumber, String entryStatusKey) {
        String entryMessageTemp = ResManager.loadKDString("%1$s第%2$s行，阶段状态为“履约完成”，不允许反审核。", "ConPerformUnauditValidator_1", "conc-conp");

        DynamicObject entity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryNumber);

        // A missing entry counts as passing.
        if (entry == null) {
            return true;
        }

        // Scanning stops at the first completed row and reports it 1-based: a completed third row
        // (i = 2) appears as row 3.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            if (PerformStatus.PERFORMED.getValue().equals(row.getString(entryStatusKey))) {
                addErrorMessage(extendedDataEntity, String.format(entryMessageTemp, getEntryDisplayName(entryNumber), i + 1));
                return false;
            }
        }

        return true;
    }

    /**
     * 获取分录显示名称
     *
     * @param entryNumber 分录key
     * @return 分录显示名称
     */
    private String getEntryDisplayName(String entryNumber) {
        // Metadata is looked up only when an error label is first needed.
        if (mainType == null) {
            mainType = EntityMetadataCache.getDataEntityType(this.getEntityKey());
        }

        // Without metadata the label is empty, and the message is still built.
        if (mainType == null) {
            return "";
        }
        IDataEntityProperty property = mainType.findProperty(entryNumber);
        return property == null ? "" : property.getDisplayName().getLocaleValue();
    }
}
