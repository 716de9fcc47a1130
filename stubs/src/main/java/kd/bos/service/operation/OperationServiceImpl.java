// Stand-in for the host platform's local operation service (kd.bos), written for this build.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {
    /** Runs the operation on the entity that the data entities belong to. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, dataEntities[0].getDataEntityType().getName(),
                dataEntities, option);
    }
}
