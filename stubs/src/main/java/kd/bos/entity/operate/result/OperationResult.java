// Stands in for the platform's operation result: success ids (for a push, the saved target bills) and errors per bill.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean showMessage = true;

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(final Object pkValue, final String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return pkValue + ": " + message;
            }
        });
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The error messages joined by lines; empty when the operation succeeded. */
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (IOperateInfo error : errors) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(error.getMessage());
        }
        return message.toString();
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
