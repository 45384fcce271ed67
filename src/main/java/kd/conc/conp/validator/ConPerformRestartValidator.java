/*
 * Blocks restarting performance bills whose source contract is closed. Bills that point at a
 * contract through their source type and a nonzero source id are grouped by contract id. One
 * data-set query then returns only those contracts whose status is the closed status, and every
 * bill of each returned contract gets the same error. The DataSet is closed both on the
 * early-return path and after the loop.
 */
package kd.conc.conp.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.enums.ContractStatus;

/**
 * 履约单重启校验:合同状态为已关闭，不允许重启
 *
 */
public class ConPerformRestartValidator extends AbstractValidator {
    /**
     * 合同实体编码
     */
    private static final String CONTRACT_ENTITY_NUMBER = "mscon_contract";

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>();
        // 源单类型
        properties.add("srcbillentity");
        // 源单id
        properties.add("srcbillid");
        return properties;
    }

    @Override
    public void validate() {
        // 合同id Map
        Map<Long, List<ExtendedDataEntity>> contractIdMap = new HashMap<>(dataEntities.length << 1);

        // 收集所有合同id，值为对应DataEntity列表(同一合同可有多张履约单)
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String srcBillEntity = entity.getString("srcbillentity");
            long srcBillId = entity.getLong("srcbillid");
            // Both conditions must hold: a zero id, or any source type other than the contract
            // entity, leaves the bill unchecked.
            if (srcBillId != 0L) {
                if (CONTRACT_ENTITY_NUMBER.equals(srcBillEntity)) {
                    contractIdMap.computeIfAbsent(srcBillId, key -> new ArrayList<>()).add(extendedDataEntity);
                }
            }
        }

        if (contractIdMap.isEmpty()) {
            return;
        }

        // 合同id不为0，且合同状态为已关闭的
        QFilter filter = new QFilter("id", "in", contractIdMap.keySet()).and("contstatus.id", "=", ContractStatus.CLOSED.getId());
        // The closed-status condition sits in the filter, so every returned row is an error case
        // and the loop needs no status test.
        DataSet contractEntities = QueryServiceHelper.queryDataSet("query_closecontract", CONTRACT_ENTITY_NUMBER,
                "id,contstatus", filter.toArray(), "");

        // An empty result is still an open DataSet, so it is closed before returning.
        if (contractEntities == null || !contractEntities.hasNext()) {
            if (contractEntities != null) {
                contractEntities.close();
            }
            return;
        }

        // 提示信息
        String contractStatusMessage = ResManager.loadKDString("合同状态为“已关闭”，不允许重启履约。", "ConPerformRestartValidator_0", "conc-conp");
        for (Row contractEntity : contractEntities) {
            // Returned ids come from the map's keys; the null guard covers any row whose id finds
            // no list.
            List<ExtendedDataEntity> extendedDataEntities = contractIdMap.get(contractEntity.getLong("id"));
            if (extendedDataEntities != null) {
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    addErrorMessage(extendedDataEntity, contractStatusMessage);
                }
            }
        }
        contractEntities.close();
    }
}
