package kd.ssc.task.mobile.formplugin.quality;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;

/**
 * Base of the quality tests: base.sql plus quality.sql.
 */
abstract class QualityTest extends ClientTest {
    static final String SHARE = "custom cc_icon_popover click {\"id\":\"SHARE\"}";

    @BeforeEach
    void qualityData() {
        data("/quality.sql");
    }

    /** Steps that pick the custom range from start to end on the span sheet. */
    static String[] customSpan(LocalDate start, LocalDate end) {
        return new String[] {"click date_span_panel", "set daterangefield_startdate " + day(start),
            "set daterangefield_enddate " + day(end), "click confirm_button"};
    }

    static String day(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /** The texts of the labels. */
    static List<String> texts(AbstractFormView view, String... labels) {
        List<String> texts = new ArrayList<>();
        for (String label : labels) {
            texts.add(text(view, label));
        }
        return texts;
    }
}
