// Stand-in for the host platform: a date range field; its two dates are model fields named in the form file.
package kd.bos.form.field;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public String getStartDateFieldKey() {
        return ((AbstractFormView) getView()).fieldAttribute(getKey(), "start");
    }

    public String getEndDateFieldKey() {
        return ((AbstractFormView) getView()).fieldAttribute(getKey(), "end");
    }
}
