// Stand-in for the host platform's operation plug-in base (kd.bos), written for this build.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/** Events in the order OperationServiceHelper.executeOperate raises them. */
public abstract class AbstractOperationServicePlugIn {
    protected OperateOption operateOption = OperateOption.create();

    public OperateOption getOption() {
        return operateOption;
    }

    public void setOption(OperateOption option) {
        this.operateOption = option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
