/*
 * Checks that writing a perform-confirmation bill's amounts back to its upstream perform bills, on
 * save, submit or audit, would not push any upstream row past its ceiling. validate calls
 * validateSourcePerformBill, which loads the upstream bills and a pair of per-row
 * amount-difference maps through PerformConfirmHelper. It then hands both to
 * getSourceIdToValidateInfoMap, which builds one accumulated message per upstream bill id. The
 * overloaded validateSourcePerformBill attaches that message to every bill being validated whose
 * sourcebillid matches. Each early return means no error is raised.
 */
package kd.conc.conp.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conp.business.helper.PerformConfirmHelper;

/**
 * 描述: 履约确认单反写来源履约单据的校验
 */
public class PerformConfirmWriteBackValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 校验来源单据
        validateSourcePerformBill();
    }

    /**
     * 校验来源单据
     */
    private void validateSourcePerformBill() {
        // 判断是否包含来源单据校验操作
        if (!Arrays.asList("save",
                "submit",
                "audit")
                .contains(getOperateKey())) {
            // Any other operation skips the check entirely, so PerformConfirmHelper is never
            // called for it.
            return;
        }

        // The helper methods take plain DynamicObject bills, so each ExtendedDataEntity is
        // unwrapped here in the same order as getDataEntities.
        DynamicObject[] bills = Arrays.stream(getDataEntities())
                .map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);

        DynamicObject[] sourcePerformBills = PerformConfirmHelper.listSourcePerformBill(bills);
        // With no upstream bills loaded there is nothing to compare against, so the bills pass.
        if (ObjectUtils.isEmpty(sourcePerformBills)) {
            return;
        }

        // The pair's key maps object-entry row ids to difference amounts, and its value maps
        // performentry row ids to difference amounts. The operate key is passed along with the
        // bills.
        Pair<Map<Long, BigDecimal>, Map<Long, BigDecimal>> sourceEntryIdToDiffConfirmAmountPair = PerformConfirmHelper.getSourceEntryIdToDiffConfirmAmountPair(bills, getOperateKey());

        Map<Long, StringBuilder> sourceIdToValidateInfoMap = getSourceIdToValidateInfoMap(sourcePerformBills, sourceEntryIdToDiffConfirmAmountPair);
        // An empty map means no upstream row would be exceeded, so no error is attached.
        if (ObjectUtils.isEmpty(sourceIdToValidateInfoMap)) {
            return;
        }

        // 校验来源单据
        validateSourcePerformBill(dataEntities, sourceIdToValidateInfoMap);
    }

    /**
     * 获取来源单据ID和错误信息的Map
     *
     * @param sourcePerformBills               来源单据
     * @param sourceEntryIdToConfirmAmountPair 来源单据明细ID和差额确认金额的Pair
     * @return 来源单据ID和错误信息的Map
     */
    private Map<Long, StringBuilder> getSourceIdToValidateInfoMap(DynamicObject[] sourcePerformBills, Pair<Map<Long, BigDecimal>, Map<Long, BigDecimal>> sourceEntryIdToConfirmAmountPair) {
        String operateKey = getOperateKey();

        Map<Long, StringBuilder> result = new HashMap<>(16);

        Map<Long, BigDecimal> objectEntryIdToDiffConfirmAmountMap = sourceEntryIdToConfirmAmountPair.getKey();
        Map<Long, BigDecimal> planEntryIdToDiffConfirmAmountMap = sourceEntryIdToConfirmAmountPair.getValue();

        // The entity key only changes the wording of plan-entry messages: payment wording for
        // "mscon_performcfmplanout", receipt wording for any other key.
        boolean isOut = "mscon_performcfmplanout".equals(getEntityKey());

        for (DynamicObject sourceBill : sourcePerformBills) {
            long sourceBillId = sourceBill.getLong("id");
            // The upstream display name fills both the %1$s and %3$s slots of the messages.
            String entityName = sourceBill.getDataEntityType().getDisplayName().toString();
            for (DynamicObject objectEntryRow : sourceBill.getDynamicObjectCollection("objectentry")) {
                long entryRowId = objectEntryRow.getLong("id");

                BigDecimal amountAndTax = objectEntryRow.getBigDecimal("amountandtax");
                BigDecimal diffConfirmAmount = objectEntryIdToDiffConfirmAmountMap.get(entryRowId);
                // Rows absent from the difference map are not touched by this confirmation and are
                // skipped.
                if (ObjectUtils.isEmpty(diffConfirmAmount)) {
                    continue;
                }

                int seq = objectEntryRow.getInt("seq");
                // 校验确认信息
                if ("save".equals(operateKey)
                        || "submit".equals(operateKey)) {
                    BigDecimal relatedConfirmAmount = objectEntryRow.getBigDecimal("objrelatedconfirmamount");
                    // On save or submit, the row fails when related amount plus difference exceeds
                    // amountandtax. With amountandtax 100 and related 80, a difference of 30 gives
                    // 110 and fails, while 20 gives exactly 100 and passes.
                    if (amountAndTax.compareTo(relatedConfirmAmount.add(diffConfirmAmount)) < 0) {
                        // getOrDefault followed by put keeps one builder per upstream bill.
                        // Failing rows of the same bill are therefore appended line by line into a
                        // single message.
                        StringBuilder msg = result.getOrDefault(sourceBillId, new StringBuilder());
                        msg.append(String.format(ResManager.loadKDString(
                                "上游%1$s的第%2$s行“关联确认金额”超过%3$s的“价税合计”，不允许保存。",
                                "PerformConfirmWriteBackValidator_0",
                                "conc-conp", new Object[0]), entityName, seq, entityName));
                        msg.append("\n");
                        result.put(sourceBillId, msg);
                    }
                } else if ("audit".equals(operateKey)) {
                    // Audit compares against the already-confirmed amount instead of the related
                    // amount, using the same rule.
                    BigDecimal confirmedAmount = objectEntryRow.getBigDecimal("objconfirmedamount");
                    if (amountAndTax.compareTo(confirmedAmount.add(diffConfirmAmount)) < 0) {
                        StringBuilder msg = result.getOrDefault(sourceBillId, new StringBuilder());
                        msg.append(String.format(ResManager.loadKDString(
                                "上游%1$s的第%2$s行“已确认金额”超过%3$s的“价税合计”，不允许审核。",
                                "PerformConfirmWriteBackValidator_1",
                                "conc-conp", new Object[0]), entityName, seq, entityName));
                        msg.append("\n");
                        result.put(sourceBillId, msg);
                    }
                }
            }
            // Plan rows are checked the same way, against performamount, using the second map of
            // the pair.
            for (DynamicObject planEntryRow : sourceBill.getDynamicObjectCollection("performentry")) {
                long entryRowId = planEntryRow.getLong("id");

                BigDecimal performAmount = planEntryRow.getBigDecimal("performamount");
                BigDecimal diffConfirmAmount = planEntryIdToDiffConfirmAmountMap.get(entryRowId);
                if (ObjectUtils.isEmpty(diffConfirmAmount)) {
                    continue;
                }

                int seq = planEntryRow.getInt("seq");
                // 校验确认信息
                if ("save".equals(operateKey)
                        || "submit".equals(operateKey)) {
                    BigDecimal relatedConfirmAmount = planEntryRow.getBigDecimal("relatedconfirmamount");
                    if (performAmount.compareTo(relatedConfirmAmount.add(diffConfirmAmount)) < 0) {
                        StringBuilder msg = result.getOrDefault(sourceBillId, new StringBuilder());
                        if (isOut) {
                            msg.append(String.format(ResManager.loadKDString(
                                    "上游%1$s的第%2$s行“关联确认金额”超过%3$s的“计划付款金额”，不允许保存。",
                                    "PerformConfirmWriteBackValidator_2",
                                    "conc-conp", new Object[0]), entityName, seq, entityName));
                        } else {
                            msg.append(String.format(ResManager.loadKDString(
                                    "上游%1$s的第%2$s行“关联确认金额”超过%3$s的“计划收款金额”，不允许保存。",
                                    "PerformConfirmWriteBackValidator_3",
                                    "conc-conp", new Object[0]), entityName, seq, entityName));
                        }
                        msg.append("\n");
                        result.put(sourceBillId, msg);
                    }
                } else if ("audit".equals(operateKey)) {
                    BigDecimal confirmedAmount = planEntryRow.getBigDecimal("confirmedamount");
                    if (performAmount.compareTo(confirmedAmount.add(diffConfirmAmount)) < 0) {
                        StringBuilder msg = result.getOrDefault(sourceBillId, new StringBuilder());
                        if (isOut) {
                            msg.append(String.format(ResManager.loadKDString(
                                    "上游%1$s的第%2$s行“已确认金额”超过%3$s的“计划付款金额”，不允许审核。",
                                    "PerformConfirmWriteBackValidator_4",
                                    "conc-conp", new Object[0]), entityName, seq, entityName));
                        } else {
                            msg.append(String.format(ResManager.loadKDString(
                                    "上游%1$s的第%2$s行“已确认金额”超过%3$s的“计划收款金额”，不允许审核。",
                                    "PerformConfirmWriteBackValidator_5",
                                    "conc-conp", new Object[0]), entityName, seq, entityName));
                        }
                        msg.append("\n");
                        result.put(sourceBillId, msg);
                    }
                }
            }
        }
        // Only upstream bills with at least one failing row appear as keys. The map is empty when
        // nothing fails.
        return result;
    }

    /**
     * 校验来源单据
     *
     * @param extendedDataEntities          待校验数据
     * @param sourceIdToValidateInfoMap 来源单据ID和错误信息的Map
     */
    private void validateSourcePerformBill(ExtendedDataEntity[] extendedDataEntities, Map<Long, StringBuilder> sourceIdToValidateInfoMap) {
        // The message is keyed by upstream bill, not by confirmation bill. Every validated bill
        // sharing that sourcebillid receives the full text, including lines caused by other bills
        // in the batch.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            long sourceBillId = bill.getLong("sourcebillid");
            // A sourcebillid of 0 means the bill has no upstream bill, so it is skipped.
            if (sourceBillId != 0L) {
                if (sourceIdToValidateInfoMap.containsKey(sourceBillId)) {
                    if (!ObjectUtils.isEmpty(sourceIdToValidateInfoMap.get(sourceBillId))) {
                        addErrorMessage(extendedDataEntity, sourceIdToValidateInfoMap.get(sourceBillId).toString());
                    }
                }
            }
        }
    }
}
