/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A boolean, stored as '1' or '0'.
 */
public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name, String column) {
        super(name, column);
    }
}
