// Stand-in for the host platform's operation result (kd.bos), written for this build.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private int billCount;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /** Errors and warnings: the validators' and those added by the caller. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
