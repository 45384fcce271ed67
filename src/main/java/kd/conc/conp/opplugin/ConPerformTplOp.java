/*
 * Perform plan template operations are handled here: for each operation key the plugin widens the
 * fields loaded, registers validators and updates statuses during or after the operation
 * transaction. onPreparePropertys must load every field that the transaction and after-transaction
 * steps read for the same key, so a field newly used there must also be added there. Inside the
 * transaction, performstart, audit (only when the autopush option is "true") and updatestatus
 * rewrite statuses through ConPerformTplHelper, and save, submit and syncsubmit stamp the last
 * update user and time. After the transaction, performfinish and reperform act on the contract
 * ledger bills (mscon_contract) named by each template's srcbillentity and srcbillid.
 */
package kd.conc.conp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.FieldConvertServiceHelper;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.validator.MainPartMustInputValidator;
import kd.conc.conbs.validator.MustInputValidator;
import kd.conc.conp.validator.ConPerformContractInfoValidator;
import kd.conc.conp.validator.ConPerformRestartValidator;
import kd.conc.conp.validator.ConPerformSubmitValidator;
import kd.conc.conp.validator.ConPerformUnauditValidator;

/**
 * 履约计划模板的操作插件
 * 
 * */
public class ConPerformTplOp extends AbstractOperationServicePlugIn {

  /**
   * 按操作加载所需字段
    *
   * @param e
   */
  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {

    // The event may carry no list, so a new one is created and set back on the event; the
    // additions below only reach the load through that list.
    List<String> fieldKeys = e.getFieldKeys();
    final String key = (String)this.operateMeta.get("key");
    if (fieldKeys == null) {
      fieldKeys = new ArrayList<String>(8);
      e.setFieldKeys(fieldKeys);
    }
    // Keys not matched here still get the two last-update fields added after the switch.
    switch (key) {
      case "performstart": {
        fieldKeys.add("performstatus");
        fieldKeys.add("performentrystatus");
        fieldKeys.add("objectentrystatus");
        fieldKeys.add("issueentrystatus");
        fieldKeys.add("srcbillentity");
        fieldKeys.add("srcbillid");
        break;
      }
      case "performfinish": {
        fieldKeys.add("performstatus");
        fieldKeys.add("performentrystatus");
        fieldKeys.add("objectentrystatus");
        fieldKeys.add("issueentrystatus");
        fieldKeys.add("srcbillentity");
        fieldKeys.add("srcbillid");
        break;
      }
      case "audit": {
        fieldKeys.add("performstatus");
        fieldKeys.add("performentrystatus");
        fieldKeys.add("objectentrystatus");
        fieldKeys.add("issueentrystatus");
        break;
      }
      // updatestatus loads the widest set, including amount, finisher and perform-type fields and
      // the performentry entry, because only this key passes bills to
      // ConPerformTplHelper.updatePerformAndContractStatus.
      case "updatestatus": {
        fieldKeys.add("performstatus");
        fieldKeys.add("performentrystatus");
        fieldKeys.add("objectentrystatus");
        fieldKeys.add("issueentrystatus");
        fieldKeys.add("srcbillentity");
        fieldKeys.add("srcbillid");
        fieldKeys.add("conttype");
        fieldKeys.add("paidallamount");
        fieldKeys.add("totalallamount");
        fieldKeys.add("performfinisher");
        fieldKeys.add("performfinishtime");
        fieldKeys.add("performtype");
        fieldKeys.add("performentry");
        fieldKeys.add("paidamount");
        fieldKeys.add("performamount");
        break;
      }
      default:
        break;
    }
    // These two fields are added for every operation so that updateLastUpdateTime can set them on
    // save, submit and syncsubmit.
    fieldKeys.add("lastupdatetime");
    fieldKeys.add("lastupdateuser");
  }

  /**
   * 提交、审核和启停校验是否能执行成功
   *
   * @param e
   */
  @Override
  public void onAddValidators(final AddValidatorsEventArgs e) {
    final String key = (String)this.operateMeta.get("key");
    // The submit case has no break, so it runs on into the audit case: submit gets four
    // validators, including ConPerformContractInfoValidator, while audit and bizchange get only
    // the contract info check, and syncsubmit and syncaudit get only the two must-input checks.
    switch (key) {
      case "submit": {
        e.addValidator(new MustInputValidator(true));
        e.addValidator(new MainPartMustInputValidator(true));
        e.addValidator(new ConPerformSubmitValidator());
      }
      case "audit":
      case "bizchange": {
        e.addValidator(new ConPerformContractInfoValidator());
        break;
      }
      case "syncsubmit":
      case "syncaudit": {
        e.addValidator(new MustInputValidator(true));
        e.addValidator(new MainPartMustInputValidator(true));
        break;
      }
      case "unaudit":
      case "syncunaudit": {
        e.addValidator(new ConPerformUnauditValidator());
        break;
      }
      case "reperform": {
        e.addValidator(new ConPerformRestartValidator());
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
    // 履约计划模板的相关操作
    final String operationKey = e.getOperationKey();
    // Only one of these branches runs per key; the last-update stamping below is a separate check,
    // so save and submit skip every status step.
    if ("performstart".equals(operationKey)) {
      // 履约开始：根据表头状态更新各分录状态
      beginOfPerformStart(e.getDataEntities());
    }
    else if ("performfinish".equals(operationKey)) {
      beginOfPerformFinish(e.getDataEntities());
    }
    else if ("audit".equals(operationKey)) {
      // 审核：自动推送时更新履约状态
      beginOfAudit(e.getDataEntities());
    }
    else if ("updatestatus".equals(operationKey)) {
      // 更新合同台账和履约计划模板的状态。
      beginOfUpdateStatus(e.getDataEntities());
    }
    
    // The stamp is written before the bills are stored, so it is saved with the same operation.
    if ("save".equals(operationKey)
        || "submit".equals(operationKey)
        || "syncsubmit".equals(operationKey)) {
      updateLastUpdateTime(e.getDataEntities());
    }
  }

  @Override
  public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
    final String operationKey = e.getOperationKey();
    // Both branches reach other bills, the contract ledgers, rather than editing the templates
    // themselves.
    if ("performfinish".equals(operationKey)) {
      // 履约完成后对合同台账执行履约完成操作
      afterOfPerformFinish(e.getDataEntities());
    }
    else if ("reperform".equals(operationKey)){
      //重启履约时,对合同台账执行字段转换
      afterOfRestartPerform(e.getDataEntities());
    }
  }

  /**
   * The whole batch is passed at once, and the helper updates both template and contract statuses.
   */
  private void beginOfUpdateStatus(final DynamicObject[] dataEntities) {
    ConPerformTplHelper.updatePerformAndContractStatus(dataEntities);
  }

  /**
   * 自动推送时设置履约状态
   *
   * @param dataEntities
   */
  private void beginOfAudit(final DynamicObject[] dataEntities) {
    // With a null default, an absent option or any value other than exactly "true" leaves audit
    // without status changes; for example "TRUE" does nothing.
    final String isAutoPush = this.getOption().getVariableValue("autopush", null);
    if ("true".equals(isAutoPush)) {
      // The head status is set before updateEntryStatusByHead because that helper derives the
      // entry statuses from the head status.
      for (final DynamicObject dataEntity : dataEntities) {
        // 设置履约状态为履约中
        dataEntity.set("performstatus",
            PerformStatus.PERFORMING.getValue());
        // 更新其余各状态
        ConPerformTplHelper.updateEntryStatusByHead(dataEntity);
      }
    }
  }

  /**
   * 根据表头状态更新各分录状态
   *
   * @param dataEntities
   */
  private void beginOfPerformStart(final DynamicObject[] dataEntities) {
    // No option is checked here, unlike audit: every bill in the batch has its entry statuses
    // rebuilt from its current head status.
    for (final DynamicObject dataEntity : dataEntities) {
      ConPerformTplHelper.updateEntryStatusByHead(dataEntity);
    }
  }

  private void beginOfPerformFinish(final DynamicObject[] dataEntities) {
  }

  /**
   * Only templates whose srcbillentity is mscon_contract count; the set merges templates that
   * share one ledger, so each ledger id is converted once.
   */
  private void afterOfRestartPerform(DynamicObject[] dataEntities) {
    String applySourceEntity = "mscon_contract";
    // 过滤出源单据为 合同台账
    Set<Long> sourceIds = Arrays.stream(dataEntities)
        .filter(bill -> applySourceEntity.equals(bill.getString("srcbillentity")))
        // 如果有则收集源单据ID [合同台账ID]
        .map(bill -> bill.getLong("srcbillid")).collect(Collectors.toSet());
    // With no ledger-sourced templates the set is empty and no conversion call is made.
    if (!sourceIds.isEmpty()) {
      // 字段转换
      String flag = "signfinish";
      // The ledger ids are converted toward mscon_entitytpl using the flag "signfinish".
      FieldConvertServiceHelper.convert(sourceIds, applySourceEntity,
          "mscon_entitytpl", flag);
    }
  }


  /**
   * The filtering works as in afterOfRestartPerform, but here the ledgers' own performfinish
   * operation is run on all collected ids in one call, with a fresh default option.
   */
  private void afterOfPerformFinish(final DynamicObject[] dataEntities) {
    final String applySourceEntity = "mscon_contract";
    final String sourceOpKey = "performfinish";
    // 过滤出源单据为 合同台账
    Set<Long> sourceIds = Arrays.stream(dataEntities)
        .filter(bill -> applySourceEntity.equals(bill.getString("srcbillentity")))
        // 如果有则收集源单据ID [合同台账ID]
        .map(bill -> bill.getLong("srcbillid")).collect(Collectors.toSet());
    if (!sourceIds.isEmpty()) {
      // 调用合同台账执行操作
      OperationServiceHelper.executeOperate(sourceOpKey, applySourceEntity,
          sourceIds.toArray(), OperateOption.create());
    }
  }

  private void updateLastUpdateTime(final DynamicObject[] dataEntities) {
    // The user is loaded once and one Date is shared, so every bill in the batch gets the same
    // user and the same timestamp.
    DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
    Date now = new Date();
    for (DynamicObject entity : dataEntities) {
      entity.set("lastupdateuser", currentUser);
      entity.set("lastupdatetime", now);
    }
  }
}
