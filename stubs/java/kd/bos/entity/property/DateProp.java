/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A date: a DATE column.
 */
public class DateProp extends DynamicProperty {

    public DateProp(String name, String column) {
        super(name, column);
    }
}
