// Stand-in for the host platform: listens to tab changes.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
