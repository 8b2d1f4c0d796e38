/*
 * Drives the efficiency analysis card through the mobile client: its trend chart by month and by
 * day, the tip shown when there are no tasks, the error when no centre is given, the tips dialog,
 * the detail link, and the share text of three efficiency cards.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.Series;

class SscEfficiencyAnalysisCardPluginTest extends EfficiencyTest {

    /**
     * Series 1 is the per-person line. Its points are compared as printed text, so the number of
     * decimals is checked as well.
     */
    private static List<String> line(AbstractFormView card) {
        Series line = card.<CustomChart>getControl("efficiencytendchart").getSeries().get(1);
        return Arrays.stream((Object[]) line.getPropValue("data")).map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    void monthsThenDaysWithTheErrorCount() {
        AbstractFormView card = run("open ssc_effic_analysis_m sharecenter=100 usergroup=-1");
        // last month 7.0 by three people, this month 15.5 (task 3 counted as 1) by four
        assertEquals(List.of("0.0", "0.0", "0.0", "2.0", "2.3", "3.9"), line(card));
        Series bar = card.<CustomChart>getControl("efficiencytendchart").getSeries().get(0);
        // The bar point for this month carries people, efficiency and value: 15.5 over 4 people is
        // 3.875, shown half-up as 3.9, and last month's 7.0 over 3 gives 2.3.
        assertEquals("{p=4, e=3.9, value=15.5}", String.valueOf(((Object[]) bar.getPropValue("data"))[5]));
        // One task had no coefficient, hence the notice. The card also keeps this month's figure
        // in the page cache for sharing.
        assertEquals("1条任务获取任务量系数失败，默认为标准系数1.00。", text(card, "errorcountlabel"));
        assertEquals("3.9", card.getPageCache().get("CACHE_SHARE_VALUE"));

        // The day view has seven points, matching the 过去7天 tip of the empty case.
        run("set radiogroupfield day");
        assertEquals(List.of("0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "3.9"), line(card));

        // Group 1002 alone has 2.0 and 4.0 over the last two months. The notice is hidden because
        // the task without a coefficient is outside this group.
        AbstractFormView group = run("open ssc_effic_analysis_m sharecenter=100 usergroup=1002");
        assertEquals(List.of("0.0", "0.0", "0.0", "0.0", "2.0", "4.0"), line(group));
        assertEquals(false, group.isVisible("errorcountfp"));
    }

    @Test
    void withoutTasksTheTipAndWithoutCentreTheError() {
        // Centre 200 has no completed tasks, so the tip flex replaces the content, and the tip
        // text follows the mode of the radio group.
        AbstractFormView card = run("open ssc_effic_analysis_m sharecenter=200");
        assertEquals(true, card.isVisible("defaultflex"));
        assertEquals(false, card.isVisible("contentflexcore"));
        assertEquals("过去6个月暂无已完成的任务", text(card, "defaultlabel"));
        run("set radiogroupfield day");
        assertEquals("过去7天暂无已完成的任务", text(card, "defaultlabel"));
        assertTrue(card.<CustomChart>getControl("efficiencytendchart").getSeries().isEmpty());

        // client.run hands the error back instead of throwing it, so its type and message can be
        // checked.
        RuntimeException error = client.run("open ssc_effic_analysis_m");
        assertInstanceOf(KDBizException.class, error);
        assertEquals("未指定共享中心。", error.getMessage());
    }

    @Test
    void tipsExplainTheFigure() {
        // The tips dialog reaches the client only as printed output, so the check searches that
        // text.
        String out = printed("open ssc_effic_analysis_m sharecenter=100", "click effictips");
        assertTrue(out.contains("showConfirm {msg=平均每人已完成的任务量，其中任务量由任务乘以任务量系数得出。, title=人均效能"), out);
    }

    @Test
    void detailOpensTheGroupPageWithTheSameScope() {
        // The detail button carries the card's centre and group over to the group page as custom
        // params.
        AbstractFormView page = run("open ssc_effic_analysis_m sharecenter=100 usergroup=1001", "click detailbtn");
        assertEquals("ssc_effic_group_m", page.getEntityId());
        assertEquals("人均效能分布", page.getFormShowParameter().getCaption());
        assertEquals("1001", page.getFormShowParameter().getCustomParam("usergroup"));
        assertEquals("100", page.getFormShowParameter().getCustomParam("sharecenter"));
    }

    @Test
    void eachCardSharesItsOwnText() {
        // The same SHARE popover click goes to each card; the first share uses the cached 3.9, the
        // other two use fixed content.
        String popover = "custom cc_icon_popover click {\"id\":\"SHARE\"}";
        String out = printed("open ssc_effic_analysis_m sharecenter=100", popover,
                "open ssc_effic_analysis_g_m sharecenter=100", popover, "open ssc_effic_taskrank_m sharecenter=100", popover);
        // Exactly one callYZJApi line per card is expected.
        List<String> shares = out.lines().filter(l -> l.contains("callYZJApi")).collect(Collectors.toList());
        assertEquals(3, shares.size(), out);
        assertTrue(shares.get(0).contains("title=人均效能及趋势") && shares.get(0).contains("content=本月人均效能：3.9"), shares.get(0));
        assertTrue(shares.get(1).contains("title=用户组效能分析") && shares.get(1).contains("content=点击查看详情"), shares.get(1));
        assertTrue(shares.get(2).contains("title=本月完成任务量排行") && shares.get(2).contains("content=点击查看本月完成任务量排行"), shares.get(2));
    }
}
