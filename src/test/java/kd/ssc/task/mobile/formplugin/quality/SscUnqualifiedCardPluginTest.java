/*
 * Covers the unqualified-rate card: the rate of the chosen span, its change against the previous
 * period and against all history, and the completion progress. It also checks the share text, the
 * span sheet with its page cache, and the detail page that opens with centre, group and range.
 */
package kd.ssc.task.mobile.formplugin.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.ProgressBar;

class SscUnqualifiedCardPluginTest extends QualityTest {
    private static final String CARD = "open ssc_unqualified_card_m sharecenter=100 usergroup=-1";

    @Test
    void openShowsTheMonthAgainstLastMonthAndAllHistory() {
        AbstractFormView card = run(CARD);
        // against last month (1 of 3) and all history (3 of 7); 4 done, 1 open
        assertEquals(List.of("本月", "50.0%", "2", "+50%", "+17%", "80%"), texts(card, "date_span_panel_label",
                "label_unqualified_percent", "label_unqualified_count", "label_rate_hb", "label_rate_jz", "labelapcompleterate"));
        assertEquals(80, card.<ProgressBar>getControl("progressbarap_qualified").getPercent());
        assertEquals(2, card.getModel().getValue("datatag"));
        String share = printed(SHARE);
        assertTrue(share.contains("title=质检不合格率,") && share.contains("content=本月质检不合格率：50.0%,"));
    }

    @Test
    void aGroupCountsTheTasksOfItsSourceTasksAndAnEmptyGroupGetsTheTip() {
        // The group's figures differ from the centre's, so the rate and both changes are worked
        // out on the group's tasks alone.
        AbstractFormView card = run("open ssc_unqualified_card_m sharecenter=100 usergroup=1001");
        assertEquals(List.of("66.7%", "-33%", "-11%", "75%"),
                texts(card, "label_unqualified_percent", "label_rate_hb", "label_rate_jz", "labelapcompleterate"));

        // Group 1003 has no completed quality task, so datatag is 0, the tip replaces the rate,
        // and the share text reports the empty month.
        AbstractFormView empty = run("open ssc_unqualified_card_m sharecenter=100 usergroup=1003");
        assertEquals(0, empty.getModel().getValue("datatag"));
        assertEquals("未发现已完成的质检任务", text(empty, "defaultlabel"));
        assertNull(text(empty, "label_unqualified_percent"));
        assertTrue(printed(SHARE).contains("content=本月未发现已完成的质检任务,"));
    }

    @Test
    void switchingTheSpanFollowsWithLabelCacheAndFigures() {
        AbstractFormView card = run(CARD, "click date_span_panel", "set datespan_radio last_month", "click confirm_button");
        // The chosen span is kept in the page cache as JSON under CACHE_DateRangePO, with spanType
        // set to the radio value.
        assertTrue(card.getPageCache().get("CACHE_DateRangePO").contains("\"spanType\":\"last_month\""));
        // nothing the month before
        assertEquals(List.of("上月", "33.3%", "1", "-", "-22%", "100%"), texts(card, "date_span_panel_label",
                "label_unqualified_percent", "label_unqualified_count", "label_rate_hb", "label_rate_jz", "labelapcompleterate"));

        // These steps act on the card opened last, so card already shows the new span.
        run("click date_span_panel", "set datespan_radio current_year", "click confirm_button");
        assertEquals("本年", text(card, "date_span_panel_label"));
        assertEquals(3, card.getModel().getValue("datatag"));
        // In January the year holds only this month's 2 unqualified tasks; in any other month last
        // month's one is added, giving 3.
        assertEquals(LocalDate.now().getMonthValue() == 1 ? "2" : "3", text(card, "label_unqualified_count"));

        // a one-day range keeps the tasks of its end day
        LocalDate first = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        run(customSpan(first, first));
        assertEquals(day(first) + " ~ " + day(first), text(card, "date_span_panel_label"));
        assertEquals("50.0%", text(card, "label_unqualified_percent"));
        // In these checks datatag follows the span: 2 for this month, 3 for this year and 1 for a
        // custom range.
        assertEquals(1, card.getModel().getValue("datatag"));
    }

    @Test
    void detailOpensWithCentreGroupAndRange() {
        run(CARD, "click date_span_panel", "set datespan_radio last_month", "click confirm_button");
        AbstractFormView detail = run("click btn_unqualified_detail");
        assertEquals("ssc_unqualified_detail_m", detail.getEntityId());
        // The detail page gets centre and group as text custom parameters, and it shows the label
        // and rate of the last-month span.
        assertEquals("100", detail.getFormShowParameter().getCustomParam("sharecenter"));
        assertEquals("-1", detail.getFormShowParameter().getCustomParam("usergroup"));
        assertEquals("上月", text(detail, "labeltime"));
        assertEquals("33.3%", text(detail, "labelratio"));
    }
}
