/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A date and time: a TIMESTAMP column.
 */
public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String column) {
        super(name, column);
    }
}
