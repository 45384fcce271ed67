/*
 * A receipt or payment register bill's operations load its status, amount, link and write-back
 * fields, and after the writeback operation's transaction step all its bills go to
 * RcptPayRegisterService.writeBackPerformBill. The links cover the core bill (entity, id, entry
 * id) and the source bill (entity, id, entry id), and the write-back status and failure reason
 * fields are loaded with them.
 */
package kd.conc.conp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conp.business.service.RcptPayRegisterService;

/**
 * 收付款登记操作插件
 *
 */
public class RcptPayRegisterOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(RcptPayRegisterOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields load for every operation that uses this plugin, not only writeback.
        List<String> fieldKeys = e.getFieldKeys();
        //状态
        fieldKeys.add("billstatus");
        //登记类型
        fieldKeys.add("registertype");
        //合同类型
        fieldKeys.add("conttype");
        //签收/支付金额
        fieldKeys.add("rcptpayramount");
        //是否预付
        fieldKeys.add("isprepay");
        //支付记录
        fieldKeys.add("paymententry");
        //关联实体代码
        fieldKeys.add("corebillentity");
        //关联单据内码
        fieldKeys.add("corebillid");
        //关联单据分录内码
        fieldKeys.add("corebillentryid");
        //源单实体标识
        fieldKeys.add("srcbillentity");
        //源单单据内码
        fieldKeys.add("srcbillid");
        //源单分录内码
        fieldKeys.add("srcbillentryid");
        //核销状态
        fieldKeys.add("overwb");
        //回写状态
        fieldKeys.add("wbstatus");
        //回写失败原因
        fieldKeys.add("wbfailreason");
        //创建时间
        fieldKeys.add("createtime");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only writeback triggers the service; other operation keys only get the extra fields
        // loaded.
        if ("writeback".equals(operationKey)) {
            // A new service is created per call and receives the whole batch at once.
            RcptPayRegisterService service = new RcptPayRegisterService();
            service.writeBackPerformBill(dataEntities);
        }
    }
}
