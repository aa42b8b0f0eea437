// Stand-in for the host platform's operation result: the ids that went through and the errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? null : "操作失败，共 " + errors.size() + " 条错误。";
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
}
