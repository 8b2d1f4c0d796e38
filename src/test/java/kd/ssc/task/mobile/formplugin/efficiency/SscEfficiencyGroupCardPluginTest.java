/*
 * Exercises the user-group scatter card and its quadrant detail page. The card plots each group by
 * on-time rate and efficiency and refuses users without the view right unless the card is shared.
 * A picked span redraws the chart, with only named spans cached. The detail page splits the groups
 * into four tabs by the two means and marks the matching chart area.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Tab;

class SscEfficiencyGroupCardPluginTest extends EfficiencyTest {
    /**
     * Detail entry fields, in the order each expected row lists them.
     */
    private static final String[] ROW = {"groupname", "efficiency", "peoplecount", "ontimerate"};

    @SuppressWarnings("unchecked")
    private static Map<String, Object> series(AbstractFormView view) {
        // The chart option is read from the field property data; its first series holds both the
        // points and the marked area.
        Map<String, Object> option = (Map<String, Object>) view.getFieldProperty("efficiencyscatterchart", "data");
        return ((Map<String, Object>[]) option.get("series"))[0];
    }

    /** The scatter points as "group rate,efficiency". */
    @SuppressWarnings("unchecked")
    private static List<String> points(AbstractFormView view) {
        // Each point map has the group name under g and rate then efficiency under value.
        return ((List<Map<String, Object>>) series(view).get("data")).stream()
                .map(p -> p.get("g") + " " + Arrays.stream((Object[]) p.get("value")).map(String::valueOf)
                        .collect(Collectors.joining(",")))
                .collect(Collectors.toList());
    }

    /** The marked area of the detail page as its two corners. */
    private static String markArea(AbstractFormView view) {
        return Arrays.deepToString((Object[]) ((Map<?, ?>) series(view).get("markArea")).get("data"));
    }

    /**
     * A span takes effect only on the confirm button, so each choice is made between opening the
     * panel and confirming.
     */
    private void pickSpan(String... choice) {
        run("click date_span_panel");
        run(choice);
        run("click confirm_button");
    }

    @Test
    void groupsByRateAndEfficiencyOfTheMonthOrNoPermission() {
        AbstractFormView card = run("open ssc_effic_analysis_g_m sharecenter=100");
        // Points are ordered by efficiency, highest first. 应付组's 2.3 is 4.5 tasks over two people,
        // 2.25 rounded half-up.
        assertEquals(List.of("稽核组 16.7,6.0", "费用组 75.0,4.0", "应付组 66.7,2.3", "资金组 0.0,1.0"), points(card));
        assertEquals(true, card.isVisible("legendfp"));
        assertEquals(true, card.isVisible("errorcountfp"));

        // User 102 lacks the view right: the refusal text shows and no chart data is set. Opening
        // the same card with CARD_IS_SHARE still draws all four points.
        user(102);
        AbstractFormView refused = run("open ssc_effic_analysis_g_m sharecenter=100");
        assertEquals(true, refused.isVisible("defaultflex"));
        assertEquals("您没有用户组效能分析的查看权限。", text(refused, "defaultlabel"));
        assertNull(refused.getFieldProperty("efficiencyscatterchart", "data"));
        AbstractFormView shared = run("open ssc_effic_analysis_g_m sharecenter=100 CARD_IS_SHARE=true");
        assertEquals(4, points(shared).size());

        user(100);
        // This card words its missing-centre message differently from the analysis card.
        RuntimeException error = client.run("open ssc_effic_analysis_g_m");
        assertInstanceOf(KDBizException.class, error);
        assertEquals("共享中心未指定。", error.getMessage());
    }

    @Test
    void anotherSpanRedrawsAndOnlyNamedSpansAreCached() {
        AbstractFormView card = run("open ssc_effic_analysis_g_m sharecenter=100");
        pickSpan("set datespan_radio last_month");
        // Last month 资金组 had no tasks and is left out of the chart.
        assertEquals(List.of("应付组 100.0,4.0", "费用组 0.0,2.0", "稽核组 100.0,1.0"), points(card));
        // The task without a coefficient is not in last month, so the notice hides.
        assertEquals(false, card.isVisible("errorcountfp"));

        // with the tasks gone, this month still comes from the cache, a custom span does not
        Database.update("delete from t_tk_taskhistory");
        // This month was drawn before, so its cached points come back even though every task row
        // is gone.
        pickSpan("set datespan_radio current_month");
        assertEquals(4, points(card).size());
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        String start = LocalDate.now().withDayOfMonth(1).format(day);
        String end = LocalDate.now().format(day);
        // A custom range covering the same days queries again, finds nothing and shows the tip; no
        // cache entry is kept under custom.
        pickSpan("set daterangefield_startdate " + start, "set daterangefield_enddate " + end);
        assertEquals(true, card.isVisible("defaultflex"));
        assertNull(card.getPageCache().get("custom"));

        // The detail page receives the card's span: startDate as text, and the panel label as
        // start ~ end.
        AbstractFormView detail = run("click detailbtn");
        assertEquals(start, detail.getFormShowParameter().getCustomParam("startDate"));
        assertEquals(start + " ~ " + end, text(detail, "date_span_panel_label"));
    }

    @Test
    void detailSplitsTheGroupsIntoQuadrants() {
        AbstractFormView detail = run("open ssc_effic_analysis_g_m sharecenter=100", "click detailbtn");
        assertEquals("用户组效能分析", detail.getFormShowParameter().getCaption());
        assertEquals("华东共享中心", text(detail, "ssclabel"));
        // means: efficiency 3.3, on-time rate 39.6; peoplecount counts the group's active members
        assertEquals(List.of("费用组 4.0 2 75.0%"), rows(detail, ROW));
        // Only 费用组 is above both means, so area1 holds it alone; area1 is marked from the means to
        // the open top-right corner, hence the empty second corner.
        assertEquals("[[{yAxis=average, xAxis=average}, {}]]", markArea(detail));

        run("tab tabap area2");
        assertEquals(List.of("稽核组 6.0 1 16.7%"), rows(detail, ROW));
        // Area2 is above-mean efficiency with a below-mean rate: 稽核组 has 6.0 but 16.7%.
        assertEquals("[[{yAxis=average, xAxis=0.5}, {yAxis=10, xAxis=average}]]", markArea(detail));
        run("tab tabap area4");
        // Area4 is below-mean efficiency with an above-mean rate: 应付组 has 2.3 and 66.7%.
        assertEquals(List.of("应付组 2.3 2 66.7%"), rows(detail, ROW));
        run("tab tabap area3");
        assertEquals(List.of("资金组 1.0 2 0.0%"), rows(detail, ROW));
        // Area3 is below both means and is marked down to the zero efficiency line.
        assertEquals("[[{yAxis=0, xAxis=0.5}, {yAxis=average, xAxis=average}]]", markArea(detail));

        // A new span resets the tab to area1 and reloads its rows.
        pickSpan("set datespan_radio last_month");
        assertEquals("area1", detail.<Tab>getControl("tabap").getCurrentTab());
        assertEquals(List.of("应付组 4.0 2 100.0%"), rows(detail, ROW));
        // Last month's means are 2.3 and 66.7, and 费用组's 2.0 with 0% is below both, so area2 is
        // printed as empty.
        assertTrue(printed("tab tabap area2").contains("ssc_effic_analysis_g_d_m.entryentity: 0 rows"));

        // The detail page refuses to open on its own without a centre.
        assertInstanceOf(KDBizException.class, client.run("open ssc_effic_analysis_g_d_m"));
    }

    @Test
    void detailOfASpanWithoutTasksDropsTheRows() {
        AbstractFormView detail = run("open ssc_effic_analysis_g_m sharecenter=100", "click detailbtn");
        // A range in 2000 holds no tasks, so the tip shows and the rows of the previous span are
        // cleared instead of kept.
        pickSpan("set daterangefield_startdate 2000/01/01", "set daterangefield_enddate 2000/01/31");
        assertEquals(true, detail.isVisible("defaultflex"));
        assertEquals(List.of(), rows(detail, ROW));
    }
}
