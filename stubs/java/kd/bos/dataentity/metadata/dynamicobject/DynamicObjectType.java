/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity's properties, read from its table.
 */
public class DynamicObjectType {

    private final String name;

    private final String table;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    /**
     * @return the property, or null when the entity has none of that name
     */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
