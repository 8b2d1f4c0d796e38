// Stand-in for the host platform: a field value changed.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Only the name of the changed field is kept; the platform's args also carry a change set with
 * each row's old and new values, which this stub lacks.
 */
public class PropertyChangedArgs extends EventObject {
    private final DynamicProperty property;

    public PropertyChangedArgs(Object source, String name) {
        super(source);
        this.property = new DynamicProperty(name);
    }

    public DynamicProperty getProperty() {
        return property;
    }
}
