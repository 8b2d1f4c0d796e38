// Stand-in for the host platform: a tab control; activating a page tells the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        print("current=" + tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }

    /** The page activated last, else the first page of the design. */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0);
    }
}
