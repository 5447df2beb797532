/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /**
     * @return the error messages, joined with ";"
     */
    public String getMessage() {
        return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addErrorInfo(Object pk, String title, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
}
