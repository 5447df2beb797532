/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An amount: a DECIMAL column.
 */
public class AmountProp extends DynamicProperty {

    public AmountProp(String name, String column) {
        super(name, column);
    }
}
