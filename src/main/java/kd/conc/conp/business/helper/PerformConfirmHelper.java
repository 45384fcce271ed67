/*
 * Shared logic for perform confirm bills: the option variable names and source field list used
 * during push-down, and picking source detail and stage rows by id. It also loads the source
 * perform plan bills of confirm bills and lists the expense items tied to a bill type. Its change
 * calculation turns an operation on confirm bills into changes of confirmed amount for each source
 * row. It does this by comparing each submitted confirm row with its stored version, chosen by
 * operation key, and adding the result per source detail id and per source stage id.
 */
package kd.conc.conp.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.pojo.Pair;

public class PerformConfirmHelper {

    // 下推传递动态表单的已选关联明细和计划分录
    public static final String RELATED_OBJECT_ENTRY_IDS = "related_object_entry_ids";
    /**
     * Push-down passes the selected detail and stage row ids under these two names as JSON sets of
     * ids; the convert plug-in uses them only when both are present.
     */
    public static final String RELATED_PERFORM_ENTRY_IDS = "related_perform_entry_ids";
    /**
     * Fields loaded for a source perform bill, covering the head, its objectentry detail rows and
     * its performentry stage rows that confirm rows copy from.
     */
    public static final String SELECT_PERFORM_FIELD = "id,project,objectentry.seq,objectname,expenseitem,unit,qty,price,priceandtax,amount,amountandtax,taxrateid,taxrate,taxamount" +
            ",performentry.seq,performstage,performcondition,performrate,performamount,isprepay,paynode";

    /**
     * Finds the source bill through its row ids rather than its bill id, then filters its rows
     * with the same sets.
     */
    public static Pair<List<DynamicObject>, List<DynamicObject>> getSourceRelatedEntryPair(String entityNumber, Set<Long> relatedDetailEntryIds, Set<Long> relatedPlanEntryIds) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(entityNumber, SELECT_PERFORM_FIELD,
            new QFilter[]{new QFilter("objectentry.id", "in", relatedDetailEntryIds),
                new QFilter("performentry.id", "in", relatedPlanEntryIds)});
        return getSourceRelatedEntryPair(sourceBill, relatedDetailEntryIds, relatedPlanEntryIds);
    }

    /**
     * Returns the detail rows and stage rows whose ids are in the given sets, in source order; a
     * missing bill yields two empty lists, so createConfirmEntry builds no rows.
     */
    public static Pair<List<DynamicObject>, List<DynamicObject>> getSourceRelatedEntryPair(DynamicObject sourceBill, Set<Long> relatedDetailEntryIds, Set<Long> relatedPlanEntryIds) {
        if (ObjectUtils.isEmpty(sourceBill)) {
            return new Pair<>(Collections.emptyList(), Collections.emptyList());
        }
        return new Pair<>(sourceBill.getDynamicObjectCollection("objectentry").stream()
            .filter(row -> relatedDetailEntryIds.contains(row.getLong("id"))).collect(Collectors.toList()),
            sourceBill.getDynamicObjectCollection("performentry").stream()
                .filter(row -> relatedPlanEntryIds.contains(row.getLong("id"))).collect(Collectors.toList()));
    }

    /**
     * Only confirm bills pushed from the two source entities named in the filter are considered.
     * The entity of the first such bill is used for the query, so every kept source id is looked
     * up in that one entity.
     */
    public static DynamicObject[] listSourcePerformBill(DynamicObject[] performConfirmBills) {
        List<DynamicObject> bills =  Arrays.stream(performConfirmBills)
            .filter(bill -> "mscon_performplanout".equals(bill.getString("sourcebillentity"))
                || "mscon_performplanin".equals(bill.getString("sourcebillentity")))
            .collect(Collectors.toList());
        // With no matching bills no query runs and an empty array comes back.
        if (ObjectUtils.isEmpty(bills)) {
            return new DynamicObject[0];
        }
        String selectFields = "id,settlecurrency,amountandtax" +
            ",objectentry.seq,objrelatedconfirmamount,objconfirmedamount" +
            ",performentry.seq,performrate,relatedconfirmamount,confirmedamount,performamount";
        String sourceBillEntityNumber = bills.get(0).getString("sourcebillentity");
        Set<Long> sourceBillIds =  bills.stream().map(bill->bill.getLong("sourcebillid")).collect(Collectors.toSet());
        return BusinessDataServiceHelper.load(sourceBillEntityNumber, selectFields,
            new QFilter[]{
                new QFilter("id", "in", sourceBillIds)});
    }

    /**
     * Returns two maps, keyed by source detail row id and by source stage row id, holding the
     * amount by which each row's confirmed total should change. Several confirm rows linked to the
     * same source row add into one value.
     */
    public static Pair<Map<Long, BigDecimal>, Map<Long, BigDecimal>> getSourceEntryIdToDiffConfirmAmountPair(
        DynamicObject[] bills, String operationKey) {
        Map<Long, BigDecimal> sourceObjectEntryIdToDiffConfirmAmountMap = new HashMap<>(16);
        Map<Long, BigDecimal> sourcePlanEntryIdToDiffConfirmAmountMap = new HashMap<>(16);
        Map<Long, DynamicObject> confirmEntryIdToDbConfirmEntryMap = PerformConfirmHelper.getConfirmEntryIdToDbConfirmEntryMap(
            bills);
        // 保存已经计算过的履约分录
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject performConfirmBill : bills) {
            // 遍历履约确认单据分录（本次提交的分录），计算源单变化
            for (DynamicObject confirmEntryRow : performConfirmBill.getDynamicObjectCollection("confirmentry")) {
                long entryId = confirmEntryRow.getLong("id");
                entryIds.add(entryId);
                DynamicObject dbConfirmEntryRow = confirmEntryIdToDbConfirmEntryMap.get(entryId);
                // For delete, the stored row replaces the submitted one, and rows that were never
                // saved are skipped because nothing was counted for them.
                if ("delete".equals(operationKey)) {
                    // 删除以数据库为准
                    confirmEntryRow = dbConfirmEntryRow;
                    if (ObjectUtils.isEmpty(dbConfirmEntryRow)) {
                        continue;
                    }
                }
                long sourceBillObjectEntryId = confirmEntryRow.getLong("sourcebilldentryid");
                long sourceBillPlanEntryId = confirmEntryRow.getLong("sourcebillpentryid");
                // Rows not linked to both a detail row and a stage row are left out of both maps.
                if (sourceBillObjectEntryId == 0 || sourceBillPlanEntryId == 0) {
                    continue;
                }
                // 本次确认金额
                BigDecimal confirmAmount = confirmEntryRow.getBigDecimal("confirmamount");
                // 原单累计差异金额
                BigDecimal objectConfirmAmountSummary = sourceObjectEntryIdToDiffConfirmAmountMap.getOrDefault(sourceBillObjectEntryId, BigDecimal.ZERO);
                // 计划单累计差异金额
                BigDecimal planConfirmAmountSummary = sourcePlanEntryIdToDiffConfirmAmountMap.getOrDefault(sourceBillPlanEntryId, BigDecimal.ZERO);
                // 累计类型
                int calculateType = getCalculateType(operationKey, !ObjectUtils.isEmpty(dbConfirmEntryRow));
                // 当前履约计划的本次已确认金额,增加
                if(calculateType == 1) {
                    objectConfirmAmountSummary = objectConfirmAmountSummary.add(confirmAmount);
                    planConfirmAmountSummary = planConfirmAmountSummary.add(confirmAmount);
                }
                // 当前履约计划的本次已确认金额,删除应该减少
                if(calculateType == 2) {
                    objectConfirmAmountSummary = objectConfirmAmountSummary.subtract(confirmAmount);
                    planConfirmAmountSummary = planConfirmAmountSummary.subtract(confirmAmount);
                }
                // 当前履约计划的本次已确认金额,编辑应该计算差异金额
                if(calculateType == 3) {
                    // Editing counts only the change: a row stored at 100 and resubmitted at 80
                    // moves both source rows by -20.
                    BigDecimal dbConfirmAmount = dbConfirmEntryRow.getBigDecimal("confirmamount");
                    objectConfirmAmountSummary = objectConfirmAmountSummary.add(confirmAmount.subtract(dbConfirmAmount));
                    planConfirmAmountSummary = planConfirmAmountSummary.add(confirmAmount.subtract(dbConfirmAmount));
                }
                // The value is stored back even when the type is 0 and nothing changed, so every
                // linked source row appears in both maps.
                sourceObjectEntryIdToDiffConfirmAmountMap.put(sourceBillObjectEntryId, objectConfirmAmountSummary);
                sourcePlanEntryIdToDiffConfirmAmountMap.put(sourceBillPlanEntryId, planConfirmAmountSummary);
            }
        }
        // After the loop, save and submit also handle stored rows absent from the submitted bills,
        // that is, rows removed while editing, by subtracting their stored confirmamount. Example:
        // a deleted stored row of 50 lowers its detail total and its stage total by 50.
        for (Map.Entry<Long, DynamicObject> entry : confirmEntryIdToDbConfirmEntryMap.entrySet()) {
            long entryId = entry.getKey();
            if (entryIds.contains(entryId) || !Arrays.asList("save", "submit").contains(operationKey)) {
                // 跳过已计算的 或 除保存 提交 (非删除操作, 不应该存在数据库有未被提交计算的行)
                continue;
            }
            // 数据库计算过的履约但未提交的, 应该回退
            DynamicObject entryRow = entry.getValue();
            long sourceBillObjectEntryId = entryRow.getLong("sourcebilldentryid");
            long sourceBillPlanEntryId = entryRow.getLong("sourcebillpentryid");
            BigDecimal dbConfirmAmount = entryRow.getBigDecimal("confirmamount");
            // 原单累计差异金额
            BigDecimal objectConfirmAmountSummary = sourceObjectEntryIdToDiffConfirmAmountMap.getOrDefault(sourceBillObjectEntryId, BigDecimal.ZERO).subtract(dbConfirmAmount);
            // 计划单累计差异金额
            BigDecimal planConfirmAmountSummary = sourcePlanEntryIdToDiffConfirmAmountMap.getOrDefault(sourceBillPlanEntryId, BigDecimal.ZERO).subtract(dbConfirmAmount);
            sourceObjectEntryIdToDiffConfirmAmountMap.put(sourceBillObjectEntryId, objectConfirmAmountSummary);
            sourcePlanEntryIdToDiffConfirmAmountMap.put(sourceBillPlanEntryId, planConfirmAmountSummary);
        }
        return new Pair<>(sourceObjectEntryIdToDiffConfirmAmountMap, sourcePlanEntryIdToDiffConfirmAmountMap);
    }

    /**
     * save and submit give 3 for a row already stored and 1 for a new one, audit gives 1, delete
     * and unaudit give 2, and any other key gives 0, which changes no amount.
     */
    private static int getCalculateType(String operationKey, boolean isDbExist) {
        int result = 0;
        switch (operationKey) {
            case "save":
            case "submit":
                if (isDbExist) {
                    result = 3;
                } else {
                    result = 1;
                }
                break;
            case "audit":
                result = 1;
                break;
            case "delete":
            case "unaudit":
                result = 2;
                break;
            default:
        }
        return result;
    }

    /**
     * Loads the stored versions of the given bills, taking the entity from the first bill, and
     * indexes their confirm rows by row id so submitted rows can be matched with what was saved.
     */
    private static Map<Long, DynamicObject> getConfirmEntryIdToDbConfirmEntryMap(DynamicObject[] bills) {
        String entityNumber = bills[0].getDataEntityType().getName();
        List<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> result = new HashMap<>(16);
        DynamicObject[] dbBills = BusinessDataServiceHelper.load(entityNumber,
            "id,billno,confirmamount,sourcebilldentryid,sourcebillpentryid,sourcebillentity,sourcebillid",
            new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject dbBill : dbBills) {
            for (DynamicObject confirmEntryRow : dbBill.getDynamicObjectCollection("confirmentry")) {
                result.put(confirmEntryRow.getLong("id"), confirmEntryRow);
            }
        }
        return result;
    }

    /**
     * Finds enabled bill types whose number equals entityNumber and whose app number is mscon,
     * then the expense items of enabled expense-item relations for those types. An item may appear
     * more than once if several relations name it.
     */
    public static List<Long> listBillExpenseItemId(String entityNumber) {
        DynamicObjectCollection billTypes = QueryServiceHelper.query("er_billtype", "id",
            new QFilter[]{new QFilter("number", "=", entityNumber), new QFilter("bizappid.number", "=", "mscon"),
                new QFilter("enable", "=", "1")});
        List<Long> billTypeIds = billTypes.stream().map(billType -> billType.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection billRelationBills = QueryServiceHelper.query("er_expenseitembill", "expenseitem",
            new QFilter[]{new QFilter("billtype", "in", billTypeIds), new QFilter("enable", "=", "1")});
        return billRelationBills.stream().map(billRelationBill -> billRelationBill.getLong("expenseitem")).collect(Collectors.toList());
    }
}
