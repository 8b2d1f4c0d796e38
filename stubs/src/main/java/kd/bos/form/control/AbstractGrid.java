// Stand-in for the host platform: a control showing entry rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.FormModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    /** The client taps row n of the entry. */
    public void rowClick(int row) {
        ((FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(listeners).forEach(l -> l.entryRowClick(event));
    }
}
