// Stand-in for the host platform: a panel holding child controls added at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> items = new ArrayList<>();

    public void addControls(List<Map<String, Object>> controls) {
        insertControls(items.size(), controls);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = Math.min(index, items.size());
        for (Map<String, Object> control : controls) {
            // This stub keeps only each control's key and drops the rest of its map, whereas the
            // platform sends the controls to the client.
            items.add(at++, String.valueOf(control.get("key")));
        }
        print("controls=" + items);
    }

    /** Removes the child controls and the forms shown inside them. */
    public void deleteControls(String... keys) {
        items.removeAll(Arrays.asList(keys));
        Map<String, AbstractFormView> children = ((AbstractFormView) getView()).getChildren();
        for (String key : keys) {
            AbstractFormView child = children.get(key);
            if (child != null) {
                child.close();
            }
        }
        print("controls=" + items);
    }

    public List<String> getItems() {
        return items;
    }
}
