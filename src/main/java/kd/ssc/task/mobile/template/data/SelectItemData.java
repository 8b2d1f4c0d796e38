/*
 * Holds the id and display name of one select-list entry together with a map of further
 * properties.
 */
package kd.ssc.task.mobile.template.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the select-list modal. Extra starts empty, not null.
 */
public class SelectItemData {

    private String id;

    private String name;

    private Map<String, Object> extra = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * There is no setter: callers fill the map this returns, which is the field itself.
     */
    public Map<String, Object> getExtra() {
        return extra;
    }
}
