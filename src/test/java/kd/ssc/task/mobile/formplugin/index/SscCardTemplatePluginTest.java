/*
 * Covers what every card form does through its cc_icon_popover control. The menu it gets depends
 * on the platform the client reports, on whether the card is already in the saved home-card list,
 * and on read-only mode. The add and remove entries rewrite the saved list and rebuild an open
 * home page at once. Share prints a client command built from the card text and a light-app
 * parameter, and writes an operation log row.
 */
package kd.ssc.task.mobile.formplugin.index;

import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.workload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

class SscCardTemplatePluginTest extends ClientTest {
    /**
     * The custom event that reports the client platform. With yzj the menu includes SHARE, and
     * after switching to web it does not.
     */
    private static final String PLATFORM = "custom cc_icon_popover PlatformInfo {\"platformId\":\"yzj\"}";

    /** The menu ids and parameters the popover got last. */
    private static List<String> menu(AbstractFormView card) {
        // Reads the last menu list sent to the popover, turning each entry into
        // "id:customer_params".
        List<?> menus = (List<?>) card.<CustomControl>getControl("cc_icon_popover").getData().get("menus");
        return menus.stream().map(m -> ((Map<?, ?>) m).get("id") + ":" + ((Map<?, ?>) m).get("customer_params"))
                .collect(Collectors.toList());
    }

    @Test
    void thePopoverMenuFollowsPlatformHomeCardsAndReadOnly() {
        // The card is not yet saved as a home card, so the manager entry offers ADD.
        AbstractFormView card = run("open scc_todotask_card_m sharecenter=100 usergroup=-1", PLATFORM);
        assertEquals(List.of("SHARE:cp", "CARD_MANAGER:ADD"), menu(card));
        // Once the card is saved and the platform is reported as web, only REMOVE is left.
        UserParameterHelper.saveCustomCard("scc_todotask_card_m");
        run("custom cc_icon_popover PlatformInfo {\"platformId\":\"web\"}");
        assertEquals(List.of("CARD_MANAGER:REMOVE"), menu(card));

        // A read-only card gets an empty menu and hides text_warning.
        AbstractFormView shared = run("open scc_taskpool_card_m sharecenter=100 usergroup=-1 onlyRead=true", PLATFORM);
        assertEquals(List.of(), menu(shared));
        assertFalse(shared.isVisible("text_warning"));
    }

    @Test
    void addAndRemoveSaveTheHomeCardsAndRefreshTheHomePage() {
        AbstractFormView index = run("open ssc_index_m");
        // workloadap opens the subject page and the view switches to its to-do card child. ADD
        // then appends that card after the two default cards.
        AbstractFormView card = run("click workloadap", "view scc_todotask_card_m", PLATFORM,
                "custom cc_icon_popover click {\"id\":\"CARD_MANAGER\",\"customer_params\":\"ADD\"}");
        assertEquals("scc_taskpool_card_m,ssc_unqualified_card_m,scc_todotask_card_m", UserParameterHelper.getCustomCard());
        assertEquals(List.of("SHARE:cp", "CARD_MANAGER:REMOVE"), menu(card));
        // The open home page gains the card as a child without being reopened.
        assertTrue(index.getChildren().containsKey("scc_todotask_card_m"));
        assertEquals(List.of("已添加到首页。"), card.getMessages());

        // REMOVE takes the card out of the saved list and from the home page, and the entry turns
        // back into ADD.
        run("custom cc_icon_popover click {\"id\":\"CARD_MANAGER\",\"customer_params\":\"REMOVE\"}");
        assertEquals("scc_taskpool_card_m,ssc_unqualified_card_m", UserParameterHelper.getCustomCard());
        assertEquals(List.of("SHARE:cp", "CARD_MANAGER:ADD"), menu(card));
        assertFalse(index.getChildren().containsKey("scc_todotask_card_m"));
    }

    @Test
    void shareSendsTheCardTextOrTellsThatNoLightAppIsSet() {
        // Loads the task-pool data, which gives the card seven pending tasks.
        workload();
        AbstractFormView card = run("open scc_taskpool_card_m sharecenter=100 usergroup=-1");
        // printed returns what the runtime prints. Share produces a callYZJApi command carrying
        // the card text, the light-app id and the title.
        String command = printed("custom cc_icon_popover click {\"id\":\"SHARE\"}");
        assertTrue(command.contains("client command callYZJApi"), command);
        assertTrue(command.contains("content=当前待处理：7") && command.contains("lightAppId=app01")
                && command.contains("title=任务池"), command);
        // Each share writes one operation log row named 分享卡片.
        assertEquals(1, Database.query("select * from bos_operationlog where opname = '分享卡片'").size());

        // Without the ssc_yzj_appid parameter, share sends no command and asks for the light app
        // to be set up.
        Database.update("delete from bos_appparameter where paramkey = 'ssc_yzj_appid'");
        run("custom cc_icon_popover click {\"id\":\"SHARE\"}");
        assertEquals(List.of("未关联云之家轻应用，请联系系统管理员维护系统参数。"), card.getMessages());
    }
}
