/*
 * Tests the stock-trend card. It first draws six monthly stock points and then, after the radio is
 * switched, seven daily points. Each time it also draws the warning value saved for the same
 * centre and group as a transparent series and as a mark line.
 */
package kd.ssc.task.mobile.formplugin.workload;

import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.workload;
import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.series;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.Chart;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

class SscTaskStockTrendCardFormPluginTest extends ClientTest {

    @Test
    void sixMonthlyThenSevenDailyStockPointsAndTheWarningLine() {
        workload();
        // Saved before opening so the card reads the warning of 4 with the notice on.
        UserParameterHelper.saveKeyValue("scc_taskpool_card_m#100#-1", "4#1#0000-00-00");
        AbstractFormView card = run("open ssc_taskstock_trend_m sharecenter=100 usergroup=-1");
        // two tasks came last month, seven today; two were completed today
        assertEquals(List.of(0, 0, 0, 0, 2, 7), series(card, "taskstock_trend", "存量趋势"));
        assertEquals(List.of(4), series(card, "taskstock_trend", "透明预警辅助"));
        Map<?, ?> markLine = (Map<?, ?>) card.<Chart>getControl("taskstock_trend").getSeries().get(0).getPropValue("markLine");
        // The first data entry of the mark line on the first series sets the line at height 4.
        assertEquals(4, ((Map<?, ?>) ((List<?>) markLine.get("data")).get(0)).get("yAxis"));

        run("set radiogroupfield 2");
        // Daily points: the 2 tasks from last month stand every day until today, when 7 received
        // and 2 completed give 2 + 7 − 2 = 7.
        assertEquals(List.of(2, 2, 2, 2, 2, 2, 7), series(card, "taskstock_trend", "存量趋势"));
        // The x axis has one label per daily point.
        assertEquals(7, ((List<?>) card.<Chart>getControl("taskstock_trend").getXAxis().getPropValue("data")).size());
    }
}
