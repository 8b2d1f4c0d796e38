/*
 * Drives the four rate and duration cards on the service data, along with the analysis page each
 * one opens. Each card shows the span's figure with its change against the previous period and
 * against all history. The analysis page has a head of three figures and a tab strip; each tab
 * loads one child chart page into a container in place of the page shown before. Chart pages drill
 * from organisation to bill type or user group through a choice list, and a combo regroups the
 * structure tab.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;

/**
 * The four analysis cards and the analysis pages they open, on serviceap.sql (this month: six completed tasks of
 * centre 100, two of them rejected, two sent back to scan, three overdue; last month four).
 */
class AnalysisCardsTest extends ServiceapTest {

    /**
     * Returns the value label, the change against the last period and the change against history,
     * in that order.
     */
    private static List<String> card(AbstractFormView view, String valueKey) {
        return List.of(text(view, valueKey), text(view, "linkpercentlabel"), text(view, "avgpercentlabel"));
    }

    @Test
    void cardsShowThisMonthAgainstLastMonthAndAllHistory() {
        AbstractFormView reject = run("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1");
        assertEquals("2", text(reject, "labelcount"));
        // 2 rejected of 6 completed is 33.3%, and last month's 1 of 4 is 25.0%, so the change is
        // +33%.
        assertEquals(List.of("33.3%", "+33%", "+8%"), card(reject, "labelrate"));
        assertEquals(2, reject.getModel().getValue("datatag"));
        assertEquals(List.of("4.7小时", "-15%", "-7%"),
                card(run("open ssc_average_aging_m sharecenter=100 usergroup=-1"), "labelvalue"));
        assertEquals(List.of("33.3%", "+33%", "+44%"),
                card(run("open ssc_sweep_rate_back_m sharecenter=100 usergroup=-1"), "labelrate"));
        // group 1001 had no overdue task last month: no ratio against 0
        AbstractFormView overdue = run("open ssc_overdue_rate_m sharecenter=100 usergroup=1001");
        assertEquals("3", text(overdue, "labelcount"));
        // 3 overdue of the group's 5 tasks gives 60.0%.
        assertEquals(List.of("60.0%", "-", "+80%"), card(overdue, "labelrate"));
    }

    @Test
    void switchingTheSpanRecomputesTheCard() {
        AbstractFormView aging = run("open ssc_average_aging_m sharecenter=100 usergroup=-1", "click date_span_panel",
                "set datespan_radio last_month", "click confirm_button");
        // Last month's 5.5 hours is compared with the month before it and with history, so both
        // changes differ from this month's card.
        assertEquals(List.of("5.5小时", "+83%", "+10%"), card(aging, "labelvalue"));
        assertEquals("上月", text(aging, "date_span_panel_label"));
        // no previous period to compare an unlimited span with
        AbstractFormView sweep = run("open ssc_sweep_rate_back_m sharecenter=100 usergroup=-1", "click date_span_panel",
                "set datespan_radio unlimit", "click confirm_button");
        // Both changes read '-' for the unlimited span, and datatag is 4 for it.
        assertEquals(List.of("23.1%", "-", "-"), card(sweep, "labelrate"));
        assertEquals(4, sweep.getModel().getValue("datatag"));
    }

    @Test
    void aCardWithoutTasksShowsTheEmptyStateAndSharesNoValue() {
        AbstractFormView empty = run("open ssc_overdue_rate_m sharecenter=100 usergroup=2001");
        // Group 2001 has no task, so datatag stays 0 and the rate label is left unset.
        assertEquals(0, empty.getModel().getValue("datatag"));
        assertNull(text(empty, "labelrate"));
        assertTrue(printed("custom cc_icon_popover click {\"id\":\"SHARE\"}").contains("content=当月超期率：-,"));
        // its analysis page: no rate in the head, no rows in the tabs
        AbstractFormView page = run("click button_detail");
        // The head shows '-' for the rate and 0 for both counts, and each tab's chart page also
        // reports datatag 0.
        assertEquals(List.of("-", "0", "0"), List.of(text(page, "labelvalue"), text(page, "labelvalue1"), text(page, "labelvalue2")));
        assertEquals(0, page.getChildren().get("ssc_analyse_barchart_m").getModel().getValue("datatag"));
        run("tab tabap trend_analyse");
        assertEquals(0, page.getChildren().get("ssc_analyse_linechart_m").getModel().getValue("datatag"));
    }

    @Test
    void tipAndShareOfEachCard() {
        String[][] cards = {{"ssc_average_aging_m", "msg=当前共享中心和用户组，完成时间在所选时间范围内的审单任务的平均处理时长, title=平均处理时长,",
            "title=平均处理时长分析,", "content=当月平均处理时长：4.7小时/单,"},
            {"ssc_lot_reject_rate_m", "title=批退率,", "title=批退率分析,", "content=当月批退率：33.3%,"},
            {"ssc_sweep_rate_back_m", "title=退扫率,", "title=退扫率分析,", "content=当月退扫率：33.3%,"},
            {"ssc_overdue_rate_m", "title=任务超期率,", "title=任务超期率分析,", "content=当月超期率：55.6%,"}};
        // For each card, every expected fragment must appear in the printed tip and share output:
        // the tip text and title, the analysis title and the share content.
        for (String[] card : cards) {
            String out = tipAndShare(card[0], "vectorap");
            for (int i = 1; i < card.length; i++) {
                assertTrue(out.contains(card[i]), out);
            }
        }
        // a span other than this month keeps the share value of this month
        String out = printed("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1", "click date_span_panel",
                "set datespan_radio last_month", "click confirm_button", "custom cc_icon_popover click {\"id\":\"SHARE\"}");
        // The share content stays at this month's 33.3% while the card shows last month's 25.0%.
        assertTrue(out.contains("content=当月批退率：33.3%,"), out);
    }

    @Test
    void detailOpensTheAnalysisPageWithHeadTabsAndTheStructureTab() {
        AbstractFormView page = run("open ssc_overdue_rate_m sharecenter=100 usergroup=1001", "click button_detail");
        // Every analysis card opens the same tab template page, whose caption and head labels come
        // from the card that opened it.
        assertEquals("ssc_dynamictab_template_m", page.getEntityId());
        assertEquals("任务超期率", page.getFormShowParameter().getCaption());
        assertEquals(List.of("华东共享中心", "应付组", "本月"),
                List.of(text(page, "sharecenter"), text(page, "usergroup"), text(page, "labeltime")));
        assertEquals(List.of("任务超期率", "60.0%", "超期数", "3", "任务数", "5"),
                List.of(text(page, "labelname"), text(page, "labelvalue"), text(page, "labelname1"),
                        text(page, "labelvalue1"), text(page, "labelname2"), text(page, "labelvalue2")));
        // The overdue card offers structure, trend and aging tabs, and only the first tab's chart
        // page is loaded at first.
        assertEquals(List.of("structure_analyse", "trend_analyse", "aging_analyse"), page.<Tab>getControl("tabap").getItems());
        assertEquals(List.of("ssc_analyse_barchart_m"), page.<Container>getControl("containerap").getItems());

        AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
        assertEquals(List.of("北京分公司", "广州分公司", "上海分公司", "沈阳分公司", "成都分公司", "华东共享中心"), rows(bars, "itemname"));
        // Rows sort by rate, organisations without tasks come last as '-', and the third row is 1
        // of 3 overdue, 33.3%.
        assertEquals(List.of("100.0%", "100.0%", "33.3%", "-", "-", "-"), rows(bars, "itemvalue"));
        assertEquals("超期数/总数：1/3", rows(bars, "itemvalue1").get(2));
        assertEquals("超期率TOP5", text(bars, "labelaptitle"));
        Chart chart = bars.getControl("echartap");
        // The list keeps all six organisations, but the chart draws only the top five, as its
        // title says.
        assertEquals(5, ((List<?>) chart.getSeries().get(0).getPropValue("data")).size());
        // The structure tab groups by organisation first, and the combo holds the field name
        // orgid.
        assertEquals("orgid", bars.getModel().getValue("combofield"));
    }

    @Test
    void trendTabShowsMonthsBackFromThisMonth() {
        AbstractFormView page = run("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1", "click button_detail",
                "tab tabap trend_analyse");
        assertEquals(List.of("ssc_analyse_linechart_m"), page.<Container>getControl("containerap").getItems());
        AbstractFormView line = page.getChildren().get("ssc_analyse_linechart_m");
        // the earliest task is seven months back: eight months, six of them charted
        List<String> values = rows(line, "itemvalue");
        // Row 0 is this month and row 1 is last month, whose 1 of 4 gives 25.0%; '-' marks months
        // without completed tasks.
        assertEquals(List.of("33.3%", "25.0%", "100.0%", "-", "0.0%", "-", "-", "0.0%"), values);
        assertEquals("批退数/总数：1/4", rows(line, "itemvalue1").get(1));
        Chart chart = line.getControl("echartap");
        assertEquals(6, ((List<?>) chart.getSeries().get(0).getPropValue("data")).size());
        assertEquals(rows(line, "itemname").get(0), String.format("%tY-%<tm", new java.util.Date()));
    }

    @Test
    void reasonTabOfTheLotRejectCard() {
        AbstractFormView page = run("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1", "click button_detail",
                "tab tabap ascribe_analyse");
        AbstractFormView pie = page.getChildren().get("ssc_analyse_piechart_m");
        // Across the rejected tasks there are three reasons: 2 of 3 is 66.7%, and the pie's centre
        // label shows the total 3.
        assertEquals(List.of("附件缺失", "金额不符"), rows(pie, "itemname"));
        assertEquals(List.of("66.7%", "33.3%"), rows(pie, "itemvalue"));
        assertEquals(List.of("附件缺失", "66.7%"), List.of(text(pie, "pieitemqplabeln0"), text(pie, "pieitemqplabelv0")));
        Chart chart = pie.getControl("piechartap");
        Map<?, ?> label = (Map<?, ?>) ((Map<?, ?>) chart.getSeries().get(0).getPropValue("label")).get("normal");
        assertEquals("[ '{a|总数}', '{b|3}' ].join('\\n')", label.get("formatter"));
    }

    @Test
    void agingTabBucketsOverdueTasksAndTellsWhenNoneIs() {
        AbstractFormView page = run("open ssc_overdue_rate_m sharecenter=100 usergroup=-1", "click button_detail",
                "tab tabap aging_analyse");
        AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
        assertEquals(List.of("3天以内", "4-7天", "8-15天", "16-30天", "30天以上"), rows(bars, "itemname"));
        // Each of the five buckets holds one of the five overdue tasks, 20.0% each, and the
        // regrouping combo is hidden on this tab.
        assertEquals(List.of("20.0%", "20.0%", "20.0%", "20.0%", "20.0%"), rows(bars, "itemvalue"));
        assertEquals("超期数：1", rows(bars, "itemvalue2").get(4));
        assertEquals(false, bars.isVisible("combofield"));

        page = run("open ssc_overdue_rate_m sharecenter=100 usergroup=1001", "click date_span_panel",
                "set datespan_radio last_month", "click confirm_button", "click button_detail", "tab tabap aging_analyse");
        bars = page.getChildren().get("ssc_analyse_barchart_m");
        // Group 1001 had no overdue task last month, so the aging tab shows its own tip instead of
        // a chart.
        assertEquals(0, bars.getModel().getValue("datatag"));
        assertEquals("当前期间未发现超期任务。", text(bars, "defaultlabel"));
    }

    @Test
    void rowClicksDrillDownThroughTheLevels() {
        AbstractFormView page = run("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1", "click button_detail");
        AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
        // 上海分公司: by group or by bill type next
        AbstractFormView choice = run("view ssc_analyse_barchart_m", "rowclick entryentity 1");
        assertEquals("ssc_selectlist_modal_m", choice.getEntityId());
        assertEquals(List.of("按用户组展开", "按业务单据展开"), rows(choice, "itemname"));
        AbstractFormView byBill = run("rowclick entryentity 1");
        // Picking an entry closes the list and opens a new analysis page of the same card with
        // that organisation's bill type breakdown.
        assertTrue(choice.isClosed());
        assertEquals("批退率", byBill.getFormShowParameter().getCaption());
        AbstractFormView bills = byBill.getChildren().get("ssc_analyse_barchart_m");
        assertEquals(List.of("差旅报销单", "费用报销单"), rows(bills, "itemname"));
        assertEquals(List.of("批退数/总数：1/2", "批退数/总数：0/1"), rows(bills, "itemvalue1"));
        // one level left: it opens at once, on the bill type's tasks of 上海分公司
        AbstractFormView byGroup = run("view ssc_analyse_barchart_m", "rowclick entryentity 0");
        AbstractFormView groups = byGroup.getChildren().get("ssc_analyse_barchart_m");
        assertEquals(List.of("应付组", "费用组"), rows(groups, "itemname"));
        // The counts are the groups' counts on that bill type's tasks, so a group without such
        // tasks reads 0/0.
        assertEquals(List.of("批退数/总数：1/2", "批退数/总数：0/0"), rows(groups, "itemvalue1"));
                // the first page is left as it was
        assertEquals("orgid", rows(bars, "groupby").get(0));
    }

    @Test
    void comboRegroupsTheStructureTab() {
        AbstractFormView page = run("open ssc_lot_reject_rate_m sharecenter=100 usergroup=-1", "click button_detail");
        AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
        run("view ssc_analyse_barchart_m", "set combofield usergroup");
        assertEquals(List.of("应付组", "费用组"), rows(bars, "itemname"));
        // By user group the counts add up to 2/6, the card's 2 rejected of 6.
        assertEquals(List.of("批退数/总数：2/4", "批退数/总数：0/2"), rows(bars, "itemvalue1"));
        run("set combofield billType");
        assertEquals(List.of("差旅报销单", "费用报销单"), rows(bars, "itemname"));
        assertEquals("billType", rows(bars, "groupby").get(0));
    }

    @Test
    void switchingTabsReplacesThePageInTheContainer() {
        AbstractFormView page = run("open ssc_average_aging_m sharecenter=100 usergroup=-1", "click button_detail");
        AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
        run("tab tabap trend_analyse");
        // Switching tabs closes the previous chart page and keeps only the new one among the
        // children.
        assertTrue(bars.isClosed());
        assertEquals(List.of("ssc_analyse_linechart_m"), List.copyOf(page.getChildren().keySet()));
        run("tab tabap structure_analyse");
        assertEquals(List.of("ssc_analyse_barchart_m"), page.<Container>getControl("containerap").getItems());
        // Returning to the structure tab opens a fresh bar page sorted by hours descending.
        assertEquals(List.of("5.5小时/单", "5.0小时/单", "4.0小时/单"),
                rows(page.getChildren().get("ssc_analyse_barchart_m"), "itemvalue").subList(0, 3));
    }
}
