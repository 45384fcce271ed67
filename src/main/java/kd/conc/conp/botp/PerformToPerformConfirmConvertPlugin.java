/*
 * Completes target bills after a push-down from perform bills. Confirmer main organizations and
 * source bills are each fetched in one batch for all targets. Each target then gets its confirmorg
 * and its confirmentry rows, one row for every pairing of a selected source detail row with a
 * selected stage row. A row's performamount is the detail's amountandtax times the stage's
 * performrate percent, and its confirmedamount is what saved confirm bills already confirmed for
 * that pairing. confirmamount is the remainder, floored at zero, and the rows' sum becomes
 * totalconfirmamount.
 */
package kd.conc.conp.botp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conp.business.helper.PerformConfirmHelper;

/**
 * 履约明细单下推履约确认类型动态单据
 */
public class PerformToPerformConfirmConvertPlugin extends AbstractConvertPlugIn{

    /**
     * Both lookups run once for the whole batch before the loop, so the database is hit a fixed
     * number of times however many targets were converted.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().toString());

        // 设置确认部门
        Map<Long, DynamicObject> userIdToMainOrgMap = this.getUserIdToMainOrgMap(extendedDataEntities);

        // 获取源单数据
        Map<Long, DynamicObject> sourceBillIdToSourceBillMap = this.getSourceBillIdToSourceBillMap(this.getSrcMainType().getName(),
                Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).map(entity-> entity.getLong("sourcebillid")).collect(Collectors.toList()));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long sourceBillId = dataEntity.getLong("sourcebillid");
            // 设置确认部门
            setConfirmDept(dataEntity, userIdToMainOrgMap);
            // A target whose sourcebillid was not loaded still keeps the organization set above,
            // but it gets no confirm rows and no totalconfirmamount.
            DynamicObject sourceBill = sourceBillIdToSourceBillMap.get(sourceBillId);
            // 源单不存在时跳过
            if (ObjectUtils.isEmpty(sourceBill)) {
                continue;
            }
            this.createConfirmEntry(dataEntity, sourceBill);
        }
    }

    /**
     * Rows are the cross product of the selected detail and stage rows: 2 detail rows and 3 stages
     * give 6 new confirm rows, each filled by fillConfirmEntry against one shared history map.
     */
    private void createConfirmEntry(DynamicObject dataEntity, DynamicObject sourceBill) {
        // 明细与阶段关联
        Set<Long> relatedObjectEntryIds;
        Set<Long> relatedPlanEntryIds;
        // Both variables must be present; if only one is set, the code falls back to all rows of
        // the source bill. The option ids apply to every target in the batch, and
        // getSourceRelatedEntryPair later keeps only the ids that belong to this target's source
        // bill.
        if (this.getOption().containsVariable(PerformConfirmHelper.RELATED_OBJECT_ENTRY_IDS)
            && this.getOption().containsVariable(PerformConfirmHelper.RELATED_PERFORM_ENTRY_IDS)) {
            relatedObjectEntryIds = JSON.parseObject(this.getOption().getVariableValue(PerformConfirmHelper.RELATED_OBJECT_ENTRY_IDS), new TypeReference<Set<Long>>() {});
            relatedPlanEntryIds = JSON.parseObject(this.getOption().getVariableValue(PerformConfirmHelper.RELATED_PERFORM_ENTRY_IDS), new TypeReference<Set<Long>>() {});
        } else {
            // 按下推规则下推所有来源单据的所有分录条目
            relatedObjectEntryIds = sourceBill.getDynamicObjectCollection("objectentry").stream()
                .map(objectEntryRow -> objectEntryRow.getLong("id")).collect(Collectors.toSet());
            relatedPlanEntryIds = sourceBill.getDynamicObjectCollection("performentry").stream()
                .map(planEntryRow -> planEntryRow.getLong("id")).collect(Collectors.toSet());
        }

        // 预先获取历史已确认金额，避免循环内查询数据库
        Map<String, BigDecimal> historyConfirmedAmountMap = this.getHistoryConfirmedAmountMap(dataEntity.getDataEntityType()
            .getName(), relatedObjectEntryIds, relatedPlanEntryIds);

        // Filtering keeps the source collections' order, so the new rows follow detail sequence
        // first, then stage sequence within each detail.
        Pair<List<DynamicObject>, List<DynamicObject>> relatedEntryPair = PerformConfirmHelper.getSourceRelatedEntryPair(
            sourceBill, relatedObjectEntryIds, relatedPlanEntryIds);
        List<DynamicObject> relatedObjectEntries = relatedEntryPair.getKey();
        List<DynamicObject> relatedPlanEntries = relatedEntryPair.getValue();

        DynamicObjectCollection confirmEntries = dataEntity.getDynamicObjectCollection("confirmentry");
        BigDecimal headConfirmAmount = BigDecimal.ZERO;
        // fillConfirmEntry reads amtprecision from this currency for every row, so settlecurrency
        // must already be mapped onto the target.
        DynamicObject currency = dataEntity.getDynamicObject("settlecurrency");
        // 明细与阶段两两组合生成确认分录
        for (DynamicObject relatedObjectEntry : relatedObjectEntries) {
            for (DynamicObject relatedPlanEntry : relatedPlanEntries) {
                // addNew appends to whatever the mapping already put in confirmentry; only the
                // rows added here are summed into the head total.
                DynamicObject newConfirmEntry = confirmEntries.addNew();
                this.fillConfirmEntry(sourceBill, currency, newConfirmEntry, relatedObjectEntry, relatedPlanEntry,
                    historyConfirmedAmountMap);
                headConfirmAmount = headConfirmAmount.add(newConfirmEntry.getBigDecimal("confirmamount"));
            }
        }
        // A target whose selection matched no rows still gets totalconfirmamount set to zero here.
        dataEntity.set("totalconfirmamount", headConfirmAmount);
    }

    /**
     * Loads with SELECT_PERFORM_FIELD so the detail and stage fields read in fillConfirmEntry are
     * available; the map lets afterConvert match each target to its bill by id.
     */
    private Map<Long, DynamicObject> getSourceBillIdToSourceBillMap(String sourceBillEntity, List<Long> sourceBillIds) {
        // 执行一次性查询
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillEntity,
                    PerformConfirmHelper.SELECT_PERFORM_FIELD, new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject sourceBill : sourceBills) {
            result.put(sourceBill.getLong("id"), sourceBill);
        }
        return result;
    }

    /**
     * The key is "detailEntryId-planEntryId", the same format fillConfirmEntry builds. The
     * confirmamount of all rows that share a key is summed, so every earlier bill counts.
     */
    private Map<String,BigDecimal> getHistoryConfirmedAmountMap(String entityNumber, Set<Long> relatedObjectEntryIds,
        Set<Long> relatedPlanEntryIds) {
        // The two filters are combined, so a stored row is read only when both its detail id and
        // its stage id lie in the selected sets.
        Map<String, BigDecimal> result = new HashMap<>(16);
        // 汇总相同的明细和阶段下的已确认金额
        DynamicObjectCollection confirmEntries = QueryServiceHelper.query(entityNumber, "id,confirmentry.confirmedamount,confirmentry.sourcebilldentryid,confirmentry.sourcebillpentryid,confirmentry.confirmamount",
            new QFilter[]{
                new QFilter("confirmentry.sourcebilldentryid", "in", relatedObjectEntryIds),
                new QFilter("confirmentry.sourcebillpentryid", "in", relatedPlanEntryIds)});
        // Each result row is one confirm entry of a stored bill, so merge adds amounts per
        // pairing: two rows keyed 11-21 with 30 and 20 give 50.
        for (DynamicObject confirmEntry : confirmEntries) {
            long sourceDetailEntryId = confirmEntry.getLong("confirmentry.sourcebilldentryid");
            long sourcePlanEntryId = confirmEntry.getLong("confirmentry.sourcebillpentryid");
            result.merge(sourceDetailEntryId + "-" + sourcePlanEntryId, confirmEntry.getBigDecimal("confirmentry.confirmamount"), BigDecimal::add);
        }
        return result;
    }

    private void fillConfirmEntry(DynamicObject sourceBill, DynamicObject currency,
        DynamicObject newConfirmEntry, DynamicObject relatedObjectEntry, DynamicObject relatedPlanEntry, Map<String, BigDecimal> historyConfirmedAmountMap) {
        // Every amount on the row is rounded to this scale with HALF_UP, so a currency with
        // precision 2 yields values like 300.00.
        int precision = currency.getInt("amtprecision");
        newConfirmEntry.set("objectname", relatedObjectEntry.getString("objectname"));
        newConfirmEntry.set("expenseitem", relatedObjectEntry.getDynamicObject("expenseitem"));
        newConfirmEntry.set("project", sourceBill.getDynamicObject("project"));
        newConfirmEntry.set("taxrateid", relatedObjectEntry.getDynamicObject("taxrateid"));
        newConfirmEntry.set("taxrate", relatedObjectEntry.getBigDecimal("taxrate"));
        newConfirmEntry.set("performstage", relatedPlanEntry.getString("performstage"));
        newConfirmEntry.set("isprepay", relatedPlanEntry.getBoolean("isprepay"));
        newConfirmEntry.set("paynode", relatedPlanEntry.getDynamicObject("paynode"));
        BigDecimal amountAndTax = relatedObjectEntry.getBigDecimal("amountandtax");
        // The percent keeps ten decimals before multiplying: a performrate of 30 becomes
        // 0.3000000000, and an amountandtax of 1000 then gives a performamount of 300.00 at
        // precision 2.
        BigDecimal percent = relatedPlanEntry.getBigDecimal("performrate")
                .divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
        BigDecimal performAmount = amountAndTax.multiply(percent).setScale(precision, RoundingMode.HALF_UP);
        newConfirmEntry.set("performamount", performAmount);
        // 输入来源单据明细和阶段id 序号
        newConfirmEntry.set("sourcebilldentryseq", relatedObjectEntry.getInt("seq"));
        newConfirmEntry.set("sourcebilldentryid", relatedObjectEntry.getLong("id"));
        newConfirmEntry.set("sourcebillpentryseq", relatedPlanEntry.getInt("seq"));
        newConfirmEntry.set("sourcebillpentryid", relatedPlanEntry.getLong("id"));
        // 履约确认单已确认金额,初始单据时为0,下一个关联单由上一个关联单确认
        String key = newConfirmEntry.getLong("sourcebilldentryid") + "-" + newConfirmEntry.getLong("sourcebillpentryid");
        // A pairing with no history starts at zero; otherwise the stored sum is rescaled to the
        // currency precision before it is compared.
        BigDecimal confirmedAmount = historyConfirmedAmountMap.getOrDefault(key, BigDecimal.ZERO)
            .setScale(precision, RoundingMode.HALF_UP);
        newConfirmEntry.set("confirmedamount", confirmedAmount);
        // 确认金额 = 履约金额 - 已确认金额 当履约金额不大于已确认金额时，确认金额为0
        BigDecimal confirmAmount = BigDecimal.ZERO;
        // Example: a performamount of 300.00 with 120.00 already confirmed gives 180.00; with
        // 350.00 already confirmed, the row stays at zero instead of going negative.
        if (performAmount.compareTo(confirmedAmount) > 0) {
            confirmAmount = performAmount.subtract(confirmedAmount).setScale(precision, RoundingMode.HALF_UP);
        }
        newConfirmEntry.set("confirmamount", confirmAmount);
    }

    // 根据确认人获取其主组织
    private Map<Long, DynamicObject> getUserIdToMainOrgMap(ExtendedDataEntity[] extendedDataEntities) {
         // Confirmer ids go through a set so each user is resolved once, and the organizations are
         // then fetched in one cached load.
         Map<Long, DynamicObject> result = new HashMap<>(16);
         Set<Long> userIds = new HashSet<>(16);
         for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
             DynamicObject dataEntity = extendedDataEntity.getDataEntity();
             userIds.add(dataEntity.getLong("confirmer.id"));
         }
         List<Map<Long, Long>> userMainOrgIds = UserServiceHelper.getUserMainOrgId(new ArrayList<>(userIds));
         Set<Long> orgIds = new HashSet<>(16);
         for (Map<Long, Long> userMainOrgId : userMainOrgIds) {
             orgIds.addAll(userMainOrgId.values());
         }
        Map<Object, DynamicObject> orgIdToDyMap = BusinessDataServiceHelper.loadFromCache(
                "bos_org", "id,number", new QFilter[]{new QFilter("id", "in", orgIds)});
        for (Map<Long, Long> userIdToOrgIdMap : userMainOrgIds) {
            for (Map.Entry<Long, Long> entry : userIdToOrgIdMap.entrySet()) {
                // If an organization id was not among the loaded organizations, the user maps to
                // null, and setConfirmDept then leaves confirmorg unchanged.
                result.put(entry.getKey(), orgIdToDyMap.get(entry.getValue()));
            }
        }
         return result;
     }
     /**
      * confirmorg is overwritten only when a confirmer is set and an organization was found; in
      * every other case the value from the mapping stays.
      */
     private void setConfirmDept(DynamicObject dataEntity, Map<Long, DynamicObject> userIdToMainOrgMap) {
         DynamicObject confirmUser = dataEntity.getDynamicObject("confirmer");
         if (ObjectUtils.isEmpty(confirmUser)) {
             return;
         }
         long userId = confirmUser.getLong("id");
         DynamicObject mainOrg = userIdToMainOrgMap.get(userId);
         if (!ObjectUtils.isEmpty(mainOrg)) {
             dataEntity.set("confirmorg", mainOrg);
         }
    }
}
