/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
