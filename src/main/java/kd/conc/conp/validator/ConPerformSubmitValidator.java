/*
 * Rejects performance bills marked to sum their detail amounts (isentrysumamt) when the header
 * total including tax differs from the total AmountHelper computes over the objectentry rows'
 * amountandtax, with objectentrychangetype also passed in. The error text is built once from the
 * entity's metadata display names and shared by all failing bills. Bills whose flag is false are
 * skipped without any calculation.
 */
package kd.conc.conp.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.business.helper.AmountHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 是否汇总明细金额 选择“是”时，总金额合计值必须与标的明细中的价税合计值一致。
 *
 */
public class ConPerformSubmitValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>();
        // 明细金额汇总
        properties.add("isentrysumamt");
        // 总金额(含税)
        properties.add("totalallamount");
        // 标的明细,价税合计
        properties.add("amountandtax");
        return properties;
    }

    @Override
    public void validate() {
        // 获取实体类型，取属性定义
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getEntityKey());
        // Each label falls back to its localized default when the entity type lacks that property,
        // so all four placeholders of the message are filled.
        String isEntrySumDisplayName = getPropertyDisplayName(mainEntityType, "isentrysumamt",
                ResManager.loadKDString("明细金额汇总", "ConPerformSubmitValidator_0", "conc-conp"));
        String objectEntryDisplayName = getPropertyDisplayName(mainEntityType, "objectentry",
                ResManager.loadKDString("标的明细", "ConPerformSubmitValidator_1", "conc-conp"));
        String totalAllAmountDisplayName = getPropertyDisplayName(mainEntityType, "totalallamount",
                ResManager.loadKDString("总金额(含税)", "ConPerformSubmitValidator_2", "conc-conp"));
        String amountAndTaxDisplayName = getPropertyDisplayName(mainEntityType, "amountandtax",
                ResManager.loadKDString("价税合计", "ConPerformSubmitValidator_3", "conc-conp"));
        String message = String.format(ResManager.loadKDString("%1$s为“是”时，%2$s与%3$s“%4$s”的合计值必须一致，请修改。", "ConPerformSubmitValidator_4", "conc-conp"),
                isEntrySumDisplayName, totalAllAmountDisplayName, objectEntryDisplayName, amountAndTaxDisplayName);

        // 合计字段
        Map<String, String> fieldMapping = new HashMap<>(8);
        // 源字段和目标字段
        fieldMapping.put("totalallamount", "amountandtax");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 数据行
            DynamicObject entity = extendedDataEntity.getDataEntity();
            boolean isEntrySumAmount = entity.getBoolean("isentrysumamt");
            // 选择“否”，直接跳过
            if (!isEntrySumAmount) {
                continue;
            }
            // 源字段合计值
            Map<String, BigDecimal> totalAmountMap = AmountHelper.calcTotalAmount(entity, fieldMapping,
                    "objectentry", "objectentrychangetype");
            // entity 上的源值
            if (BigDecimalUtil.notEquals(entity.getBigDecimal("totalallamount"), totalAmountMap.get("totalallamount"))) {
                addErrorMessage(extendedDataEntity, message);
            }
        }
    }

    /**
     * 获取属性显示值
     *
     * @param mainEntityType 实体类型
     * @param propertyKey    属性
     * @param defaultValue   默认值
     * @return 属性显示值
     */
    private String getPropertyDisplayName(MainEntityType mainEntityType, String propertyKey, String defaultValue) {
        // findProperty gives null for a key the type does not define, and the default is used
        // then.
        IDataEntityProperty property = mainEntityType.findProperty(propertyKey);
        return property == null ? defaultValue : property.getDisplayName().getLocaleValue();
    }
}
