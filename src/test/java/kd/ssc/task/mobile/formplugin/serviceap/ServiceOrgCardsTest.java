/*
 * Covers the organisation distribution card, its detail page and the satisfaction card on the
 * service data. The distribution card weighs received tasks by their workload coefficient and
 * splits them by organisation. The satisfaction card draws a radar of five indicators for one
 * organisation against the centre average, with one suggestion per indicator that opens the
 * matching analysis page. The compared organisation defaults to the one with the largest received
 * weight and can be changed through its selector.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.Chart;
import kd.bos.form.field.BasedataEdit;

/**
 * The organisation distribution card, its detail page and the satisfaction card, on serviceap.sql. Received weight
 * this month: 上海分公司 5.0, 北京分公司 2.5, 广州分公司 2.0, 成都分公司 1.0 (open tasks only), 沈阳分公司 none.
 */
class ServiceOrgCardsTest extends ServiceapTest {

    /**
     * Reads one property of each slice of the pie's first series, such as its name or value.
     */
    private static List<Object> pie(AbstractFormView view, String key) {
        List<?> data = (List<?>) view.<Chart>getControl("piechartap").getSeries().get(0).getPropValue("data");
        return data.stream().map(slice -> ((Map<?, ?>) slice).get(key)).collect(Collectors.toList());
    }

    private static List<String> legend(AbstractFormView view) {
        // Returns the name and percent of the four legend rows, one string each.
        return List.of(text(view, "pieitemqplabeln0") + " " + text(view, "pieitemqplabelv0"),
                text(view, "pieitemqplabeln1") + " " + text(view, "pieitemqplabelv1"),
                text(view, "pieitemqplabeln2") + " " + text(view, "pieitemqplabelv2"),
                text(view, "pieitemqplabeln3") + " " + text(view, "pieitemqplabelv3"));
    }

    /** The values of the radar's series: 0 the centre average, 1 the compared organisation. */
    private static List<String> radar(AbstractFormView view, int series) {
        // The radar data is a field property of the card: a map whose first series holds one value
        // array per compared series.
        Map<?, ?> chart = (Map<?, ?>) view.getFieldProperty("satisfaction_radar_chart", "data");
        Map<?, ?> radar = (Map<?, ?>) ((List<?>) chart.get("series")).get(0);
        BigDecimal[] values = (BigDecimal[]) ((Map<?, ?>) ((List<?>) radar.get("data")).get(series)).get("value");
        return Arrays.stream(values).map(BigDecimal::toPlainString).collect(Collectors.toList());
    }

    private static List<String> suggestions(AbstractFormView view) {
        // The first entry is the rank text. The other four give the comparison with the average
        // and any advice, for hours, rejected, sent back and overdue in that order.
        return List.of(text(view, "label_suggest1_1") + text(view, "label_suggest1_2"),
                text(view, "label_suggest2_2") + text(view, "label_suggest2_3"),
                text(view, "label_suggest3_2") + text(view, "label_suggest3_3"),
                text(view, "label_suggest4_2") + text(view, "label_suggest4_3"),
                text(view, "label_suggest5_2") + text(view, "label_suggest5_3"));
    }

    @Test
    void distributionCardShowsTheTopThreeAndTheRestOverAnySpan() {
        AbstractFormView card = run("open ssc_service_org_dist_m sharecenter=100 usergroup=-1");
        assertEquals("不限", text(card, "date_span_panel_label"));
        assertEquals(List.of("上海分公司", "北京分公司", "广州分公司", "其他"), pie(card, "name"));
        // The top three keep their own slices, the fourth folds into the rest, and the centre
        // label counts four organisations.
        assertEquals(List.of("上海分公司 45.7%", "北京分公司 25.7%", "广州分公司 22.9%", "其他 5.7%"), legend(card));
        assertEquals(4, card.getModel().getValue("datatag"));
        Map<?, ?> label = (Map<?, ?>) card.<Chart>getControl("piechartap").getSeries().get(0).getPropValue("label");
        assertEquals("[ '{a|组织数}', '{b|4}' ].join('\\n')", ((Map<?, ?>) label.get("normal")).get("formatter"));

        run("click date_span_panel", "set datespan_radio current_month", "click confirm_button");
        // This month's weights total 10.5, so 5.0 gives 47.6%, 2.5 gives 23.8%, 2.0 gives 19.0%
        // and the folded 1.0 gives 9.5%.
        assertEquals(List.of("上海分公司 47.6%", "北京分公司 23.8%", "广州分公司 19.0%", "其他 9.5%"), legend(card));

        AbstractFormView empty = run("open ssc_service_org_dist_m sharecenter=100 usergroup=2001");
        assertEquals(0, empty.getModel().getValue("datatag"));
        assertEquals("未接收到任务，请确认是否已开展审核工作", text(empty, "defaultlabel"));
        // Without tasks the chart gets no legend option at all.
        assertNull(empty.<Chart>getControl("piechartap").getOption("legend"));
    }

    @Test
    void tipAndShareOfEachCard() {
        String out = tipAndShare("ssc_service_org_dist_m", "vectorap");
        assertTrue(out.contains("msg=当前共享中心和用户组，任务创建时间在所选时间范围内的审单任务，通过单据的工作量系数计算得出任务量。, title=服务组织分布,"), out);
        assertTrue(out.contains("title=服务组织分布, shareType=4"), out);
        assertTrue(out.contains("content=点击查看接收任务的组织分布。,"), out);
        out = tipAndShare("ssc_ser_org_satisf_card_m", "vectorap1");
        assertTrue(out.contains("msg=通过分析5个影响满意度的指标与均值的对比，评估当前组织的满意度, title=服务组织满意度分析,"), out);
        assertTrue(out.contains("content=点击查看主要服务组织的服务能力指标,"), out);
    }

    @Test
    void detailPageListsEveryOrganisationOfTheCardsSpan() {
        AbstractFormView detail = run("open ssc_service_org_dist_m sharecenter=100 usergroup=1001", "click date_span_panel",
                "set datespan_radio current_month", "click confirm_button", "click btn_detail");
        assertEquals("ssc_service_org_detail_m", detail.getEntityId());
        assertEquals("服务组织分布", detail.getFormShowParameter().getCaption());
        assertEquals(List.of("华东共享中心", "应付组", "本月"),
                List.of(text(detail, "sharecenter"), text(detail, "usergroup"), text(detail, "date_span_panel_label")));
        // Only group 1001's organisations this month appear, all of them rather than a top three:
        // 4.0 of 6.5 gives 61.5%, 1.5 gives 23.1% and 1.0 gives 15.4%.
        assertEquals(List.of("上海分公司", "北京分公司", "广州分公司"), rows(detail, "itemname"));
        assertEquals(List.of("61.5%", "23.1%", "15.4%"), rows(detail, "itemvalue"));
        assertEquals(List.of("接收任务量：4.0", "接收任务量：1.5", "接收任务量：1.0"), rows(detail, "itemvalue2"));
        assertEquals(pie(detail, "name"), List.of("上海分公司", "北京分公司", "广州分公司"));

        // opened without the centre and group: nothing is read
        AbstractFormView bare = run("open ssc_service_org_detail_m");
        assertNull(text(bare, "sharecenter"));
        assertEquals(0, bare.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void satisfactionCardComparesTheBusiestOrganisationWithTheAverage() {
        AbstractFormView card = run("open ssc_ser_org_satisf_card_m sharecenter=100 usergroup=-1");
        // Organisation 301 has the largest received weight, 5.0, so it is compared by default.
        assertEquals(301L, ((DynamicObject) card.getModel().getValue("compare_org")).get("id"));
        // received weight, rejected %, sent back %, overdue %, hours a task
        assertEquals(List.of("2.6", "33.3", "33.3", "55.6", "4.7"), radar(card, 0));
        assertEquals(List.of("5.0", "33.3", "66.7", "25.0", "4.0"), radar(card, 1));
        // 4.0 hours against 4.7 and 25.0% overdue against 55.6% read below the average, while
        // 66.7% sent back against 33.3% reads above with advice.
        assertEquals(List.of("接收任务量排名第1为主要服务对象", "低于平均值", "高于平均值建议加强对该组织的提单培训，以降低批退率。",
                "高于平均值建议加强报销制度培训。", "低于平均值"), suggestions(card));
        assertEquals(true, card.isVisible("contentflexcore"));
        assertEquals(false, card.isVisible("suggestion_panel"));
        // The suggestion panel starts folded, and the unfold and fold toggles each carry their own
        // label.
        assertEquals("展开", text(card, "up_down_label"));

        run("click up_down_flex");
        assertEquals(true, card.isVisible("suggestion_panel"));
        assertEquals(List.of("收起", "上海分公司满意度分析："), List.of(text(card, "up_down_label_2"), text(card, "labelaptitle1")));
        run("click up_down_flex_2");
        assertEquals(false, card.isVisible("suggestion_panel"));
        assertEquals("展开", text(card, "up_down_label_2"));

        run("click date_span_panel", "set datespan_radio last_month", "click confirm_button");
        assertEquals("上月", text(card, "date_span_panel_label"));
        // A new span recomputes the compared series for last month.
        assertEquals(List.of("2.0", "50.0", "0.0", "0.0", "6.0"), radar(card, 1));
    }

    @Test
    void legendHidesAndShowsASeries() {
        AbstractFormView card = run("open ssc_ser_org_satisf_card_m sharecenter=100 usergroup=-1", "click average_color_label_on");
        // Clicking a series' on label zeroes its values instead of removing the series, and swaps
        // that label for its off label.
        assertEquals(List.of("0.0", "0.0", "0.0", "0.0", "0.0"), radar(card, 0));
        assertEquals("5.0", radar(card, 1).get(0));
        assertEquals(List.of(false, true), List.of(card.isVisible("average_color_label_on"), card.isVisible("average_color_label_off")));
        run("click org_color_label_on");
        assertEquals(List.of("0.0", "0.0", "0.0", "0.0", "0.0"), radar(card, 1));
        // The off labels bring the computed values back.
        run("click average_color_label_off", "click org_color_label_off");
        assertEquals("2.6", radar(card, 0).get(0));
        assertEquals("5.0", radar(card, 1).get(0));
        assertEquals(List.of(true, false), List.of(card.isVisible("org_color_label_on"), card.isVisible("org_color_label_off")));
    }

    @Test
    void anotherOrganisationGetsItsOwnSuggestions() {
        AbstractFormView card = run("open ssc_ser_org_satisf_card_m sharecenter=100 usergroup=-1");
        List<Object> related = card.<BasedataEdit>getControl("compare_org").f7().stream().map(o -> o.get("id"))
                .collect(Collectors.toList());
        // The selector offers organisation 100 and organisations 301 to 305, in id order.
        assertEquals(List.of(100L, 301L, 302L, 303L, 304L, 305L), related);
        run("set compare_org 302");
        // For 302 the weight 2.5 ranks second. 5.5 hours over 4.7 and 50.0% rejected over 33.3%
        // get advice, while 0.0% sent back and 50.0% overdue under 55.6% read below.
        assertEquals(List.of("2.5", "50.0", "0.0", "50.0", "5.5"), radar(card, 1));
        assertEquals(List.of("接收任务量排名第2为主要服务对象", "高于平均值建议对审核人员进行宣贯，提高处理效率。",
                "高于平均值建议加强对该组织的提单培训，以降低批退率。", "低于平均值", "低于平均值"), suggestions(card));
        assertEquals(true, card.isVisible("suggestion_panel_detail"));

        run("set compare_org 304");
        // 304 has received tasks but started none, while 305 has received none, and each gets its
        // own empty-panel text.
        assertEquals(true, card.isVisible("empty_panel"));
        assertEquals("当前组织尚未开始处理任务，请确认是否已开始工作。", text(card, "empty_text"));
        run("set compare_org 305");
        assertEquals("当前组织未接收到任务，请确认是否已开展工作。", text(card, "empty_text"));
    }

    @Test
    void rankIsFoundWhenTheWeightIsSplitBetweenOpenAndCompletedTasks() {
        // 北京分公司 gets 0.25 open and 0.25 more completed: 3.0 in all, 0.3 + 2.75 if each table were rounded
        Database.runScript("insert into t_tk_task (fid, fsscid, forgid, fstate, fcoefficient, freceivetime) values"
                + " (31, 100, 302, '13', 0.25, dateadd(hour, 10, date_trunc(month, current_date)));"
                + "insert into t_tk_taskhistory (fid, fsscid, forgid, fstate, fcoefficient, freceivetime, fcompletetime) values"
                + " (32, 100, 302, '3', 0.25, dateadd(hour, 10, date_trunc(month, current_date)),"
                + " dateadd(hour, 11, date_trunc(month, current_date)));");
        AbstractFormView card = run("open ssc_ser_org_satisf_card_m sharecenter=100 usergroup=-1", "set compare_org 302");
        // The weights are summed before rounding: 2.5 plus 0.25 plus 0.25 gives 3.0, still second
        // behind 5.0.
        assertEquals("3.0", radar(card, 1).get(0));
        assertEquals("接收任务量排名第2", text(card, "label_suggest1_1"));
    }

    @Test
    void suggestionsOpenTheAnalysisOfTheOrganisation() {
        // Each entry holds a suggestion index, the expected page caption, and group 1001's value
        // on organisation 301's tasks.
        String[][] cards = {{"2", "平均处理时长", "5.0小时/单"}, {"3", "批退率", "50.0%"}, {"4", "退扫率", "50.0%"},
            {"5", "任务超期率", "33.3%"}};
        for (String[] suggestion : cards) {
            AbstractFormView page = run("open ssc_ser_org_satisf_card_m sharecenter=100 usergroup=-1",
                    "click suggestion_flex_" + suggestion[0]);
            assertEquals("ssc_dynamictab_template_m", page.getEntityId());
            assertEquals(suggestion[1], page.getFormShowParameter().getCaption());
            AbstractFormView bars = page.getChildren().get("ssc_analyse_barchart_m");
            // 上海分公司's tasks by user group
            assertEquals("usergroup", rows(bars, "groupby").get(0));
            // The row is found by group id, so the check does not depend on the sort order.
            assertEquals(suggestion[2], rows(bars, "itemvalue").get(rows(bars, "groupid").indexOf("1001")));
        }
    }

    @Test
    void withoutTasksInTheSpanTheCardShowsItsEmptyPanel() {
        // centre 200's only task was received last month
        Database.runScript("update t_tk_taskhistory set freceivetime = dateadd(month, -1, freceivetime) where fid = 95");
        AbstractFormView card = run("open ssc_ser_org_satisf_card_m sharecenter=200 usergroup=-1");
        // An organisation is still picked, but with no task in this month the radar gets no data
        // and only the default panel is visible.
        assertEquals(301L, ((DynamicObject) card.getModel().getValue("compare_org")).get("id"));
        assertEquals(List.of(false, false, true), List.of(card.isVisible("contentflexcore"),
                card.isVisible("suggestion_panel"), card.isVisible("defaultflex")));
        assertNull(card.getFieldProperty("satisfaction_radar_chart", "data"));

        // no task ever: no organisation to compare, so a suggestion opens nothing
        Database.runScript("delete from t_tk_taskhistory where fid = 95");
        card = run("open ssc_ser_org_satisf_card_m sharecenter=200 usergroup=-1", "click suggestion_flex_2");
        assertNull(card.getModel().getValue("compare_org"));
        assertEquals("ssc_ser_org_satisf_card_m", client.current().getEntityId());
    }
}
