// Stands in for the platform's operation service: runs an operation that the entity's metadata defines.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationRunner;

public class OperationServiceHelper {
    /** Runs the operation on these bills; they are the ones changed and saved. */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationRunner.run(operationKey, entityName, dataEntities, option);
    }

    /** Loads the stored bills of these ids and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids,
                                                 OperateOption option) {
        return OperationRunner.run(operationKey, entityName, ids, option);
    }
}
