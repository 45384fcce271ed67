/*
 * Checks plan payment and plan receipt bills on submit, row by row across the plan, object-detail
 * and key-issue entries. A row with change type "C", treated as deletion, is rejected when its
 * status is "C" (completed) or, for plan and object rows, when its related confirm amount is above
 * zero. A row with change type "B" is rejected when its amount drops below the related confirm
 * amount. Plan-row messages come from three helpers that pick payment or receipt wording by entity
 * name and return null when the row passes. Row numbers in messages are the 1-based index i + 1,
 * not the seq field.
 */
package kd.conc.conp.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * @description 计划付款单和计划收款单的提交校验
 */
public class XConPerformSubmitValidValidator extends AbstractValidator {

    /**
     * Lists every entry and field read by the three checks so they are loaded for validation. A
     * field left out here would not be available to the checks.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>(32);
        properties.add("performentry");
        properties.add("performentrystatus");
        properties.add("perentrychangetype");
        properties.add("performamount");
        properties.add("relatedconfirmamount");

        properties.add("objectentry");
        properties.add("objectentrychangetype");
        properties.add("objectentrystatus");
        properties.add("amountandtax");
        properties.add("objrelatedconfirmamount");

        properties.add("issueentry");
        properties.add("issueentrychangetype");
        properties.add("issueentrystatus");
        return properties;
    }

    @Override
    public void validate() {
        // All three checks run for every entity, and each adds its own messages, so one bill can
        // collect several errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验计划页签
            validPerformEntry(dataEntity);
            // 校验标的明细页签
            validObjectEntry(dataEntity);
            // 校验关键事项页签
            validIssueEntry(dataEntity);
        }
    }

    private void validIssueEntry(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection issueEntry = entity.getDynamicObjectCollection("issueentry");
        if (!issueEntry.isEmpty()) {
            for (int i = 0; i < issueEntry.size(); i++) {
                DynamicObject entryRow = issueEntry.get(i);
                String changeType = entryRow.getString("issueentrychangetype");
                // Change type "C" marks a deleted row, and only deleted rows are checked in this
                // entry.
                if ("C".equals(changeType)) {
                    // 如果关键事项页签变更类型为删除且已履约完成，则不允许删除
                    String issueEntryStatus = entryRow.getString("issueentrystatus");
                    if ("C".equals(issueEntryStatus)) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "关键事项第%s行，已履约完成，不允许删除。",
                                        "XConPerformSubmitValidValidator_0",
                                        "conc-conp", new Object[0]),
                                i + 1), ErrorLevel.Error);
                    }
                }
            }
        }
    }

    private void validObjectEntry(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection objectEntry = entity.getDynamicObjectCollection("objectentry");

        if (!objectEntry.isEmpty()) {
            for (int i = 0; i < objectEntry.size(); i++) {
                DynamicObject entryRow = objectEntry.get(i);
                String changeType = entryRow.getString("objectentrychangetype");
                // Read before branching because both the deletion check and the change check use
                // it.
                BigDecimal objRelatedConfirmAmount = entryRow.getBigDecimal("objrelatedconfirmamount");
                // 如果标的明细页签变更类型为删除且已履约完成，则不允许删除
                if ("C".equals(changeType)) {
                    String objectEntryStatus = entryRow.getString("objectentrystatus");
                    if ("C".equals(objectEntryStatus)) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "标的明细第%s行，已履约完成，不允许删除。",
                                        "XConPerformSubmitValidValidator_1",
                                        "conc-conp", new Object[0]),
                                i + 1), ErrorLevel.Error);
                    }
                    // 如果标的明细页签变更类型为删除且关联确认金额大于0，则不允许删除
                    if (BigDecimalUtil.largeThan(objRelatedConfirmAmount, BigDecimal.ZERO)) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "标的明细第%s行，“关联确认金额”大于0，不允许删除。",
                                        "XConPerformSubmitValidValidator_2",
                                        "conc-conp", new Object[0]),
                                i + 1), ErrorLevel.Error);
                    }
                }
                // 如果标的明细页签变更类型变更，则不允许“价税合计”修改成小于“关联确认金额”
                if ("B".equals(changeType)) {
                    BigDecimal amountAndTax = entryRow.getBigDecimal("amountandtax");
                    // For example, amountandtax 50 against a related amount of 60 fails, while 60
                    // against 60 passes.
                    if (BigDecimalUtil.lessThan(amountAndTax, objRelatedConfirmAmount)) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "标的明细第%s行，变更后的“价税合计”必须大于等于“关联确认金额”。",
                                        "XConPerformSubmitValidValidator_3",
                                        "conc-conp", new Object[0]),
                                i + 1), ErrorLevel.Error);
                    }
                }
            }
        }
    }

    private void validPerformEntry(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        // The entity key from getName, not the display name, is what the helpers compare with
        // "mscon_xperformplanout". Any other key gets receipt wording.
        String entityName = entity.getDataEntityType().getName();
        DynamicObjectCollection performEntry = entity.getDynamicObjectCollection("performentry");
        if (!performEntry.isEmpty()) {
            for (int i = 0; i < performEntry.size(); i++) {
                DynamicObject entryRow = performEntry.get(i);
                String changeType = entryRow.getString("perentrychangetype");
                // 如果计划页签变更类型为删除
                if ("C".equals(changeType)) {
                    // Each helper returns a template with a %s slot, and the 1-based row index is
                    // formatted into it here.
                    String msg = validatePerformEntryStatus(entityName, entryRow);
                    if ((msg != null) && StringUtils.isNotEmpty(msg)) {
                        addMessage(dataEntity, String.format(msg, i + 1), ErrorLevel.Error);
                    }
                    msg = validateRelatedConfirmAmount(entityName, entryRow);
                    if ((msg != null) && StringUtils.isNotEmpty(msg)) {
                        addMessage(dataEntity, String.format(msg, i + 1), ErrorLevel.Error);
                    }
                }

                // Change type "B" marks a modified row.
                if ("B".equals(changeType)) {
                    String msg = validatePerformAndRelatedConfirmAmount(entityName, entryRow);
                    if ((msg != null) && StringUtils.isNotEmpty(msg)) {
                        addMessage(dataEntity, String.format(msg, i + 1), ErrorLevel.Error);
                    }
                }
            }
        }
    }

    /**
     * The template is loaded on every call but returned only when performamount is below
     * relatedconfirmamount. Equal amounts pass.
     */
    private String validatePerformAndRelatedConfirmAmount(String entityName, DynamicObject entryRow) {
        BigDecimal performAmount = entryRow.getBigDecimal("performamount");
        BigDecimal relatedConfirmAmount = entryRow.getBigDecimal("relatedconfirmamount");
        String msg;
        if ("mscon_xperformplanout".equals(entityName)) {
            msg = ResManager.loadKDString("付款计划第%s行，变更后的“计划付款金额”必须大于等于“关联确认金额”。",
                    "XConPerformSubmitValidValidator_4",
                    "conc-conp", new Object[0]);
        } else {
            msg = ResManager.loadKDString("收款计划第%s行，变更后的“计划收款金额”必须大于等于“关联确认金额”。",
                    "XConPerformSubmitValidValidator_5",
                    "conc-conp", new Object[0]);
        }
        if (BigDecimalUtil.lessThan(performAmount, relatedConfirmAmount)) {
            return msg;
        }
        return null;
    }

    /**
     * Returns the template only when the related confirm amount is strictly greater than zero.
     */
    private String validateRelatedConfirmAmount(String entityName, DynamicObject entryRow) {
        BigDecimal relatedConfirmAmount = entryRow.getBigDecimal("relatedconfirmamount");
        String msg;
        if ("mscon_xperformplanout".equals(entityName)) {
            msg = ResManager.loadKDString("付款计划第%s行，“关联确认金额”大于0，不允许删除。",
                    "XConPerformSubmitValidValidator_6",
                    "conc-conp", new Object[0]);
        } else {
            msg = ResManager.loadKDString("收款计划第%s行，“关联确认金额”大于0，不允许删除。",
                    "XConPerformSubmitValidValidator_7",
                    "conc-conp", new Object[0]);
        }
        if (BigDecimalUtil.largeThan(relatedConfirmAmount, BigDecimal.ZERO)) {
            return msg;
        }
        return null;
    }

    /**
     * Returns the template only when the plan row's status is "C", the completed state, and null
     * otherwise.
     */
    private String validatePerformEntryStatus(String entityName, DynamicObject entryRow) {
        String performEntryStatus = entryRow.getString("performentrystatus");
        String msg;
        if ("mscon_xperformplanout".equals(entityName)) {
            msg = ResManager.loadKDString("付款计划第%s行，已履约完成，不允许删除。",
                    "XConPerformSubmitValidValidator_8",
                    "conc-conp",
                    new Object[0]);
        } else {
            msg = ResManager.loadKDString("收款计划第%s行，已履约完成，不允许删除。",
                    "XConPerformSubmitValidValidator_9",
                    "conc-conp",
                    new Object[0]);
        }
        if ("C".equals(performEntryStatus)) {
            return msg;
        }
        return null;
    }
}
