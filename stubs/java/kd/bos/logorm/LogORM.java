/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;

/**
 * Writes log entities; a failed write throws.
 */
public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objects) {
        save(objects);
    }

    public void update(List<DynamicObject> objects) {
        save(objects);
    }

    private void save(List<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return;
        }
        OperationResult result = EntityStore.save(objects.get(0).getDynamicObjectType().getName(),
                objects.toArray(new DynamicObject[0]));
        if (!result.isSuccess()) {
            throw new KDException(result.getMessage());
        }
    }
}
