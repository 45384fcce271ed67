/*
 * Applies receipt and payment registration records to the performance plan bills they reference,
 * adjusting paid amounts and plan-row statuses, then saves both sides. writeBackPerformBill drives
 * the flow. It orders records by creation time, handles them in batches of 100, and locks and
 * loads every referenced performance bill. It then passes them to batchWriteBack, which validates
 * each record through filterRegEntities and validateEntryCoreBillId and applies either an
 * overwriting or an incremental write-back. All records of a batch share the loaded bills in
 * memory, so each record's changes stack on earlier ones and are rolled back from a snapshot if
 * they leave a negative amount. After the bills are saved and their updatestatus operation runs,
 * failures are mapped back onto the records, and every record of the batch is saved with its
 * write-back status and reason.
 */
package kd.conc.conp.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.LockHelper;
import kd.conc.conbs.common.enums.PayDirectEnum;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.common.utils.BigDecimalUtil;
import kd.conc.conp.business.helper.MsconLockHelper;

/**
 * 收付款反写履约单服务类
 */
public class RcptPayRegisterService {

    private static final Log LOGGER = LogFactory.getLog(RcptPayRegisterService.class);
    /**
     * Source entity number whose payment entries qualify for write-back even when their core
     * entity number is not one of the two performance bill types.
     */
    private static final String CAS_PAYBILL = "cas_paybill";
    private static final String ID = "id";
    /**
     * Joined with MODIFIER to form the modifier_id field written in updateRegBill.
     */
    private static final String _ID = "_id";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";
    // 有效的履约单单据编码
    private static final Set<String> validSrcBillEntities = new HashSet<>(Arrays.asList(
            "mscon_performplanin", "mscon_performplanout"));

    /**
     * Entry point; a null or empty array returns without doing anything.
     */
    public void writeBackPerformBill(DynamicObject[] regEntities) {
        if (ObjectUtils.isEmpty(regEntities)) {
            return;
        }
        // Records are handled oldest first, so incremental changes stacking on a shared bill
        // within a batch are applied in creation order; the sorted copy is a new list and the
        // input array keeps its order.
        List<DynamicObject> sortedRegEntityList = Arrays.stream(regEntities)
                .sorted(Comparator.comparing(entity -> entity.getDate("createtime"), Comparator.naturalOrder()))
                .collect(Collectors.toList());
        // For 250 records this yields batches of 100, 100 and 50. Each batch is locked, written
        // back and has its records saved before the next batch starts.
        List<List<DynamicObject>> partitionList = partition(sortedRegEntityList, 100);
        for (List<DynamicObject> regEntityList : partitionList) {
            // Maps each performance bill entity number to the distinct bill ids that this batch's
            // payment entries reference; it drives both the lock set and the bulk load.
            Map<String, List<Long>> entityNumAndPerformIdsMap = buildEntityNumAndBillIdsMap(regEntityList);
            Set<Long> lockedPerformIdSet = buildLockedPerformIdSet(entityNumAndPerformIdsMap);
            List<DLock> lockList = MsconLockHelper.createPerformDLocks(lockedPerformIdSet, true);
            try {
                // Gathers the distinct performance bills to save; only bills referenced by records
                // that survived validation are added.
                Set<DynamicObject> performBillSet = new HashSet<>(regEntities.length);
                // Locks are acquired inside the try so that the finally block always releases
                // them, and the bills are loaded only after locking.
                LockHelper.tryDLocks(lockList, null);
                Map<String, Map<Object, DynamicObject>> entityNumAndBillIdAndEntityMap = buildEntityNumAndBillIdAndEntityMap(entityNumAndPerformIdsMap);
                Map<Long, Set<Long>> regIdAndPerformIdSetMap = new HashMap<>(regEntityList.size());
                // batchWriteBack changes the loaded bills in place, sets each record's status,
                // fills regIdAndPerformIdSetMap, and returns only the records whose write-back was
                // applied.
                List<DynamicObject> filteredRegEntities = batchWriteBack(regEntityList, entityNumAndBillIdAndEntityMap, regIdAndPerformIdSetMap);
                if (!ObjectUtils.isEmpty(filteredRegEntities)) {
                    Map<String, List<Long>> filteredEntityNumAndBillIdsMap = buildEntityNumAndBillIdsMap(filteredRegEntities);
                    // Keeps only the loaded bills that a surviving record references; a bill
                    // touched only by a rejected record has already been restored from its
                    // snapshot and is not saved.
                    for (Entry<String, Map<Object, DynamicObject>> entry : entityNumAndBillIdAndEntityMap.entrySet()) {
                        List<Long> filteredBillIds = filteredEntityNumAndBillIdsMap.get(entry.getKey());
                        for (Entry<Object, DynamicObject> subEntry : entry.getValue().entrySet()) {
                            Object billId = subEntry.getKey();
                            // filteredBillIds is null when no surviving record references that
                            // entity type.
                            if (!ObjectUtils.isEmpty(filteredBillIds) && filteredBillIds.contains(billId)) {
                                performBillSet.add(subEntry.getValue());
                            }
                        }
                    }
                    savePerformEntities(regEntityList, performBillSet, regIdAndPerformIdSetMap);
                }
            } catch (Exception e) {
                String expReason = ResManager.loadKDString("反写过程出现异常，反写失败。", "RcptPayRegisterService_0", "conc-conp");
                LOGGER.error(expReason + e.getMessage(), e);
                for (DynamicObject regEntity : regEntityList) {
                    updateRegBill(regEntity, "B", expReason);
                }
            } finally {
                // Runs whether or not the batch failed: locks are released first, then every
                // record of the batch is saved with whatever status and reason processing left on
                // it, including records skipped by filtering.
                LockHelper.unDLocks(lockList);
                SaveServiceHelper.save(regEntityList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Union of the bill ids of both entity types; an id listed under both is locked once.
     */
    private Set<Long> buildLockedPerformIdSet(Map<String, List<Long>> entityNumAndPerformIdsMap) {
        // 需要加锁的履约单的id
        Set<Long> idSet = new HashSet<>(8);
        for (Entry<String, List<Long>> entry : entityNumAndPerformIdsMap.entrySet()) {
            idSet.addAll(entry.getValue());
        }
        return idSet;
    }

    /**
     * Saves and status-updates the in and out performance bills separately, then merges their
     * failure maps of bill id to message.
     */
    private void savePerformEntities(List<DynamicObject> regEntities, Set<DynamicObject> performBillSet, Map<Long, Set<Long>> regIdAndPerformIdSetMap) {
        // 保存履约单并执行状态更新
        Map<Long, String> inPerformIdAndReasonMap = savePerformAndConBills(performBillSet, "mscon_performplanin");
        Map<Long, String> outPerformIdAndReasonMap = savePerformAndConBills(performBillSet, "mscon_performplanout");
        // 合并两类履约单更新失败的id与原因
        if (inPerformIdAndReasonMap.size() >= outPerformIdAndReasonMap.size()) {
            inPerformIdAndReasonMap.putAll(outPerformIdAndReasonMap);
        } else {
            outPerformIdAndReasonMap.putAll(inPerformIdAndReasonMap);
            inPerformIdAndReasonMap = outPerformIdAndReasonMap;
        }
        // A non-empty merged map means at least one bill failed its save step or status update;
        // only then are the records revisited.
        if (!ObjectUtils.isEmpty(inPerformIdAndReasonMap)) {
            updateWBFailRegBills(regEntities, inPerformIdAndReasonMap, regIdAndPerformIdSetMap);
        }
    }

    /**
     * 更新当前处理的所有业务数据中，关联更新失败的履约单的业务数据的反写状态为失败
     *
     * @param regEntities            需要更新的业务数据
     * @param performIdAndReasonMap  更新失败的履约单id和原因的map
     * @param regIdAndPerformIdSetMap 收付款登记单id和关联的履约单id的map
     */
    private void updateWBFailRegBills(List<DynamicObject> regEntities, Map<Long, String> performIdAndReasonMap, Map<Long, Set<Long>> regIdAndPerformIdSetMap) {
        // 更新失败的履约单的id
        Set<Long> performBillIds = performIdAndReasonMap.keySet();
        for (DynamicObject regEntity : regEntities) {
            // Records with no qualifying payment entry never got an entry in this map and are
            // skipped.
            Set<Long> regPerformBillIds = regIdAndPerformIdSetMap.get(regEntity.getPkValue());
            if (regPerformBillIds == null) {
                continue;
            }
            // retainAll narrows the record's own set inside regIdAndPerformIdSetMap to the failed
            // bills; that map belongs to this batch and is not read again afterwards.
            regPerformBillIds.retainAll(performBillIds);
            if (regPerformBillIds.size() > 0) {
                // When several linked bills failed, the reason of whichever id the HashSet yields
                // first is used. These records were set to A in batchWriteBack, so updateRegBill
                // switches them to B.
                Long performBillId = regPerformBillIds.stream().findFirst().get();
                updateRegBill(regEntity, "B", performIdAndReasonMap.get(performBillId));
            }
        }
    }

    /**
     * Returns bill id to failure message for one entity type. An empty map means there were no
     * bills of that type or the status update fully succeeded.
     */
    private Map<Long, String> savePerformAndConBills(Set<DynamicObject> performBillSet, String performEntityNum) {
        // 按单据编码划分履约单，分别保存
        List<DynamicObject> performDataEntityArr = performBillSet.stream()
                .filter(it -> performEntityNum.equals(it.getDataEntityType().getName()))
                .collect(Collectors.toList());
        // The changed amounts are saved before the updatestatus operation runs on the same ids;
        // the save call is made even when the filtered list is empty.
        SaveServiceHelper.save(performDataEntityArr.toArray(new DynamicObject[0]));
        if (!ObjectUtils.isEmpty(performDataEntityArr)) {
            try {
                // Runs the operation named updatestatus on the saved bills by primary key; success
                // yields an empty map.
                OperationResult operationResult = OperationServiceHelper.executeOperate("updatestatus",
                        performEntityNum,
                        performDataEntityArr.stream()
                                .map(DataEntityBase::getPkValue)
                                .toArray(),
                        OperateOption.create());
                if (operationResult.isSuccess()) {
                    return Collections.emptyMap();
                } else {
                    // Every error or validation entry is keyed by its bill id; when one bill has
                    // several messages, only the last is kept.
                    List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                    Map<Long, String> performIdAndReasonMap = new HashMap<>(allErrorInfo.size());
                    for (IOperateInfo errorInfo : allErrorInfo) {
                        // 将反写失败的业务单与对应的反写失败的原因记录到Map中
                        performIdAndReasonMap.put((Long) errorInfo.getPkValue(), errorInfo.getMessage());
                    }
                    return performIdAndReasonMap;
                }
            } catch (Exception e) {
                String saveReason = ResManager.loadKDString("批量执行“状态更新”未成功，反写失败。", "RcptPayRegisterService_1", "conc-conp");
                LOGGER.error(saveReason + e.getMessage(), e);
                // 状态更新出现异常时，本类型的所有履约单均记录为失败
                Map<Long, String> performIdAndReasonMap = new HashMap<>(performDataEntityArr.size());
                for (DynamicObject bill : performDataEntityArr) {
                    performIdAndReasonMap.put((Long) bill.getPkValue(), saveReason);
                }
                return performIdAndReasonMap;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Applies each valid record to its loaded performance bills and returns the records that were
     * written back. Records rejected here get status B with the negative-amount reason and are
     * left out of the result. Two records with the same id make Collectors.toMap throw, which the
     * caller turns into failure of the whole batch.
     */
    private List<DynamicObject> batchWriteBack(List<DynamicObject> regEntityList, Map<String, Map<Object, DynamicObject>> entityNumAndBillIdAndEntityMap, Map<Long, Set<Long>> regIdAndPerformIdSetMap) {
        String amountReason = ResManager.loadKDString("收付款记录反写履约单时，反写后的履约单计划分录行或单头的反写字段出现负数，反写失败。", "RcptPayRegisterService_2", "conc-conp");
        // Primary keys of records whose write-back left a negative amount; used to drop them from
        // the returned list.
        List<Object> invalidRegBillId = new ArrayList<>(8);
        // 主键id与登记单dataEntity的Map
        Map<Long, DynamicObject> regIdAndRegBillMap = regEntityList.stream()
                .collect(Collectors.toMap(entity -> entity.getLong(ID), Function.identity()));
        // 过滤无效的收付款登记单，同时填充regIdAndPerformIdSetMap
        List<DynamicObject> filteredRegEntities = filterRegEntities(regEntityList, regIdAndRegBillMap, entityNumAndBillIdAndEntityMap, regIdAndPerformIdSetMap);
        // Filtered records are applied one at a time. Because the bill objects are shared, a later
        // record sees the amounts left by earlier ones.
        for (DynamicObject regEntity : filteredRegEntities) {
            String registerType = regEntity.getString("registertype");
            // overwb selects an overwriting write-back that replaces the bill's paid amounts from
            // this record alone, instead of adding to or subtracting from the current values.
            boolean overWB = regEntity.getBoolean("overwb");
            DynamicObjectCollection paymentEntry = regEntity.getDynamicObjectCollection("paymententry");
            Map<Long, DynamicObject> entryIdAndPaymentEntryMap = paymentEntry.stream()
                    .collect(Collectors.toMap(it -> (Long) it.getPkValue(), Function.identity()));
            // Groups this record's qualifying payment entries by referenced bill id, so each bill
            // is written once per record with all of its entries.
            Map<Long, List<Long>> performIdAndPaymentEntryIdListMap = getPerformIdAndPaymentEntryIdListMap(paymentEntry);
            boolean isValid = true;
            // 反写前的履约单反写字段，校验失败时还原，避免同批次其他登记单保存该履约单时带上本单的修改
            Map<DynamicObject, Object[]> oldValuesMap = new HashMap<>(8);
            for (Entry<Long, List<Long>> entry : performIdAndPaymentEntryIdListMap.entrySet()) {
                Long performId = entry.getKey();
                List<Long> paymentEntryIdList = entry.getValue();
                // The entity type is taken from the group's first entry, so all entries of a group
                // are treated as that type. filterRegEntities has already confirmed that each
                // bill, its contract type and its performance type exist.
                String billEntity = entryIdAndPaymentEntryMap.get(paymentEntryIdList.get(0)).getString("corebillentity");
                Map<Object, DynamicObject> billIdAndEntityMap = entityNumAndBillIdAndEntityMap.get(billEntity);
                DynamicObject dbPerformEntity = billIdAndEntityMap.get(performId);
                // Snapshot of the bill's write-back fields before this record touches it, restored
                // if any of the record's bills ends negative.
                oldValuesMap.put(dbPerformEntity, getWriteBackValues(dbPerformEntity));
                DynamicObject conType = dbPerformEntity.getDynamicObject("conttype");
                // registerbyrow on the contract type decides whether plan rows are written as well
                // as the header.
                boolean registerByRow = conType.getBoolean("registerbyrow");
                List<DynamicObject> subPaymentEntry = paymentEntryIdList.stream()
                        .map(entryIdAndPaymentEntryMap::get)
                        .collect(Collectors.toList());
                if (overWB) {
                    // 覆盖式
                    if (registerByRow) {
                        // 按计划行登记
                        overWriteBackByRow(dbPerformEntity, subPaymentEntry);
                    } else {
                        // 不按计划行登记
                        overWriteBackNotByRow(dbPerformEntity, subPaymentEntry);
                    }
                } else {
                    // 非覆盖式
                    String payDirect = conType.getString("paydirect");
                    // isAdd is non-null here because filterRegEntities rejects non-overwriting
                    // records whose register type and pay direction yield null;
                    // Boolean.TRUE.equals would still treat null as subtract.
                    Boolean isAdd = isAddByRegisterTypeAndPayDirect(registerType, payDirect);
                    if (registerByRow) {
                        // 按计划行登记
                        unOverWriteBackByRow(dbPerformEntity, subPaymentEntry, Boolean.TRUE.equals(isAdd));
                    } else {
                        // 不按计划行登记
                        unOverWriteBackNotByRow(dbPerformEntity, subPaymentEntry, Boolean.TRUE.equals(isAdd));
                    }
                }
                // 校验反写后的履约单金额是否出现负数
                isValid = validatePerformAmount(dbPerformEntity, registerByRow);
                // Stops at the first bill left negative; the record's later bills are not touched.
                if (!isValid) {
                    break;
                }
            }
            // A is set only when every bill of the record passed the check.
            if (isValid) {
                updateRegBill(regEntity, "A", null);
            } else {
                updateRegBill(regEntity, "B", amountReason);
                invalidRegBillId.add(regEntity.getPkValue());
                // All snapshots of this record are restored, including those of bills that passed,
                // so the shared bills keep only changes made by other records of the batch.
                oldValuesMap.forEach(this::setWriteBackValues);
            }
        }
        // 去除反写后会产生负数的业务数据
        if (!ObjectUtils.isEmpty(invalidRegBillId)) {
            // Removes the rejected records, so the caller selects and saves bills only for records
            // that were applied.
            filteredRegEntities = filteredRegEntities.stream()
                    .filter(it -> !invalidRegBillId.contains(it.getPkValue()))
                    .collect(Collectors.toList());
        }
        return filteredRegEntities;
    }

    /**
     * 履约单反写字段的当前值：单头已收付款金额、已收付预付款金额，各计划行已收付款金额和状态
     */
    private Object[] getWriteBackValues(DynamicObject dbPerformEntity) {
        // Layout is header paid total, header prepaid total, then paid amount and status for each
        // plan row in order; a bill with two plan rows gives six values.
        List<Object> values = new ArrayList<>(8);
        values.add(dbPerformEntity.get("paidallamount"));
        values.add(dbPerformEntity.get("paidpreallamount"));
        for (DynamicObject srcEntryRow : dbPerformEntity.getDynamicObjectCollection("performentry")) {
            values.add(srcEntryRow.get("paidamount"));
            values.add(srcEntryRow.get("performentrystatus"));
        }
        return values.toArray();
    }

    /**
     * 还原getWriteBackValues取得的反写字段
     */
    private void setWriteBackValues(DynamicObject dbPerformEntity, Object[] values) {
        // Reads the values back in the same layout, so the plan rows must match in number and
        // order those seen at snapshot time; the write-back methods only set fields and never add
        // or remove rows.
        dbPerformEntity.set("paidallamount", values[0]);
        dbPerformEntity.set("paidpreallamount", values[1]);
        int i = 2;
        for (DynamicObject srcEntryRow : dbPerformEntity.getDynamicObjectCollection("performentry")) {
            srcEntryRow.set("paidamount", values[i++]);
            srcEntryRow.set("performentrystatus", values[i++]);
        }
    }

    /**
     * Returns false if the header paid total or prepaid total is below zero. Plan-row paid amounts
     * are checked only when the contract type registers by row, because only then are rows
     * written.
     */
    private boolean validatePerformAmount(DynamicObject dbPerformEntity, boolean registerByRow) {
        BigDecimal paidAllAmount = dbPerformEntity.getBigDecimal("paidallamount");
        if (BigDecimalUtil.lessThan(paidAllAmount, BigDecimalUtil.ZERO)) {
            return false;
        }
        BigDecimal paidPreAllAmount = dbPerformEntity.getBigDecimal("paidpreallamount");
        if (BigDecimalUtil.lessThan(paidPreAllAmount, BigDecimalUtil.ZERO)) {
            return false;
        }
        DynamicObjectCollection performEntry = dbPerformEntity.getDynamicObjectCollection("performentry");
        if (registerByRow) {
            for (DynamicObject srcEntryRow : performEntry) {
                BigDecimal paidAmount = srcEntryRow.getBigDecimal("paidamount");
                if (BigDecimalUtil.lessThan(paidAmount, BigDecimalUtil.ZERO)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overwriting by-row write-back. It first sets the header totals from this record's entries,
     * then spreads the new header paid total over the plan rows in order. Each row takes at most
     * its done amount, and the last row takes whatever remains, even beyond its done amount.
     */
    private void overWriteBackByRow(DynamicObject dbPerformEntity, List<DynamicObject> subPaymentEntry) {
        overWriteBackNotByRow(dbPerformEntity, subPaymentEntry);
        BigDecimal paidAllAmount = dbPerformEntity.getBigDecimal("paidallamount");
        DynamicObject performType = dbPerformEntity.getDynamicObject("performtype");
        // The done amount is the confirmed amount when the performance type enables confirmation,
        // otherwise the planned performance amount.
        boolean enableConfirm = performType.getBoolean("enableconfirm");
        DynamicObjectCollection performEntry = dbPerformEntity.getDynamicObjectCollection("performentry");
        for (int i = 0; i < performEntry.size(); i++) {
            DynamicObject srcEntryRow = performEntry.get(i);
            BigDecimal doneAmount;
            if (enableConfirm) {
                doneAmount = srcEntryRow.getBigDecimal("confirmedamount");
            } else {
                doneAmount = srcEntryRow.getBigDecimal("performamount");
            }
            BigDecimal paidAmount;
            // Example: a total of 250 over three rows each done at 100 gives 100, 100 and 50,
            // marked performed, performed and performing; a total of 350 gives 100, 100 and 150,
            // all performed. Once the remainder reaches zero, later rows other than the last get
            // zero.
            if (i == performEntry.size() - 1) {
                paidAmount = paidAllAmount;
                paidAllAmount = BigDecimalUtil.ZERO;
            } else if (BigDecimalUtil.lessThan(doneAmount, paidAllAmount)) {
                paidAmount = doneAmount;
                paidAllAmount = paidAllAmount.subtract(doneAmount);
            } else {
                paidAmount = paidAllAmount;
                paidAllAmount = BigDecimalUtil.ZERO;
            }
            // 反写履约计划分录状态
            if (!BigDecimalUtil.lessThan(paidAmount, doneAmount)) {
                srcEntryRow.set("performentrystatus", PerformStatus.PERFORMED.getValue());
            } else {
                srcEntryRow.set("performentrystatus", PerformStatus.PERFORMING.getValue());
            }
            srcEntryRow.set("paidamount", paidAmount);
        }
    }

    /**
     * Incremental by-row write-back. Each payment entry adds to or subtracts from the paid amount
     * of the plan row whose id equals its corebillentryid, then the header totals are rebuilt from
     * all rows.
     */
    private void unOverWriteBackByRow(DynamicObject dbPerformEntity, List<DynamicObject> subPaymentEntry, Boolean isAdd) {
        for (DynamicObject entryRow : subPaymentEntry) {
            BigDecimal rcptPayAmount = entryRow.getBigDecimal("rcptpayramount");
            long billEntryId = entryRow.getLong("corebillentryid");
            DynamicObjectCollection performEntry = dbPerformEntity.getDynamicObjectCollection("performentry");
            for (DynamicObject srcEntryRow : performEntry) {
                Long entryId = (Long) srcEntryRow.getPkValue();
                // validateEntryCoreBillId has checked that every corebillentryid matches a plan
                // row of this bill; the break stops at the first match.
                if (entryId.equals(billEntryId)) {
                    BigDecimal paidAmount = srcEntryRow.getBigDecimal("paidamount");
                    BigDecimal performAmount = srcEntryRow.getBigDecimal("performamount");
                    // Example: paid 80, entry 30, planned 100: adding gives 110 and performed,
                    // subtracting gives 50 and performing. The status compares against the planned
                    // performance amount, not the confirmed amount used on the overwriting path.
                    paidAmount = isAdd ? paidAmount.add(rcptPayAmount) : paidAmount.subtract(rcptPayAmount);
                    srcEntryRow.set("paidamount", paidAmount);
                    // 反写履约计划分录状态
                    if (!BigDecimalUtil.lessThan(paidAmount, performAmount)) {
                        srcEntryRow.set("performentrystatus", PerformStatus.PERFORMED.getValue());
                    } else {
                        srcEntryRow.set("performentrystatus", PerformStatus.PERFORMING.getValue());
                    }
                    break;
                }
            }
        }
        // The header totals are recomputed from the rows rather than adjusted, so after this path
        // they equal the sums of the row paid amounts.
        writeBackPerformBillByEntry(dbPerformEntity);
    }

    /**
     * Sets the header paid total to the sum of all plan-row paid amounts and the prepaid total to
     * the sum over rows flagged isprepay; rows of 100 (prepay) and 40 give 140 and 100.
     */
    private void writeBackPerformBillByEntry(DynamicObject dbPerformEntity) {
        // 根据履约单计划分录反写单头
        DynamicObjectCollection performEntry = dbPerformEntity.getDynamicObjectCollection("performentry");
        BigDecimal paidPreAllAmount = BigDecimalUtil.ZERO;
        BigDecimal paidAllAmount = BigDecimalUtil.ZERO;
        for (DynamicObject srcEntryRow : performEntry) {
            BigDecimal paidAmount = srcEntryRow.getBigDecimal("paidamount");
            boolean isPrePay = srcEntryRow.getBoolean("isprepay");
            if (isPrePay) {
                paidPreAllAmount = paidPreAllAmount.add(paidAmount);
            }
            paidAllAmount = paidAllAmount.add(paidAmount);
        }
        dbPerformEntity.set("paidpreallamount", paidPreAllAmount);
        dbPerformEntity.set("paidallamount", paidAllAmount);
    }

    /**
     * Replaces the header totals with the sums of this record's entries for the bill, discarding
     * earlier values; plan rows are not changed here.
     */
    private void overWriteBackNotByRow(DynamicObject dbPerformEntity, List<DynamicObject> subPaymentEntry) {
        BigDecimal paidPreAllAmount = BigDecimalUtil.ZERO;
        BigDecimal paidAllAmount = BigDecimalUtil.ZERO;
        for (DynamicObject entryRow : subPaymentEntry) {
            BigDecimal rcptPayAmount = entryRow.getBigDecimal("rcptpayramount");
            boolean isPrePay = entryRow.getBoolean("isprepay");
            if (isPrePay) {
                paidPreAllAmount = paidPreAllAmount.add(rcptPayAmount);
            }
            paidAllAmount = paidAllAmount.add(rcptPayAmount);
        }
        dbPerformEntity.set("paidpreallamount", paidPreAllAmount);
        dbPerformEntity.set("paidallamount", paidAllAmount);
    }

    /**
     * Adjusts the current header totals by each entry amount, and prepay entries also adjust the
     * prepaid total. Example: totals 500 and 200 with entries 100 (prepay) and 50, subtracting,
     * give 350 and 100.
     */
    private void unOverWriteBackNotByRow(DynamicObject dbPerformEntity, List<DynamicObject> subPaymentEntry, boolean isAdd) {
        BigDecimal paidPreAllAmount = dbPerformEntity.getBigDecimal("paidpreallamount");
        BigDecimal paidAllAmount = dbPerformEntity.getBigDecimal("paidallamount");
        for (DynamicObject entryRow : subPaymentEntry) {
            BigDecimal rcptPayAmount = entryRow.getBigDecimal("rcptpayramount");
            boolean isPrePay = entryRow.getBoolean("isprepay");
            if (isPrePay) {
                paidPreAllAmount = isAdd ? paidPreAllAmount.add(rcptPayAmount) : paidPreAllAmount.subtract(rcptPayAmount);
            }
            paidAllAmount = isAdd ? paidAllAmount.add(rcptPayAmount) : paidAllAmount.subtract(rcptPayAmount);
        }
        dbPerformEntity.set("paidpreallamount", paidPreAllAmount);
        dbPerformEntity.set("paidallamount", paidAllAmount);
    }

    /**
     * Groups payment entry primary keys by corebillid, in collection order. Only entries whose
     * source is cas_paybill or whose core entity is one of the two performance bill types are
     * kept.
     */
    private Map<Long, List<Long>> getPerformIdAndPaymentEntryIdListMap(DynamicObjectCollection paymentEntry) {
        Map<Long, List<Long>> performIdAndPaymentEntryIdMap = new HashMap<>(8);
        for (DynamicObject entryRow : paymentEntry) {
            String srcBillEntity = entryRow.getString("srcbillentity");
            String coreBillEntity = entryRow.getString("corebillentity");
            if (CAS_PAYBILL.equals(srcBillEntity) || (StringUtils.isNotEmpty(coreBillEntity) && validSrcBillEntities.contains(coreBillEntity))) {
                long billId = entryRow.getLong("corebillid");
                performIdAndPaymentEntryIdMap.computeIfAbsent(billId, k -> new ArrayList<>())
                        .add((Long) entryRow.getPkValue());
            }
        }
        return performIdAndPaymentEntryIdMap;
    }

    /**
     * Decides which records of the batch go on to write-back. A record gets status B when it has
     * no payment entries, when any entry fails the source check or names a bill that was not
     * loaded, when a bill lacks a performance type or contract type, or when a non-overwriting
     * record's register type and pay direction yield no direction. Passing records are kept only
     * if their wbstatus is empty, so a record already marked is not applied again.
     */
    private List<DynamicObject> filterRegEntities(List<DynamicObject> regEntities, Map<Long, DynamicObject> regIdAndRegBillMap, Map<String, Map<Object, DynamicObject>> entityNumAndBillIdAndEntityMap, Map<Long, Set<Long>> regIdAndPerformIdSetMap) {
        List<DynamicObject> filteredEntities = new ArrayList<>(regEntities.size());
        String idReason = ResManager.loadKDString("收付款记录的明细分录行存在核心单据ID为空或者不正确的情况，反写失败。", "RcptPayRegisterService_3", "conc-conp");
        String conTypeReason = ResManager.loadKDString("收付款记录的上游履约单中存在合同类型为空的情况，反写失败。", "RcptPayRegisterService_4", "conc-conp");
        String performTypeReason = ResManager.loadKDString("收付款记录的上游履约单中存在履约类型为空的情况，反写失败。", "RcptPayRegisterService_5", "conc-conp");
        String paymentEntryReason = ResManager.loadKDString("收付款记录款项明细为空，反写失败。", "RcptPayRegisterService_6", "conc-conp");
        String isAddReason = ResManager.loadKDString("收付款记录中存在登记类型和收付方向异常的情况，反写失败。", "RcptPayRegisterService_7", "conc-conp");
        for (DynamicObject regEntity : regEntities) {
            long regId = regEntity.getLong(ID);
            boolean overWB = regEntity.getBoolean("overwb");
            String reason = "";
            DynamicObjectCollection paymentEntry = regEntity.getDynamicObjectCollection("paymententry");
            if (StringUtils.isNotEmpty(reason)) {
                updateRegBill(regEntity, "B", reason);
            } else {
                if (ObjectUtils.isEmpty(paymentEntry)) {
                    updateRegBill(regEntity, "B", paymentEntryReason);
                    continue;
                }
                // Every entry is checked and the loop does not stop at a problem, so when several
                // entries fail, the reason from the last failing check is kept.
                for (DynamicObject entryRow : paymentEntry) {
                    String srcBillEntity = entryRow.getString("srcbillentity");
                    String coreBillEntity = entryRow.getString("corebillentity");
                    if (!CAS_PAYBILL.equals(srcBillEntity) && !(StringUtils.isNotEmpty(coreBillEntity) && validSrcBillEntities.contains(coreBillEntity))) {
                        reason = idReason;
                        continue;
                    }
                    long billId = entryRow.getLong("corebillid");
                    // The bill id is recorded before its existence is checked, so the
                    // record-to-bill map also holds ids that were not loaded.
                    regIdAndPerformIdSetMap.computeIfAbsent(regId, k -> new HashSet<>())
                            .add(billId);
                    // A cas_paybill entry whose core entity is empty or of another type finds no
                    // map here and gets the id reason.
                    Map<Object, DynamicObject> billIdAndEntityMap = entityNumAndBillIdAndEntityMap.get(coreBillEntity);
                    if (ObjectUtils.isEmpty(billIdAndEntityMap)) {
                        reason = idReason;
                        continue;
                    }
                    DynamicObject dbPerformEntity = billIdAndEntityMap.get(billId);
                    if (dbPerformEntity == null) {
                        reason = idReason;
                        continue;
                    }
                    DynamicObject performType = dbPerformEntity.getDynamicObject("performtype");
                    if (performType == null) {
                        reason = performTypeReason;
                        continue;
                    }
                    DynamicObject conType = dbPerformEntity.getDynamicObject("conttype");
                    if (conType == null) {
                        reason = conTypeReason;
                        continue;
                    }
                    String payDirect = conType.getString("paydirect");
                    String registerType = regEntity.getString("registertype");
                    Boolean isAdd = isAddByRegisterTypeAndPayDirect(registerType, payDirect);
                    if (!overWB && isAdd == null) {
                        reason = isAddReason;
                    }
                }
                // 不为覆盖式反写，且按照计划行登记，校验明细行的核心单据id必须在那一行的分录id内，否则反写失败
                if (StringUtils.isEmpty(reason)) {
                    // Row-level checks run only after all entry checks pass, because
                    // validateEntryCoreBillId dereferences each bill and contract type without
                    // null checks.
                    reason = validateEntryCoreBillId(paymentEntry, overWB, entityNumAndBillIdAndEntityMap);
                }
                if (StringUtils.isNotEmpty(reason)) {
                    updateRegBill(regEntity, "B", reason);
                    continue;
                }
                String wbStatus = regEntity.getString("wbstatus");
                if (StringUtils.isEmpty(wbStatus)) {
                    filteredEntities.add(regEntity);
                }
            }
            regIdAndRegBillMap.put(regId, regEntity);
        }
        return filteredEntities;
    }

    /**
     * Returns an empty string when all checks pass, otherwise the last failing reason. For each
     * referenced bill whose contract type registers by row, the bill must have plan rows. If the
     * record is not overwriting, every entry's corebillentryid must also be non-zero and be one of
     * that bill's plan-row ids. Example: plan rows 11 and 12 with entries pointing at 12 and 0
     * fail, because 0 is rejected.
     */
    private String validateEntryCoreBillId(DynamicObjectCollection paymentEntry, boolean overWB, Map<String, Map<Object, DynamicObject>> entityNumAndBillIdAndEntityMap) {
        String entryIdReason = ResManager.loadKDString("当“按计划行登记”开启且“覆盖反写”关闭时，收付款记录的明细分录行存在核心单据行ID为空或者不正确的" +
                        "情况，反写失败。", "RcptPayRegisterService_8", "conc-conp");
        String performEntryReason = ResManager.loadKDString("当“按计划行登记”开启时，履约单履约计划分录为空，反写失败。", "RcptPayRegisterService_9", "conc-conp");
        String reason = "";
        // 款项明细分录id与款项明细分录Map，方便获取款项明细的核心单据分录id
        Map<Long, DynamicObject> entryIdAndPaymentEntryMap = paymentEntry.stream()
                .collect(Collectors.toMap(it -> (Long) it.getPkValue(), Function.identity()));
        Map<Long, List<Long>> performIdAndPaymentEntryIdListMap = getPerformIdAndPaymentEntryIdListMap(paymentEntry);
        for (Entry<Long, List<Long>> entry : performIdAndPaymentEntryIdListMap.entrySet()) {
            Long performId = entry.getKey();
            List<Long> paymentEntryIdList = entry.getValue();
            String billEntity = entryIdAndPaymentEntryMap.get(paymentEntryIdList.get(0)).getString("corebillentity");
            Map<Object, DynamicObject> billIdAndEntityMap = entityNumAndBillIdAndEntityMap.get(billEntity);
            DynamicObject dbPerformEntity = billIdAndEntityMap.get(performId);
            DynamicObject conType = dbPerformEntity.getDynamicObject("conttype");
            boolean registerByRow = conType.getBoolean("registerbyrow");
            if (registerByRow) {
                DynamicObjectCollection performEntry = dbPerformEntity.getDynamicObjectCollection("performentry");
                if (ObjectUtils.isEmpty(performEntry)) {
                    reason = performEntryReason;
                    continue;
                }
                if (!overWB) {
                    Set<Long> performEntryIdSet = performEntry.stream().map(it -> (Long) it.getPkValue()).collect(Collectors.toSet());
                    // Despite its name, this list holds payment entry ids, which are mapped to the
                    // plan-row ids they point at.
                    List<Long> performIdList = performIdAndPaymentEntryIdListMap.get(performId);
                    Set<Long> coreBillEntryIdSet = performIdList.stream()
                            .map(it -> entryIdAndPaymentEntryMap.get(it).getLong("corebillentryid"))
                            .collect(Collectors.toSet());
                    if (!coreBillEntryIdSet.contains(0L) && performEntryIdSet.containsAll(coreBillEntryIdSet)) {
                        continue;
                    }
                    reason = entryIdReason;
                }
            }
        }
        return reason;
    }

    /**
     * Sets status, reason, modifier and modify time unless the record already holds B. The first
     * failure reason therefore sticks, and later success or failure calls have no effect.
     */
    private void updateRegBill(DynamicObject dataEntity, String wbStatus, String wbFailReason) {
        if (!"B".equals(dataEntity.getString("wbstatus"))) {
            dataEntity.set("wbstatus", wbStatus);
            dataEntity.set("wbfailreason", wbFailReason);
            dataEntity.set(MODIFIER + _ID, UserServiceHelper.getCurrentUserId());
            dataEntity.set(MODIFY_TIME, new Date());
        }
    }

    /**
     * Loads the bills for each entity number and indexes them by primary key. Entity numbers with
     * no ids get no entry, so lookups for that type return null, which filterRegEntities treats as
     * an unknown id.
     */
    private Map<String, Map<Object, DynamicObject>> buildEntityNumAndBillIdAndEntityMap(Map<String, List<Long>> entityNumAndBillIdsMap) {
        if (ObjectUtils.isEmpty(entityNumAndBillIdsMap)) {
            return Collections.emptyMap();
        }
        Map<String, Map<Object, DynamicObject>> entityNumAndBillIdAndEntityMap = new HashMap<>(entityNumAndBillIdsMap.size());
        for (Entry<String, List<Long>> entry : entityNumAndBillIdsMap.entrySet()) {
            String entityNum = entry.getKey();
            if (StringUtils.isEmpty(entityNum)) {
                continue;
            }
            List<Long> billIds = entry.getValue();
            if (ObjectUtils.isEmpty(billIds)) {
                continue;
            }
            // 履约单的dataEntityType
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
            // 履约单的dataEntity
            Set<DynamicObject> billSet = new HashSet<>(billIds.size());
            // Ids are loaded in chunks of 500, so 1200 ids take calls of 500, 500 and 200.
            List<List<Long>> partitionList = partition(billIds, 500);
            for (List<Long> partition : partitionList) {
                DynamicObject[] entityArr = BusinessDataServiceHelper.load(partition.toArray(),
                        (DynamicObjectType) dataEntityType);
                Collections.addAll(billSet, entityArr);
            }
            Map<Object, DynamicObject> entityMap = billSet.stream()
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            entityNumAndBillIdAndEntityMap.put(entityNum, entityMap);
        }
        return entityNumAndBillIdAndEntityMap;
    }

    /**
     * 将数组按大小分区，每份给定的大小Size，
     * ​ * 将原集合list=[1,2,3,4,5,6,7,8,9]分割
     * ​ * 若要按每份3个元素的大小分割成子集的话，
     * ​ * 输出结果为SubLists = [[1,2,3], [4,5,6], [7,8,9]]
     */
    public static <T> List<List<T>> partition(List<T> originalList, int batchSize) {
        // Returns subList views backed by originalList, not copies; a null list gives an empty
        // result.
        List<List<T>> result = new ArrayList<>(16);

        if (originalList == null) {
            return result;
        }

        // A batch size of zero throws ArithmeticException here. Example: 250 items in batches of
        // 100 give number 2 and remainder 50, so the sublists cover [0,100), [100,200) and
        // [200,250); an empty list gives no sublists.
        int remainder = originalList.size() % batchSize;
        int number = originalList.size() / batchSize;
        int i = 0;
        for (; i < number; i++) {
            List<T> value = originalList.subList(i * batchSize, (i + 1) * batchSize);
            result.add(value);
        }

        if (remainder > 0) {
            List<T> value = originalList.subList(number * batchSize, originalList.size());
            result.add(value);
        }

        return result;
    }

    /**
     * Collects the distinct bill ids that the records' qualifying payment entries reference, split
     * by the two performance entity types. A null or empty input gives an immutable empty map. A
     * cas_paybill entry whose core entity is neither type is counted under neither.
     */
    private Map<String, List<Long>> buildEntityNumAndBillIdsMap(List<DynamicObject> dataEntities) {
        if (dataEntities == null || dataEntities.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String, List<Long>> entityNumAndBillIdsMap = new HashMap<>(dataEntities.size());

        // mscon_performplanin 履约单的id集合
        Set<Long> inBillIds = new HashSet<>(16);
        // mscon_performplanout 履约单的id集合
        Set<Long> outBillIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection paymentEntry = dataEntity.getDynamicObjectCollection("paymententry");
            if (ObjectUtils.isEmpty(paymentEntry)) continue;
            for (DynamicObject entryRow : paymentEntry) {
                String srcBillEntity = entryRow.getString("srcbillentity");
                String coreBillEntity = entryRow.getString("corebillentity");
                if (CAS_PAYBILL.equals(srcBillEntity) || (StringUtils.isNotEmpty(coreBillEntity) && validSrcBillEntities.contains(coreBillEntity))) {
                    long billId = entryRow.getLong("corebillid");
                    if ("mscon_performplanin".equals(coreBillEntity)) {
                        inBillIds.add(billId);
                    } else if ("mscon_performplanout".equals(coreBillEntity)) {
                        outBillIds.add(billId);
                    }
                }
            }
        }
        // Both keys are always added, possibly with empty lists; the lists come from HashSets, so
        // their order is unspecified.
        entityNumAndBillIdsMap.put("mscon_performplanin", new ArrayList<>(inBillIds));
        entityNumAndBillIdsMap.put("mscon_performplanout", new ArrayList<>(outBillIds));
        return entityNumAndBillIdsMap;
    }

    /**
     * Returns true to add, false to subtract, and null when no direction applies. Register type B
     * adds on the PAY direction and subtracts on REC, while register type A does the reverse. Any
     * other register type or pay direction is logged and yields null.
     */
    private Boolean isAddByRegisterTypeAndPayDirect(String registerType, String payDirect) {
        boolean isAdd;
        if ("B".equals(registerType)) {
            if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                isAdd = true;
            } else if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                isAdd = false;
            } else {
                LOGGER.info("calculate isAdd exception: payDirect is " + payDirect);
                return null;
            }
        } else if ("A".equals(registerType)) {
            if (PayDirectEnum.REC.getValue().equals(payDirect)) {
                isAdd = true;
            } else if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
                isAdd = false;
            } else {
                LOGGER.info("calculate isAdd exception: payDirect is " + payDirect);
                return null;
            }
        } else {
            LOGGER.info("calculate isAdd exception: registerType is " + registerType);
            return null;
        }
        return isAdd;
    }
}
