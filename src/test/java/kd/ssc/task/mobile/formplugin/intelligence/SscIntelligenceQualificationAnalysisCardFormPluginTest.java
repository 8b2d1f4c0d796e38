/*
 * Checks the intelligent quality-inspection card of centre 100 across all user groups on the
 * quality data. It covers the share of intelligent tasks, the rectification rates of intelligent
 * and common tasks, the tip sheet, and the two tips that replace the figures.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;

class SscIntelligenceQualificationAnalysisCardFormPluginTest extends IntelligenceTest {
    private static final String CARD = "open ssc_intequal_analysis_m sharecenter=100 usergroup=-1";

    @Test
    void theCardShowsTheIntelligentShareAndTheRectificationRates() {
        // intelligent: history 21 and pool task 31 of 4; rectified: 21 of the intelligent, none of 22, 23
        AbstractFormView card = run(CARD);
        // datatag is 1 here while figures are shown, and it stays 0 in both tip cases below.
        assertEquals(1, card.getModel().getValue("datatag"));
        assertTexts(card, "label_intequal_percent", "50.0%", "reform_intequal_percent", "100.0%",
                "reform_commonqual_percent", "0.0%");
        assertTrue(printed("click vector_tip").contains("title=智能质检应用分析"));
    }

    @Test
    void withoutQualityTasksOrIntelligentOnesTheCardShowsItsTip() {
        AbstractFormView card = run("open ssc_intequal_analysis_m sharecenter=200 usergroup=-1");
        assertEquals(0, card.getModel().getValue("datatag"));
        assertEquals("未发现已完成的质检任务。", text(card, "defaultlabel"));

        // Clearing the intelligent flag on every sample leaves centre 100 with quality tasks but
        // none intelligent, which selects the second tip.
        Database.update("update t_tk_checksamplelibrary set fissmart = '0'");
        card = run(CARD);
        assertEquals(0, card.getModel().getValue("datatag"));
        assertEquals("未启用智能质检，建议启用以提高质检效率和审单质量。", text(card, "defaultlabel"));
    }
}
