/*
 * Covers the subject page and the share page, which both host several cards. Each page takes the
 * centre, the group and a comma-separated list of card form ids from its open parameters. It lays
 * out one panel per id in cardcontainer and opens a child form for each card that exists. The
 * share page shows the centre and group by name, marks its cards as shared, and makes them
 * read-only depending on the uid it is given.
 */
package kd.ssc.task.mobile.formplugin.exhibit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.ssc.task.mobile.ClientTest;

class SscSubjectCardPluginTest extends ClientTest {

    @Test
    void theSubjectPageShowsItsCardsForTheGivenCentreAndGroupAndGoesBackHome() {
        // a_m gets a panel in the container, but only scc_taskpool_card_m opens as a child form.
        AbstractFormView subject = run("open ssc_subject_card_m formIds=scc_taskpool_card_m,a_m sharecenter=200 usergroup=2001 notice=1");
        // The centre is held as a base-data object with the long id 200, and the group as the
        // string "2001".
        assertEquals(200L, ((DynamicObject) subject.getModel().getValue("sharecenter")).get("id"));
        assertEquals("2001", subject.getModel().getValue("usergroup"));
        assertEquals(1, subject.getModel().getValue("showtag"));
        assertEquals(List.of("scc_taskpool_card_m", "a_m"), subject.<Container>getControl("cardcontainer").getItems());
        assertEquals(List.of("scc_taskpool_card_m"), List.copyOf(subject.getChildren().keySet()));

        // The back button opens the home page with the same group.
        AbstractFormView index = run("click btnbackindex");
        assertEquals("ssc_index_m", index.getEntityId());
        assertEquals("2001", index.getModel().getValue("usergroup"));
    }

    @Test
    void theShareLinkShowsNamesAndTheSharerKeepsTheCardsWritable() {
        AbstractFormView share = run("open ssc_share_card_m sharecenter=100 usergroup=1001 uid=100 formIds=scc_taskpool_card_m");
        // Ids become names here: centre 100 is 华东共享中心 and group 1001 is 应付组.
        assertEquals("华东共享中心", text(share, "sharecenter"));
        assertEquals("应付组", text(share, "usergroup"));
        assertEquals(1, share.getModel().getValue("showtag"));
        FormShowParameter card = share.getChildren().get("scc_taskpool_card_m").getFormShowParameter();
        // With uid 100, the child card is flagged as shared and gets no onlyRead parameter.
        assertEquals("true", card.getCustomParam("CARD_IS_SHARE"));
        assertNull(card.getCustomParam("onlyRead"));

        // Group -1 stands for all groups. With uid 101, showtag stays unset and the child card is
        // opened with onlyRead "true".
        AbstractFormView all = run("open ssc_share_card_m sharecenter=100 usergroup=-1 uid=101 formIds=scc_taskpool_card_m");
        assertEquals("全部用户组", text(all, "usergroup"));
        assertNull(all.getModel().getValue("showtag"));
        assertEquals("true", all.getChildren().get("scc_taskpool_card_m").getFormShowParameter().getCustomParam("onlyRead"));

        // a link without a group shows all groups and its cards
        AbstractFormView none = run("open ssc_share_card_m sharecenter=100 uid=100 formIds=scc_taskpool_card_m");
        assertEquals("全部用户组", text(none, "usergroup"));
        assertEquals(List.of("scc_taskpool_card_m"), List.copyOf(none.getChildren().keySet()));
    }

    @Test
    void aShareLinkWithoutCentreShowsTheError() {
        // Without a centre, the share page shows a message instead of throwing.
        AbstractFormView share = run("open ssc_share_card_m usergroup=1001");
        assertEquals(List.of("分享链接有误,未选择共享中心。"), share.getMessages());
    }
}
