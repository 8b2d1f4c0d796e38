/*
 * Exercises the six-month unqualified-rate trend card. It checks the month axis, the rate series
 * with gaps for months without completed tasks, and the warning mark line read from the saved user
 * parameter. It also checks the warning-value sheet that saves, logs and redraws that line.
 * Read-only mode with an empty group covers the fixed axis and the hidden warning button.
 */
package kd.ssc.task.mobile.formplugin.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import kd.ssc.task.mobile.common.UserParameterHelper;

class SscUnqualifiedTrendCardPluginTest extends QualityTest {
    private static final String CARD = "open ssc_unqualified_trend_m sharecenter=100 usergroup=-1";

    /**
     * Gives the short month name in simplified Chinese, as written on the chart's x axis, for the
     * month that many months before today.
     */
    private static String month(int monthsAgo) {
        return LocalDate.now().minusMonths(monthsAgo).getMonth().getDisplayName(TextStyle.SHORT, Locale.SIMPLIFIED_CHINESE);
    }

    private static PointLineChart chart(AbstractFormView card) {
        return card.getControl("pointlinechartap_utrend");
    }

    private static Object warningLine(AbstractFormView card) {
        Series rate = chart(card).getSeries().get(0);
        // The warning value is drawn as the first mark line of the first series, a map of its y
        // value and symbol.
        return ((List<?>) ((Map<?, ?>) rate.getPropValue("markLine")).get("data")).get(0);
    }

    @Test
    void openDrawsSixMonthsWithTheSavedWarningLine() {
        AbstractFormView card = run(CARD);
        PointLineChart chart = chart(card);
        List<?> months = (List<?>) chart.getXAxis().getPropValue("data");
        assertEquals(IntStream.of(5, 4, 3, 2, 1, 0).mapToObj(SscUnqualifiedTrendCardPluginTest::month).collect(Collectors.toList()),
                months.stream().map(m -> ((Map<?, ?>) m).get("value")).collect(Collectors.toList()));
        // Months without completed quality tasks stay null rather than 0, so the line breaks
        // there. Last month's 33.3 and this month's 50.0 match the unqualified card.
        assertEquals(Arrays.asList(null, null, null, null, new BigDecimal("33.3"), new BigDecimal("50.0")),
                chart.getSeries().get(0).getPropValue("data"));
        assertEquals(Map.of("yAxis", 40, "symbol", "none"), warningLine(card));
        // With data the y axis has no fixed maximum; only the empty case sets one.
        assertNull(chart.getYAxis().getPropValue("max"));
        assertEquals(2, card.getModel().getValue("datatag"));
        // The label lists the four oldest months, joined by the Chinese enumeration comma, as the
        // months without completed tasks.
        assertEquals(String.join("、", month(5), month(4), month(3), month(2)) + "未发现已完成的质检任务。", text(card, "labelaptiput"));
        assertTrue(printed(SHARE).contains("content=本月不合格率：50.0%,"));
    }

    @Test
    void withoutDataTheAxisIsFixedAndReadOnlyHidesTheWarningButton() {
        AbstractFormView card = run("open ssc_unqualified_trend_m sharecenter=100 usergroup=1003 onlyRead=true");
        assertEquals(Boolean.FALSE, card.isVisible("btn_utrend_warnval"));
        assertEquals(0, card.getModel().getValue("datatag"));
        assertEquals("过去6个月未发现已完成的质检任务", text(card, "defaultlabel"));
        // Without data the axis is pinned to a maximum of 0.4 in steps of 0.1, and the chart still
        // holds one series.
        assertEquals(new BigDecimal("0.4"), chart(card).getYAxis().getPropValue("max"));
        assertEquals(new BigDecimal("0.1"), chart(card).getYAxis().getPropValue("interval"));
        assertEquals(1, chart(card).getSeries().size());
    }

    @Test
    void aWarningValueIsSavedLoggedAndDrawnAndOneOver100IsRefused() {
        AbstractFormView card = run(CARD);
        AbstractFormView sheet = run("click btn_utrend_warnval");
        assertEquals("ssc_warningvalue_ratio", sheet.getEntityId());
        assertEquals(40, sheet.getModel().getValue("warning_value"));
        assertEquals(true, sheet.getModel().getValue("warning_notice_button"));

        run("set warning_value 30", "operation confirm");
        assertTrue(sheet.isClosed());
        // The value is stored under a key of form id, centre and group, as a comma-joined string
        // led by the warning value 30.
        assertEquals("30,1,19700101", UserParameterHelper.getWarnningValue("ssc_unqualified_trend_m,100,-1"));
        // Saving writes exactly one operation log entry, tagged with the card's form id.
        assertEquals(List.of(Map.of("opname", "设置不合格率预警值", "bizobjid", "ssc_unqualified_trend_m")),
                Database.query("select opname, bizobjid from bos_operationlog"));
        assertEquals(Map.of("yAxis", 30, "symbol", "none"), warningLine(card));

        // 120 is over 100, so confirm keeps the sheet open and the stored value stays 30.
        sheet = run("click btn_utrend_warnval", "set warning_value 120", "operation confirm");
        assertFalse(sheet.isClosed());
        run("close");
        assertEquals("30,1,19700101", UserParameterHelper.getWarnningValue("ssc_unqualified_trend_m,100,-1"));
    }
}
