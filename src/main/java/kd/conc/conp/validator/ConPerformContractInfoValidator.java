/*
 * Checks performance bills against the source contract they were created from, for the submit,
 * audit and bizchange operations only. Bills are grouped by source contract id, and all referenced
 * contracts are read in one query. Each contract row is then checked against its group of bills.
 * Submit rejects bills whose contract is in status A and compares three header totals with the
 * contract's, audit rejects any contract status other than C, and bizchange rejects contracts
 * whose change status is B.
 */
package kd.conc.conp.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.ConPerformTplHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;

/**
 * 源合同相关信息校验器
 *
 */
public class ConPerformContractInfoValidator extends AbstractValidator {
    /**
     * Declares the bill fields the checks read: the source type and id used to find the contract,
     * and the three totals compared on submit.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = new HashSet<>();
        // 源单类型
        properties.add("srcbillentity");
        // 源单id
        properties.add("srcbillid");
        // 价税合计
        properties.add("totalallamount");
        // 金额
        properties.add("totalamount");
        // 税金
        properties.add("totaltaxamount");
        return properties;
    }

    @Override
    public void validate() {
        checkSrcContractInfo();
    }

    /**
     * 校验合同状态
     * 校验总金额
     */
    private void checkSrcContractInfo() {
        String operateKey = this.getOperateKey();

        boolean isSubmit = false, isAudit = false, isBizChange = false;
        String conStatusMessageTemp;
        // The operate key selects both the check and its message template; any other operation
        // returns before any query, so no error is added.
        switch (operateKey) {
            case "submit":
                isSubmit = true;
                conStatusMessageTemp = ResManager.loadKDString("%1$s“%2$s”单据状态为暂存，不允许提交。", "ConPerformContractInfoValidator_0", "conc-conp");
                break;
            case "audit":
                isAudit = true;
                conStatusMessageTemp = ResManager.loadKDString("%1$s“%2$s”单据状态为%3$s，不允许审核。", "ConPerformContractInfoValidator_1", "conc-conp");
                break;
            case "bizchange":
                isBizChange = true;
                conStatusMessageTemp = ResManager.loadKDString("%1$s“%2$s”变更状态为变更中，不允许变更。", "ConPerformContractInfoValidator_2", "conc-conp");
                break;
            default:
                return;
        }

        // 合同实体编码
        final String contractEntityNumber = "mscon_contract";
        // 源单据状态-已提交
        String submitDisplayName = ResManager.loadKDString("已提交", "ConPerformContractInfoValidator_3", "conc-conp");
        // 源单据状态-暂存
        String editDisplayName = ResManager.loadKDString("暂存", "ConPerformContractInfoValidator_4", "conc-conp");

        // 合同id 作为key的履约单数据
        Map<Long, List<ExtendedDataEntity>> srcConIdMap = new HashMap<>(dataEntities.length << 1);

        // 按源合同id分组
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            Long srcContractId = ConPerformTplHelper.getSrcContractId(entity);
            // Bills without a source contract (a null or 0 id) take part in no check here.
            if (srcContractId == null || srcContractId == 0L) {
                continue;
            }
            // Several bills may share one contract, so each id maps to a list; the contract is
            // queried once and its errors reach the whole list.
            List<ExtendedDataEntity> list = srcConIdMap.computeIfAbsent(srcContractId, key -> new ArrayList<>());
            list.add(dataEntity);
        }

        // With no contract ids there is nothing to query, so the method ends here.
        if (srcConIdMap.isEmpty()) {
            return;
        }

        // 查询合同
        QFilter filter = new QFilter("id", "in", srcConIdMap.keySet());
        // Only these fields are read; billstatus, changestatus and the three totals drive the
        // checks below.
        DynamicObjectCollection contracts = QueryServiceHelper.query(contractEntityNumber,
                "id,billno,billstatus,changestatus,totalallamount,totaltaxamount,totalamount", filter.toArray());

        if (contracts == null) {
            return;
        }

        // 获取合同实体类型，属性定义
        DynamicObjectType dynType = BusinessDataServiceHelper.newDynamicObject(contractEntityNumber).getDynamicObjectType();
        // The new, empty contract object is used only to reach the entity type, whose localized
        // name fills the first placeholder of each message and whose properties name a differing
        // total.
        String contractEntityDisplayName = dynType.getDisplayName().getLocaleValue();

        // 校验
        for (DynamicObject contract : contracts) {
            long contractId = contract.getLong("id");
            String conNumber = contract.getString("billno");
            String conStatus = contract.getString("billstatus");
            String conChangeStatus = contract.getString("changestatus");

            // On submit, the status error and the amount checks are independent, so one bill on a
            // contract in status A may collect up to four messages.
            if (isSubmit) {
                List<ExtendedDataEntity> extendedDataEntities = srcConIdMap.get(contractId);
                if (extendedDataEntities == null) {
                    continue;
                }
                // 状态校验
                if ("A".equals(conStatus)) {
                    this.batchError(extendedDataEntities, String.format(conStatusMessageTemp, contractEntityDisplayName, conNumber));
                }
                // 金额校验
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    // 价税合计
                    this.compareTotalAmount(extendedDataEntity, "totalallamount", contract, "totalallamount", dynType);
                    // 金额
                    this.compareTotalAmount(extendedDataEntity, "totalamount", contract, "totalamount", dynType);
                    // 税金
                    this.compareTotalAmount(extendedDataEntity, "totaltaxamount", contract, "totaltaxamount", dynType);
                }
            } else if (isAudit && !"C".equals(conStatus)) {
                // Example: a contract in status A puts the draft name in the third placeholder,
                // while any other status that is not C, such as B, is reported with the submitted
                // name.
                this.batchError(srcConIdMap.get(contractId),
                        String.format(conStatusMessageTemp, contractEntityDisplayName, conNumber, "A".equals(conStatus) ? editDisplayName : submitDisplayName));
            } else if (isBizChange && "B".equals(conChangeStatus)) {
                // Change status B blocks bizchange for every bill of that contract; this template
                // has only two placeholders.
                this.batchError(srcConIdMap.get(contractId), String.format(conStatusMessageTemp, contractEntityDisplayName, conNumber));
            }
        }
    }

    /**
     * 比较合同与履约单总金额(合计值)，是否一致
     *
     * @param extendedDataEntity    履约单数据包
     * @param performPropertyName   履约单上属性名
     * @param contract              合同数据
     * @param contractPropertyName  合同上的属性名
     * @param dynType               合同实体类型，属性取属性显示名称
     */
    private void compareTotalAmount(ExtendedDataEntity extendedDataEntity,
                                    String performPropertyName,
                                    DynamicObject contract,
                                    String contractPropertyName,
                                    DynamicObjectType dynType) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        // The contract value comes first and the bill value second; when notEquals reports a
        // difference, the message names the bill's field, the contract entity and the contract's
        // field, and is added to this bill only.
        if (BigDecimalUtil.notEquals(contract.getBigDecimal(contractPropertyName), entity.getBigDecimal(performPropertyName))) {
            String compareTotalAmountMessageTemp = ResManager.loadKDString("%1$s与%2$s的%3$s不一致，请修改。", "ConPerformContractInfoValidator_5", "conc-conp");
            DynamicProperty property = dynType.getProperty(contractPropertyName);
            String message = String.format(compareTotalAmountMessageTemp,
                    DynamicObjectHelper.getPropertyDisplayName(entity, performPropertyName),
                    dynType.getDisplayName().getLocaleValue(),
                    property == null ? null : property.getDisplayName().getLocaleValue());
            addErrorMessage(extendedDataEntity, message);
        }
    }

    /**
     * 批量为dataEntity添加错误信息
     *
     * @param extendedDataEntities dataEntity
     * @param message              错误信息
     */
    private void batchError(List<ExtendedDataEntity> extendedDataEntities, String message) {
        // srcConIdMap.get returns null for a contract row whose id is not a key, and a null list
        // adds nothing.
        if (extendedDataEntities == null) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            addErrorMessage(extendedDataEntity, message);
        }
    }
}
