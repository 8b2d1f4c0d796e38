// Stand-in for the host platform: one property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
