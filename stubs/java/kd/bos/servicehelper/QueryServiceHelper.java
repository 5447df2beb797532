/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries: fields are comma-separated properties; orderBy names properties, each optionally
 * followed by "desc".
 */
public class QueryServiceHelper {

    /**
     * @param top the most ids, or -1 for all
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return EntityStore.select(entity, "id", filters, orderBy, top).stream().map(o -> o.get("id"))
                .collect(Collectors.toList());
    }

    /**
     * @return the first row, or null when none matches
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.select(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityStore.type(entity));
        rows.addAll(EntityStore.select(entity, fields, filters, null, -1));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.dataSet(entity, fields, filters, orderBy);
    }
}
