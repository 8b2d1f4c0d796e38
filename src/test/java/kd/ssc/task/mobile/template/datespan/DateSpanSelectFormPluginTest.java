/*
 * Tests the date-span picker that a card opens. The chosen radio presets the date range, and
 * editing a date by hand makes the span custom. Confirming returns the span to the opener's close
 * callback, while an unchanged choice or the close button returns null.
 */
package kd.ssc.task.mobile.template.datespan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.utils.CommonUtils;

class DateSpanSelectFormPluginTest extends ClientTest {
    /**
     * "nothing" shows that the callback never ran, so a null seen afterwards means the picker
     * really returned null.
     */
    private Object returned = "nothing";

    /** Opens the picker as a card does, catching what it returns. */
    private AbstractFormView picker(String type, String start, String end) {
        // An anonymous plugin stands in as the opening card; its close callback stores whatever
        // the picker returns.
        AbstractFormPlugin opener = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned = e.getReturnData();
            }
        };
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_datespan_select_m");
        // The callback is keyed date_span_panel, the action id the tests expect from a card.
        parameter.setCloseCallBack(new CloseCallBack(opener, "date_span_panel"));
        parameter.setCustomParam("span_date_type", type);
        parameter.setCustomParam("start_span_date", start);
        parameter.setCustomParam("end_span_date", end);
        // Opened with no parent view.
        return AbstractFormView.open(parameter, null);
    }

    private static Date day(LocalDate date) {
        // Expected dates go through the same CommonUtils conversion, so they compare equal to the
        // Date values in the model.
        return CommonUtils.localDate2Date(date);
    }

    @Test
    void theRadioPresetsTheRangeAndConfirmReturnsTheNewSpan() {
        AbstractFormView view = picker("current_month", null, null);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertEquals("current_month", view.getModel().getValue("datespan_radio"));
        // current_month presets the start to the first of this month.
        assertEquals(day(first), view.getModel().getValue("daterangefield_startdate"));

        view.getModel().setValue("datespan_radio", "last_month");
        // Choosing last_month moves the start one month back at once.
        assertEquals(day(first.minusMonths(1)), view.getModel().getValue("daterangefield_startdate"));
        view.click("confirm_button");
        assertTrue(view.isClosed());
        assertEquals("last_month", ((Map<?, ?>) returned).get("dateSpanType"));
        // The returned map carries dateSpanType, startTime and endTime.
        assertEquals(day(first.minusMonths(1)), ((Map<?, ?>) returned).get("startTime"));
    }

    @Test
    void editingADateMakesTheSpanCustom() {
        AbstractFormView view = picker("custom", "2026/01/05", "2026/01/20");
        // A custom span leaves the radio empty.
        assertNull(view.getModel().getValue("datespan_radio"));
        view.getModel().setValue("daterangefield_enddate", "2026/01/25");
        view.click("confirm_button");
        Map<?, ?> span = (Map<?, ?>) returned;
        assertEquals("custom", span.get("dateSpanType"));
        assertEquals(day(LocalDate.of(2026, 1, 5)), span.get("startTime"));
        // The edited end date comes back, and the start passed in is kept.
        assertEquals(day(LocalDate.of(2026, 1, 25)), span.get("endTime"));

        view = picker("today", null, null);
        view.getModel().setValue("daterangefield_startdate", "2026/01/01");
        // Editing a date after a preset clears the radio.
        assertNull(view.getModel().getValue("datespan_radio"));
    }

    @Test
    void anUnchangedChoiceOrTheCloseButtonReturnsNothing() {
        AbstractFormView view = picker("current_year", null, null);
        view.click("confirm_button");
        assertTrue(view.isClosed());
        // Confirming the preset the picker opened with still fires the callback, but with null.
        assertNull(returned);

        view = picker("today", null, null);
        view.click("datetime_close");
        assertTrue(view.isClosed());
        // The close button closes the picker and also returns null.
        assertNull(returned);
    }
}
