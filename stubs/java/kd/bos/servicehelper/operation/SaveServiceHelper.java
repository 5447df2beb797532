/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    /**
     * An object without id gets a new one; a failed object is reported in the result.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return EntityStore.save(entity, objects);
    }
}
