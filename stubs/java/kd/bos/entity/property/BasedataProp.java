/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A reference to base data: the column holds the referenced id.
 */
public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String column) {
        super(name, column);
    }
}
