/*
 * Covers the check-item automation card, its per-bill detail list and a bill's manual-point page.
 * Each rate is automated items over all check items, summed over the centre's task bills. A centre
 * with no items shows "-" on the card. The per-bill pages show 0.0% instead.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;

class SscIntelligenceCheckItemCardFormPluginTest extends IntelligenceTest {
    private static final String CARD = "open ssc_checkitem_card_m sharecenter=100 usergroup=-1";

    @Test
    void theCardCountsTheCentresAutomatedAndManualCheckItems() {
        // schemes: 4 items (7501, on two bills) + 4 + 0 (7502 does not parse); manual points 1 + 2
        AbstractFormView card = run(CARD);
        // Eight automated and three manual items give 8 / 11 = 72.7%.
        assertTexts(card, "label_intecheck_percent", "72.7%", "intelligence_count", "8", "artificial_count", "3");
        assertTrue(printed("click vector_tip").contains("title=检查项自动化率"));

        card = run("open ssc_checkitem_card_m sharecenter=200 usergroup=-1");
        // Centre 200 has no check items, so its rate is "-" and its counts are 0.
        assertTexts(card, "label_intecheck_percent", "-", "intelligence_count", "0");
    }

    @Test
    void theDetailListsEveryTaskBillByShareAndABillShowsItsManualPoints() {
        AbstractFormView detail = run(CARD, "click detail_label");
        assertEquals("检查项自动化率", detail.getFormShowParameter().getCaption());
        assertEquals("72.7%", text(detail, "inte_checkitem_percent"));
        // Travel has 4 automated and 1 manual item, so 4/5 = 80.0%. Expense has 4 and 2, so 4/6 =
        // 66.7%. Payment has none and shows 0/0 as 0.0%.
        assertEquals(List.of("差旅报销单 4/5 80.0%", "费用报销单 4/6 66.7%", "付款申请单 0/0 0.0%"),
                rows(detail, "bill_name", "intecheckitem_total", "inte_checkitem_percent_e"));

        // A detail row opens that bill's manual points, numbered in order.
        AbstractFormView arti = run("rowclick entryentity 1");
        assertEquals("ssc_checkitem_arti_m", arti.getEntityId());
        assertTexts(arti, "bill_name", "费用报销单", "intecheckitem_totalcount", "4/6", "inte_checkitem_bill", "66.7%");
        assertEquals(List.of("人工检查项1： 发票抬头是否正确", "人工检查项2： 附件是否齐全"), rows(arti, "item_sequence", "item_detail"));

        // a bill without manual points hides the list
        arti = run("close", "rowclick entryentity 2");
        // A bill without manual points shows 0.0% and hides the list.
        assertEquals("0.0%", text(arti, "inte_checkitem_bill"));
        assertFalse(arti.isVisible("entryentity"));
    }

    @Test
    void aBillWithoutCheckItemDataInTheCentreCountsNoItems() {
        // centre 200 has no task bills, so bill 5001 has no check-item data there
        AbstractFormView arti = run("open ssc_checkitem_arti_m sharecenter=200 usergroup=-1 task_bill_id=5001");
        // Opened straight for centre 200, the centre rate is "-" while the bill shows 0/0 and
        // 0.0%.
        assertTexts(arti, "inte_checkitem_percent", "-", "bill_name", "差旅报销单", "intecheckitem_totalcount", "0/0",
                "inte_checkitem_bill", "0.0%");
        assertFalse(arti.isVisible("entryentity"));
    }
}
