/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A property of an entity and the column that stores it.
 */
public class DynamicProperty {

    private final String name;

    private final String column;

    public DynamicProperty(String name, String column) {
        this.name = name;
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }
}
