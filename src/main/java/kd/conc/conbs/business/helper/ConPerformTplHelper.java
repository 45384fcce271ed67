/*
 * Keeps perform bills and their source contracts in step. The head perform status is derived from
 * paid versus total amount and copied to the entry stages; a contract is performed only when every
 * perform bill sourced from it is performed. The same entry/status pairs drive both copying
 * statuses down and checking that all rows are finished. Smaller helpers copy the bill's user into
 * entry rows, pick the default settlement org and read the contract type's register-by-row flag.
 */
package kd.conc.conbs.business.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.common.enums.PerformStatus;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 履约计划模板帮助类
 */
public class ConPerformTplHelper {
    /**
     * 合同台账实体编码
     */
    private static final String CONTRACT_ENTITY = "mscon_contract";

    /**
     * 分录标识及其阶段状态字段
     */
    private static final String[][] ENTRY_STATUS_FIELDS = {
            {"performentry", "performentrystatus"},
            {"objectentry", "objectentrystatus"},
            {"issueentry", "issueentrystatus"}};

    /**
     * 各分录阶段状态跟随表头履约状态
     *
     * @param dataEntity 履约单
     */
    public static void updateEntryStatusByHead(DynamicObject dataEntity) {
        // Every row of all three entries gets the head status as it stands, overwriting any
        // row-level status.
        String performStatus = dataEntity.getString("performstatus");
        for (String[] entryStatusField : ENTRY_STATUS_FIELDS) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryStatusField[0])) {
                row.set(entryStatusField[1], performStatus);
            }
        }
    }

    /**
     * 源单为合同台账时返回源合同id，否则返回null
     *
     * @param dataEntity 履约单
     * @return 源合同id
     */
    public static Long getSrcContractId(DynamicObject dataEntity) {
        // Only a contract source yields an id; the id can be 0 when srcbillid is unset, which
        // updatePerformAndContractStatus filters out.
        if (CONTRACT_ENTITY.equals(dataEntity.getString("srcbillentity"))) {
            return dataEntity.getLong("srcbillid");
        }
        return null;
    }

    /**
     * 按累计已结算金额更新履约状态并保存，源合同的履约状态随其全部履约单更新
     *
     * @param dataEntities 履约单
     */
    public static void updatePerformAndContractStatus(DynamicObject[] dataEntities) {
        // One set of contract ids is collected across all the given bills.
        Set<Long> contractIds = new HashSet<>(dataEntities.length << 1);
        String performEntity = null;
        for (DynamicObject dataEntity : dataEntities) {
            // The entity name is taken from each bill, and the last one is used for the contract
            // query, so all bills are expected to be of the same entity.
            performEntity = dataEntity.getDataEntityType().getName();
            // 已结算金额达到总金额为履约完成，否则为履约中
            boolean isPerformed = !BigDecimalUtil.lessThan(dataEntity.getBigDecimal("paidallamount"),
                    dataEntity.getBigDecimal("totalallamount"));
            // Finisher and finish time are stamped only when a bill moves into performed, so
            // calling this again on a performed bill keeps the first stamp.
            if (isPerformed && !PerformStatus.PERFORMED.getValue().equals(dataEntity.getString("performstatus"))) {
                dataEntity.set("performfinisher", RequestContext.get().getCurrUserId());
                dataEntity.set("performfinishtime", new Date());
            }
            dataEntity.set("performstatus", isPerformed ? PerformStatus.PERFORMED.getValue() : PerformStatus.PERFORMING.getValue());
            Long contractId = getSrcContractId(dataEntity);
            if (contractId != null && contractId != 0L) {
                contractIds.add(contractId);
            }
        }
        // Saving comes before the contract query so that the query sees the statuses just set on
        // these bills.
        SaveServiceHelper.save(dataEntities);
        if (contractIds.isEmpty()) {
            return;
        }
        // 合同的全部履约单都已履约完成时合同履约完成，否则履约中
        DynamicObjectCollection plans = QueryServiceHelper.query(performEntity, "srcbillid,performstatus",
                new QFilter[]{new QFilter("srcbillentity", "=", CONTRACT_ENTITY), new QFilter("srcbillid", "in", contractIds)});
        Set<Long> performingContractIds = new HashSet<>(contractIds.size() << 1);
        for (DynamicObject plan : plans) {
            if (!PerformStatus.PERFORMED.getValue().equals(plan.getString("performstatus"))) {
                performingContractIds.add(plan.getLong("srcbillid"));
            }
        }
        // Only the contracts collected above are loaded; a contract whose bills are all performed
        // is set to performed.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(CONTRACT_ENTITY, "id,performstatus",
                new QFilter[]{new QFilter("id", "in", contractIds)});
        for (DynamicObject contract : contracts) {
            contract.set("performstatus", performingContractIds.contains(contract.getLong("id"))
                    ? PerformStatus.PERFORMING.getValue() : PerformStatus.PERFORMED.getValue());
        }
        SaveServiceHelper.save(contracts);
    }

    /**
     * 将单据负责人带入分录的执行用户
     *
     * @param dataEntity 履约单
     * @param entryName  分录标识
     * @param userField  分录执行用户字段
     */
    public static void updateEntryUser(DynamicObject dataEntity, String entryName, String userField) {
        // The same user object, possibly null, is set on every row of the entry.
        DynamicObject user = dataEntity.getDynamicObject("user");
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryName)) {
            row.set(userField, user);
        }
    }

    /**
     * 履约组织的默认结算组织
     *
     * @param performOrg 履约组织
     * @return 默认结算组织id，没有时为0
     */
    public static long getDefaultSettleOrgId(DynamicObject performOrg) {
        if (performOrg == null) {
            return 0L;
        }
        // No fallback to the org itself, and a disabled settlement org counts as none; both give
        // 0.
        Map<String, Object> settleOrg = OrgHelper.getDefaultAccountOrgIdByOrgId(performOrg.getLong("id"), Boolean.FALSE, Boolean.TRUE);
        if (settleOrg == null || settleOrg.get("id") == null) {
            return 0L;
        }
        return (Long) settleOrg.get("id");
    }

    /**
     * 履约计划、标的明细、关键事项的各行是否都已履约完成
     *
     * @param dataEntity 履约单
     * @return 是否全部完成
     */
    public static boolean isAllEntryPerformFinish(DynamicObject dataEntity) {
        // An entry with no rows does not block; a bill with no rows in any entry counts as
        // finished.
        for (String[] entryStatusField : ENTRY_STATUS_FIELDS) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryStatusField[0])) {
                if (!PerformStatus.PERFORMED.getValue().equals(row.getString(entryStatusField[1]))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 合同类型是否启用按计划行登记
     *
     * @param dataEntity 履约单
     * @return 是否按计划行登记
     */
    public static boolean isRegisterByRow(DynamicObject dataEntity) {
        // A bill without a contract type is not registered by row.
        DynamicObject contType = dataEntity.getDynamicObject("conttype");
        return contType != null && contType.getBoolean("registerbyrow");
    }
}
