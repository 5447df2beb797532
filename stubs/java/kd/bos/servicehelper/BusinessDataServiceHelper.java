/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads entities with all their properties and entry rows.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.select(entity, null, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /**
     * @return the first match, or null when none
     */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.select(entity, null, filters, null, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(entity, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityStore.type(entity));
    }
}
