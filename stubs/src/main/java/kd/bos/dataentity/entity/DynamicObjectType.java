// Stand-in for the host platform: the property list of a DynamicObject (an entity, a query result or an entry).
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        propertyNames.forEach(p -> properties.put(p, new DynamicProperty(p)));
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
