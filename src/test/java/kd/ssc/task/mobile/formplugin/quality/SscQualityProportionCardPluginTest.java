/*
 * Exercises the card that charts unqualified quality-check points for centre 100. The pie keeps
 * the three most frequent failing points and folds the rest into one slice, while the detail page
 * lists every point. A span without tasks empties that list, and groups 1002 and 1003 cover the
 * two empty states of the card.
 */
package kd.ssc.task.mobile.formplugin.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.Series;

class SscQualityProportionCardPluginTest extends QualityTest {
    private static final String CARD = "open ssc_quality_proportion_m sharecenter=100 usergroup=";

    @Test
    void openDrawsTheTopThreeFailingPointsAndTheRest() {
        AbstractFormView card = run(CARD + "-1");
        Series pie = card.<PieChart>getControl("piechartap_quality_propor").getSeries().get(0);
        List<?> slices = (List<?>) pie.getPropValue("data");
        // Five failures in all: 2 of 5 gives 40.0% and each single failure 20.0%. The fourth
        // point, which the detail page names, lands in the rest slice.
        assertEquals(List.of("附件不全=2", "金额不符=1", "审批缺失=1", "其他=1"), slices.stream()
                .map(s -> ((Map<?, ?>) s).get("name") + "=" + ((Map<?, ?>) s).get("value")).collect(Collectors.toList()));
        // The centre label of the pie carries the total failure count, 5.
        assertTrue(pie.getPropValue("label").toString().contains("'{b|5}'"));
        assertEquals(List.of("附件不全 40.0%", "金额不符 20.0%", "审批缺失 20.0%", "其他 20.0%"), List.of(0, 1, 2, 3).stream()
                .map(i -> text(card, "pieitemqplabeln" + i) + " " + text(card, "pieitemqplabelv" + i)).collect(Collectors.toList()));
        assertEquals(4, card.getModel().getValue("datatag"));
        assertTrue(printed(SHARE).contains("content=点击查看质检点不合格占比,"));
    }

    @Test
    void withoutUnqualifiedOrWithoutAnyQualityTaskATipShows() {
        // Group 1002 has completed quality tasks but none failed, while group 1003 has none
        // completed, and each gets its own tip.
        AbstractFormView passed = run(CARD + "1002");
        assertEquals("未发现质检不合格任务，请确认质检工作进度。", text(passed, "defaultlabel"));
        assertEquals(0, passed.getModel().getValue("datatag"));
        AbstractFormView none = run(CARD + "1003");
        assertEquals("未发现已完成的质检任务。", text(none, "defaultlabel"));
    }

    @Test
    void detailListsEveryPointAndEmptiesOnASpanWithoutTasks() {
        AbstractFormView detail = run(CARD + "-1", "click btn_qproportion_detail");
        assertEquals("ssc_quality_prop_detail_m", detail.getEntityId());
        assertEquals("质检点不合格占比", detail.getFormShowParameter().getCaption());
        assertEquals("华东共享中心", text(detail, "sharecenter"));
        assertEquals("全部用户组", text(detail, "usergroup"));
        assertEquals(List.of("附件不全 不合格数：2 40.0%", "金额不符 不合格数：1 20.0%", "审批缺失 不合格数：1 20.0%",
                "发票过期 不合格数：1 20.0%"), entry(detail, "pointpercentlist", "pointname", "pointtimes", "pointpercent"));

        // A January 2000 range holds no task, so the entry list is cleared and the span label
        // shows the custom dates in yyyy/MM/dd form.
        String printed = printed(customSpan(LocalDate.of(2000, 1, 1), LocalDate.of(2000, 1, 31)));
        assertTrue(printed.contains("ssc_quality_prop_detail_m.pointpercentlist: 0 rows"));
        assertEquals("未发现已完成的质检任务。", text(detail, "defaultlabel"));
        assertEquals("2000/01/01 ~ 2000/01/31", text(detail, "date_span_panel_label"));
    }
}
