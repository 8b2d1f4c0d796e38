// Stand-in for the host platform: the metadata of a tab page added at run time.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {
    private final Map<String, Object> control = new LinkedHashMap<>();

    public void setKey(String key) {
        control.put("key", key);
    }

    public void setName(LocaleString name) {
        control.put("name", String.valueOf(name));
    }

    public Map<String, Object> createControl() {
        Map<String, Object> created = new LinkedHashMap<>(control);
        created.put("type", "tabpage");
        return created;
    }
}
