/*
 * Helpers for the receipt and payment register bill. calcTotalAmount totals the amounts on the
 * payment entry rows and stores the sum in the header amount field. invokeWriteBack runs a save on
 * a batch of registers, then runs a write-back, but only for the registers whose save succeeded.
 * The two methods share no state.
 */
package kd.conc.conp.business.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.conc.conbs.common.utils.BigDecimalUtil;
import kd.conc.conp.common.consts.RcptPayRegisterConst;

public class RcptPayRegisterHelper {

    /**
     * The register amount is the plain sum of every payment row's amount. For example, rows of 100
     * and 50.5 give 150.5. Each value passes through BigDecimalUtil.getNotNull before it is added.
     */
    public static void calcTotalAmount(DynamicObject registerEntity) {
        DynamicObjectCollection entry = registerEntity.getDynamicObjectCollection(RcptPayRegisterConst.PAYMENT_ENTRY);
        // With no payment entry collection, the header amount is left untouched. An empty
        // collection instead sets it to zero.
        if (entry == null) {
            return;
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            totalAmount = totalAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal(RcptPayRegisterConst.RCPT_PAY_AMOUNT)));
        }

        registerEntity.set(RcptPayRegisterConst.REGISTER_AMOUNT, totalAmount);
    }

    public static List<Object> invokeWriteBack(List<DynamicObject> registerEntities) {
        // Saving comes first so that the write-back can address the bills by their saved primary
        // keys.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", RcptPayRegisterConst.BILL_NAME, registerEntities.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        // If no bill saved, nothing is written back, and the caller gets an empty list instead of
        // null.
        if(successPkIds == null || successPkIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The result holds only the ids that passed both the save and the write-back.
        return OperationServiceHelper.executeOperate("writeback", RcptPayRegisterConst.BILL_NAME, successPkIds.toArray(new Object[0]), OperateOption.create()).getSuccessPkIds();
    }
}
