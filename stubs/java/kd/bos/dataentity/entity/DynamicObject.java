/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

/**
 * An entity's values by property. A base data property holds the referenced id, also under
 * "name_id".
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        DynamicProperty property = property(name);
        if (property instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(property.getName(),
                    key -> new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType()));
        }
        return values.get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(property(name).getName(), value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || value instanceof Number) {
            return value == null ? 0L : ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
            property = property instanceof BasedataProp ? property : null;
        }
        if (property == null) {
            throw new KDException(type.getName() + " has no property " + name);
        }
        return property;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
