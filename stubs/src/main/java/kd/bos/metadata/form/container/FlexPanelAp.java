// Stand-in for the host platform: the metadata of a flex panel added at run time.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlexPanelAp {
    private final Map<String, Object> control = new LinkedHashMap<>();

    public void setKey(String key) {
        control.put("key", key);
    }

    public void setGrow(int grow) {
        control.put("grow", grow);
    }

    public void setShrink(int shrink) {
        control.put("shrink", shrink);
    }

    public void setRadius(String radius) {
        control.put("radius", radius);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> created = new LinkedHashMap<>(control);
        created.put("type", "flexpanel");
        return created;
    }
}
