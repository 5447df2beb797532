/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

/**
 * Conditions on properties, all of which must hold: "=", "in", "&gt;=", "&lt;=" and the like.
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The SQL condition on the entity's table; its values are added to params. "in" takes a
     * collection or an array, and an empty one matches nothing.
     */
    public String toSql(DynamicObjectType type, List<Object> params) {
        List<String> sql = new ArrayList<>();
        for (Object[] condition : conditions) {
            String column = EntityStore.column(type, (String) condition[0]);
            String cp = (String) condition[1];
            Object value = condition[2];
            if ("in".equalsIgnoreCase(cp)) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                sql.add(values.isEmpty() ? "1 = 0"
                        : column + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
                params.addAll(values);
            } else {
                sql.add(column + " " + cp + " ?");
                params.add(value);
            }
        }
        return String.join(" AND ", sql);
    }
}
