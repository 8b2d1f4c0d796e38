/*
 * Covers the card manager opened from the home page. On open, the manager fills the
 * cc_card_management control with the saved cards, in saved order, as "selected" and every other
 * card as "more". Save only asks the control for its result. Submit saves the chosen ids, closes
 * the manager and rebuilds the home page's card cache. Cancel closes it without any change.
 */
package kd.ssc.task.mobile.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.enums.ICard;

class SscIndexSelectCardPluginTest extends ClientTest {

    /**
     * Turns a collection of ICard values into their form ids, keeping order.
     */
    private static List<String> ids(Object cards) {
        return ((Collection<?>) cards).stream().map(c -> ((ICard) c).getFormId()).collect(Collectors.toList());
    }

    @Test
    void theManagerShowsTheSavedCardsInOrderAndTheRestAsMore() {
        // unknown_m matches no card and is dropped. The other saved ids stay in saved order.
        UserParameterHelper.saveCustomCard("ssc_effic_analysis_m,scc_taskpool_card_m,unknown_m");
        AbstractFormView manager = run("open ssc_index_select_card_m");
        Map<String, Object> data = manager.<CustomControl>getControl("cc_card_management").getData();
        assertEquals(List.of("ssc_effic_analysis_m", "scc_taskpool_card_m"), ids(data.get("selected")));
        // Apart from the two selected cards, sixteen cards are offered as more, and none of the
        // selected ones is among them.
        assertEquals(16, ids(data.get("more")).size());
        assertTrue(!ids(data.get("more")).contains("scc_taskpool_card_m"));
    }

    @Test
    void saveAsksTheControlAndSubmitSavesTheCardsAndRebuildsTheHome() {
        AbstractFormView index = run("open ssc_index_m");
        // btn_save does not close the page. It only sends the control the getResult event, so the
        // data holds just two keys.
        AbstractFormView manager = run("click btn_custom_card", "click btn_save");
        Map<String, Object> data = manager.<CustomControl>getControl("cc_card_management").getData();
        assertEquals("getResult", data.get("event"));
        assertEquals(2, data.size());

        // The submitted list repeats the rank card. It is saved once, at its first position.
        run("custom cc_card_management submit [{\"id\":\"ssc_effic_taskrank_m\"},{\"id\":\"scc_todotask_card_m\"},{\"id\":\"ssc_effic_taskrank_m\"}]");
        assertTrue(manager.isClosed());
        assertEquals(index, client.current());
        // Submit closes the manager, makes the home page current again, and stores the new list in
        // its page cache.
        assertEquals("ssc_effic_taskrank_m,scc_todotask_card_m", index.getPageCache().get("CACHE_IDNEX_CARDS"));
    }

    @Test
    void cancelLeavesTheHomeAsItWas() {
        AbstractFormView index = run("open ssc_index_m");
        String cards = UserParameterHelper.getCustomCard();
        AbstractFormView manager = run("click btn_custom_card");
        // Cancel closes the manager and leaves both the saved list and the home cache at the two
        // default cards.
        run("click btn_cancel");
        assertTrue(manager.isClosed());
        assertEquals(cards, UserParameterHelper.getCustomCard());
        assertEquals("scc_taskpool_card_m,ssc_unqualified_card_m", index.getPageCache().get("CACHE_IDNEX_CARDS"));
    }
}
