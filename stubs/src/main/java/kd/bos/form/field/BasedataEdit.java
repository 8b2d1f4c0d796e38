// Stand-in for the host platform: a base data field with its selection list (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The client opens the selection list: the listeners add filters, then the rows are listed. */
    public DynamicObjectCollection f7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        String entity = ((AbstractFormView) getView()).fieldAttribute(getKey(), "entity");
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,number,name",
                event.getCustomQFilters().toArray(new QFilter[0]));
        print("f7 " + rows);
        return rows;
    }
}
