// Stand-in for what the host platform's operation events share (kd.bos), written for this build.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation's key and the data entities it runs on, as every operation event carries them. */
abstract class OperationEventArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
