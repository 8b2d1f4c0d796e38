// Stand-in for the host platform: a slider moved.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SliderEvent extends EventObject {
    private final Object[] value;

    public SliderEvent(Object source, Object[] value) {
        super(source);
        this.value = value;
    }

    public Object[] getValue() {
        return value;
    }
}
