/*
 * Covers the smart-audit rate card and the pages it opens. The card computes the rate of
 * auto-audited tasks over a date span, compares it with last month, a year ago and all history,
 * and estimates saved man-days, efficiency and quality. The simulation page starts from the card's
 * current figures and recomputes them for a rate set on a slider. The distribution page splits the
 * rate by bill type and leads to a bill type's robot-group rules. A span changes through
 * date_span_panel and confirm_button, on the card or on the simulation page.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Slider;

class SscIntelligenceAuditPercentCardFormPluginTest extends IntelligenceTest {
    private static final String CARD = "open ssc_inte_audit_card_m sharecenter=100 usergroup=-1";
    /**
     * LAST_MONTH picks the last-month radio, and JANUARY_2020 sets a custom range that holds no
     * tasks.
     */
    private static final String[] LAST_MONTH = {"click date_span_panel", "set datespan_radio last_month", "click confirm_button"};
    private static final String[] JANUARY_2020 = {"click date_span_panel", "set daterangefield_startdate 2020/01/01",
        "set daterangefield_enddate 2020/01/31", "click confirm_button"};

    @Test
    void theCardShowsTheMonthsRateWithItsComparisonsAndEstimates() {
        AbstractFormView card = run(CARD);
        // datatag is 1 while the span has tasks.
        assertEquals(1, card.getModel().getValue("datatag"));
        // Fifty percent is 2 of the month's 4 tasks. Against last month's 25% that is +100%.
        // Against history's 3 of 8 (37.5%), 50 / 37.5 = 1.33 gives +33%. For quality, 66.7%
        // against 50% gives the 33.3% shown as a decline.
        assertEquals(50, card.<ProgressBar>getControl("progressbar").getPercent());
        // against last month's 25%, no month a year ago, and all history's 3 of 8
        assertTexts(card, "percent_label", "50.0%", "month_ealier", "+100%", "year_ealier", "-", "average", "+33%");
        // man-days: 2 auto tasks x (10 manual hours x 2 persons / 8) / 2 manual tasks
        assertTexts(card, "label_cost", "2", "label_people", "2.5", "month_ealier_people", "+150%", "label_time", "2.8",
                "label_efficency_change", "效率提升(预估)", "label_eff", "45.0%");
        // quality checks of this month's tasks: 2 of 3 unqualified, of the manual ones 1 of 2
        assertTexts(card, "label_qualper", "66.7%", "label_qualification", "质量下降(预估)", "label_qual", "33.3%");
    }

    @Test
    void anotherSpanRecomputesTheCardAndAnEmptyOneShowsTheTip() {
        AbstractFormView card = run(CARD);
        // Last month the rate is 25% with one auto task, and the quality ratio shows "-".
        run(LAST_MONTH);
        assertTexts(card, "date_span_panel_label", "上月", "percent_label", "25.0%", "label_cost", "1", "label_qualper", "-");

        run(JANUARY_2020);
        // A span without tasks sets datatag to 0 and shows the tip.
        assertEquals(0, card.getModel().getValue("datatag"));
        assertEquals("当前期间未发现已处理任务，请确认是否已开展审核工作。", text(card, "defaultlabel"));
    }

    @Test
    void eachArrowExplainsItsFigure() {
        // Each arrow opens a confirm dialog whose title names its figure.
        String out = printed(CARD, "click vector_of_cost", "click vector_of_efficency", "click vector_of_qualification",
                "click vector_of_auto");
        for (String title : List.of("节省人力(预估)", "效率变化(预估)", "质量变化(预估)", "title=智能审单率")) {
            assertTrue(out.contains("showConfirm") && out.contains(title), title);
        }
    }

    @Test
    void eachCardSharesItsOwnText() {
        String share = "custom cc_icon_popover click {\"id\":\"SHARE\"}";
        // the audit card shares this month's rate even after switching to last month
        run(CARD);
        run(LAST_MONTH);
        // Share always uses this month's rate, not the span on screen. Each other card shares its
        // own figure.
        assertTrue(printed(share).contains("content=本月智能审单率：50.0%"));
        assertTrue(printed("open ssc_checkitem_card_m sharecenter=100 usergroup=-1", share).contains("content=当前自动化率：72.7%"));
        assertTrue(printed("open ssc_intequal_analysis_m sharecenter=100 usergroup=-1", share)
                .contains("content=当前智能质检占比：50.0%"));
    }

    @Test
    void theSimulationComparesTheCurrentRateAndAnEmptySpanShowsTheEmptyPage() {
        // The simulation page takes the card's current rate, auto-task count, saved man-days and
        // quality ratio.
        AbstractFormView page = run(CARD, "click imtate_label");
        assertEquals("ssc_inteaudit_imitate_m", page.getEntityId());
        assertEquals("50.0%", page.<ProgressBar>getControl("progress_current_percent").getText());
        assertTexts(page, "label_ssc", "华东共享中心", "label_group", "全部用户组", "current_audit_count", "2个",
                "current_decrease_cost", "2.5人天", "current_unqulify", "66.7%");
        // no simulated rate yet: the setting block and no simulated figures
        assertTrue(page.isVisible("flexpanel_setting"));
        // Until a simulated rate is set, the simulated figures show "--".
        assertEquals("--", text(page, "new_audit_count"));

        run("close");
        // The page is reopened after switching the card to an empty span. It then shows
        // defaultflex and hides the main panel but still names the centre.
        run(JANUARY_2020);
        page = run("click imtate_label");
        assertTrue(page.isVisible("defaultflex"));
        assertFalse(page.isVisible("flexpanelap1"));
        assertEquals("华东共享中心", text(page, "label_ssc"));
        // switching the page itself to a span with tasks recomputes the simulation
        run(LAST_MONTH);
        assertFalse(page.isVisible("defaultflex"));
        assertEquals("25.0%", page.<ProgressBar>getControl("progress_current_percent").getText());
        assertEquals("1个", text(page, "current_audit_count"));
    }

    @Test
    void aSimulatedRateIsHeldAtTheCurrentRateAndRecomputesThePage() {
        AbstractFormView page = run(CARD, "click imtate_label");
        // The setting page's slider starts at the current rate of 50.
        AbstractFormView setting = run("click vector_settting");
        assertEquals("ssc_imitatevalue_m", setting.getEntityId());
        Slider slider = setting.getControl("sliderap");
        assertEquals(50, slider.getSliderValue()[1]);
        // A value below the current rate is set back to 50.
        run("slide sliderap 0 30");
        assertEquals(50, slider.getSliderValue()[1]);
        // With 75%, 3 of the 4 tasks are auto (+50% on 2). At 1.25 man-days each, 3 × 1.25 = 3.75
        // is shown as 3.8.
        run("slide sliderap 0 75", "operation confirm");
        assertTrue(setting.isClosed());
        assertEquals("75.0%", page.<ProgressBar>getControl("progress_new_percent").getText());
        assertTexts(page, "new_audit_count", "3个", "percent_audit_count", "+50%", "new_decrease_cost", "3.8人天");
        assertTrue(page.isVisible("suggestion_panel"));

        // Reset reopens the slider at the last chosen 75.
        setting = run("click vector_resettting");
        assertEquals(75, setting.<Slider>getControl("sliderap").getSliderValue()[1]);
    }

    @Test
    void theDistributionListsEveryBillTypeOfTheCentreByRate() {
        AbstractFormView page = run(CARD, "click detail_label");
        assertEquals("ssc_inteaudit_distri_m", page.getEntityId());
        // Rows are sorted by rate. A bill type with no tasks still appears, with "-" and 0/0.
        assertTexts(page, "inte_audit_task_count", "2", "total_task_count", "4", "inte_audit_percent", "50.0%");
        assertEquals(List.of("差旅报销单 66.7% 2/3", "费用报销单 0.0% 0/1", "付款申请单 - 0/0"),
                rows(page, "bill_name", "inte_audit_percent_entry", "inteaudit_totaltask"));

        // the simulation page opens it too, here for one group
        page = run("open ssc_inte_audit_card_m sharecenter=100 usergroup=1001", "click imtate_label", "click flexpanelap7611");
        // Opened for group 1001, only that group's tasks count, so travel falls to 0 of 1.
        assertEquals("应付组", text(page, "label_group"));
        assertEquals(List.of("差旅报销单 0.0% 0/1", "费用报销单 - 0/0", "付款申请单 - 0/0"),
                rows(page, "bill_name", "inte_audit_percent_entry", "inteaudit_totaltask"));
    }

    @Test
    void aBillTypeShowsItsRateAndTheRobotGroupsRules() {
        // The first row is travel, with 2 of 3 tasks auto and one robot-group rule.
        AbstractFormView page = run(CARD, "click detail_label", "rowclick entryentity 0");
        assertEquals("ssc_inteaudit_condition_m", page.getEntityId());
        assertTexts(page, "bill_name", "差旅报销单", "inte_audit_percent_bill", "66.7%", "inteaudit_totalcount", "2/3");
        assertEquals(List.of("审核任务 金额 < 5000 小额自动"), rows(page, "tasktype", "condition", "fremark"));

        // a bill type without tasks, then a centre without a robot group
        page = run("close", "rowclick entryentity 2");
        // A bill type with no tasks shows "-" and 0/0 and hides the rule list.
        assertTexts(page, "inte_audit_percent_bill", "-", "inteaudit_totalcount", "0/0");
        assertFalse(page.isVisible("entryentity"));
        // After group 1003 is renumbered, travel's rule list is hidden too.
        Database.update("update t_tk_usergroup set fnumber = 'G03' where fid = 1003");
        page = run("close", "rowclick entryentity 0");
        assertFalse(page.isVisible("entryentity"));
    }
}
