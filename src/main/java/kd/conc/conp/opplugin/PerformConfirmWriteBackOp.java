/*
 * Amount changes from perform confirmation bills are written back onto their source perform bills
 * while those bills are held under distributed locks. beforeExecuteOperationTransaction finds the
 * source bills, locks them by id and computes a pair of per-entry amount differences.
 * endOperationTransaction adds those differences to the source bills' object and perform entries,
 * saves them and releases the locks. The three instance fields carry this state between the two
 * callbacks, so the callbacks must run in that order on the same instance. Save, submit and delete
 * move the related-confirm amounts, and audit and unaudit move the confirmed amounts.
 */
package kd.conc.conp.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.helper.LockHelper;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conp.business.helper.MsconLockHelper;
import kd.conc.conp.business.helper.PerformConfirmHelper;
import kd.conc.conp.validator.PerformConfirmWriteBackValidator;

public class PerformConfirmWriteBackOp extends AbstractOperationServicePlugIn {
  /**
   * These bills are loaded before the transaction, then edited in memory and saved in
   * endOperationTransaction.
   */
  private DynamicObject[] sourcePerformBills;
  /**
   * These locks are keyed by source bill id; they are released in endOperationTransaction, or
   * directly when a step before the transaction fails.
   */
  private List<DLock> lockList;
  /**
   * This pair is computed once per operation and read only by updateSourceBill.
   */
  private Pair<Map<Long, BigDecimal>, Map<Long, BigDecimal>> sourceEntryIdToDiffConfirmAmountPair;
  private static final Log LOGGER = LogFactory.getLog(PerformConfirmWriteBackOp.class);

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    //已确认金额
    e.getFieldKeys().add("confirmamount");
    //已确认费用
    e.getFieldKeys().add("confirmedamount");
    //源单行ID(合同台账对象分录行ID)
    e.getFieldKeys().add("sourcebilldentryid");
    //关联履约计划行ID
    e.getFieldKeys().add("sourcebillpentryid");
    //关联单据实体
    e.getFieldKeys().add("sourcebillentity");
    //关联单据ID
    e.getFieldKeys().add("sourcebillid");
    //关联单据编号
    e.getFieldKeys().add("billno");
    //源单分录序号(合同台账对象分录行序号)
    e.getFieldKeys().add("sourcebilldentryseq");
    //关联履约计划分录顺序
    e.getFieldKeys().add("sourcebillpentryseq");
    //结算币
    e.getFieldKeys().add("settlecurrency");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new PerformConfirmWriteBackValidator());
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);

    // With no source bills the method returns before locking or computing anything, and
    // endOperationTransaction then takes its early-return path.
    sourcePerformBills = PerformConfirmHelper.listSourcePerformBill(e.getDataEntities());
    if (ObjectUtils.isEmpty(sourcePerformBills))
      return;


    Set<Long> sourceBillIds = Arrays.stream(sourcePerformBills)
        .map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    lockList = MsconLockHelper.createPerformDLocks(sourceBillIds, true);
    try {
      // If locking fails, the whole lock list is passed to unDLocks, the cause is only logged, and
      // the user gets a try-again message.
      LockHelper.tryDLocks(lockList, null);
    }catch (Exception exception){
      LOGGER.info("PerformConfirmWriteBackOp beforeExecuteOperationTransaction error", exception);
      LockHelper.unDLocks(lockList);
      throw new KDBizException(ResManager.loadKDString("反写履约单异常，请稍后再试。", "PerformConfirmWriteBackOp_0", "conc-conp"));
    }

    // The key holds object entry ids mapped to amount differences. The value holds perform plan
    // entry ids mapped to amount differences. If this fails, endOperationTransaction is not
    // reached, so the locks are released here.
    try {
      sourceEntryIdToDiffConfirmAmountPair =
          PerformConfirmHelper.getSourceEntryIdToDiffConfirmAmountPair(e.getDataEntities(),
              e.getOperationKey());
    } catch (RuntimeException exception) {
      LockHelper.unDLocks(lockList);
      throw exception;
    }
  }


  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);

    // Either an empty source list or an empty difference pair skips all updates, and the locks are
    // still released.
    if (ObjectUtils.isEmpty(sourcePerformBills)
        || ObjectUtils.isEmpty(sourceEntryIdToDiffConfirmAmountPair))
      // 源单据或差异确认金额为空时，解锁并返回
    {
      LockHelper.unDLocks(lockList);
      return;
    }

    // Updating and saving share one try block: any failure in either step becomes the same
    // try-again message, and finally releases the locks whether or not the save succeeded.
    try {
      updateSourceBill(sourcePerformBills, sourceEntryIdToDiffConfirmAmountPair,
          e.getOperationKey());
      SaveServiceHelper.save(sourcePerformBills);
    }catch (Exception exception){
      LOGGER.info("PerformConfirmWriteBackOp endOperationTransaction error", exception);
      throw new KDBizException(ResManager.loadKDString("反写履约单异常，请稍后再试。", "PerformConfirmWriteBackOp_0", "conc-conp"));
    }finally {
      LockHelper.unDLocks(lockList);
    }
  }

  /**
   * For each source bill, every object entry and perform entry row looks up its own id in the
   * matching map, adds the difference (zero if absent), and rounds HALF_UP to the settlement
   * currency precision; for example, with precision 2, 100.00 plus 12.345 gives 112.345, which is
   * stored as 112.35.
   */
  private void updateSourceBill(DynamicObject[] sourceBills,
      Pair<Map<Long, BigDecimal>, Map<Long, BigDecimal>> sourceEntryIdToConfirmAmountPair,
      String operationKey) {
    Map<Long, BigDecimal> sourceObjectEntryIdToConfirmAmountMap =
        sourceEntryIdToConfirmAmountPair.getKey();
    Map<Long, BigDecimal> sourcePlanEntryIdToConfirmAmountMap =
        sourceEntryIdToConfirmAmountPair.getValue();

    for (DynamicObject sourceBill : sourceBills) {
      // 结算币种精度
      int precision = sourceBill.getInt("settlecurrency.amtprecision");

      DynamicObjectCollection sourceBillObjectEntries =
          sourceBill.getDynamicObjectCollection("objectentry");
      DynamicObjectCollection sourceBillPerformEntries =
          sourceBill.getDynamicObjectCollection("performentry");
      for (DynamicObject objectEntryRow : sourceBillObjectEntries) {
        long entryId = objectEntryRow.getLong("id");
        // Operation keys outside these five lists change no amounts, yet endOperationTransaction
        // still saves the bills.
        if (Arrays.asList("save", "submit", "delete").contains(operationKey)) {
          BigDecimal relatedConfirmAmount =
              objectEntryRow.getBigDecimal("objrelatedconfirmamount");
          // A row with no difference is still set, to its old value rescaled to the precision.
          objectEntryRow.set("objrelatedconfirmamount",
              relatedConfirmAmount
                  .add(sourceObjectEntryIdToConfirmAmountMap.getOrDefault(entryId, BigDecimal.ZERO))
                  .setScale(precision, RoundingMode.HALF_UP)//四舍五入
          );
        }

        if (Arrays.asList("audit", "unaudit").contains(operationKey)) {
          BigDecimal confirmedAmount = objectEntryRow.getBigDecimal("objconfirmedamount");
          objectEntryRow.set("objconfirmedamount", confirmedAmount
              .add(sourceObjectEntryIdToConfirmAmountMap.getOrDefault(entryId, BigDecimal.ZERO))
              .setScale(precision, RoundingMode.HALF_UP)//四舍五入
          );
        }
      }

      // Perform entry rows use the plan-entry map, which is kept apart from the object-entry map,
      // so the ids of the two entry kinds never mix.
      for (DynamicObject performEntryRow : sourceBillPerformEntries) {
        long entryId = performEntryRow.getLong("id");
        if (Arrays.asList("save", "submit", "delete").contains(operationKey)) {
          BigDecimal relatedConfirmAmount =
              performEntryRow.getBigDecimal("relatedconfirmamount");
          performEntryRow.set("relatedconfirmamount",
              relatedConfirmAmount
                  .add(sourcePlanEntryIdToConfirmAmountMap.getOrDefault(entryId, BigDecimal.ZERO)).setScale(precision,
                      RoundingMode.HALF_UP));
        }

        if (Arrays.asList("audit","unaudit").contains(operationKey)){
          BigDecimal confirmedAmount = performEntryRow.getBigDecimal("confirmedamount");
          performEntryRow.set("confirmedamount",
              confirmedAmount
                  .add(sourcePlanEntryIdToConfirmAmountMap.getOrDefault(entryId, BigDecimal.ZERO)).setScale(precision,
                      RoundingMode.HALF_UP));
        }
      }
    }
  }
}
