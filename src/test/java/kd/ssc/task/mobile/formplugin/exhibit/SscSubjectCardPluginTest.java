package kd.ssc.task.mobile.formplugin.exhibit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Container;
import kd.ssc.task.mobile.ClientTest;

class SscSubjectCardPluginTest extends ClientTest {

    @Test
    void theSubjectPageShowsItsCardsForTheGivenCentreAndGroupAndGoesBackHome() {
        AbstractFormView subject = run("open ssc_subject_card_m formIds=a_m,b_m sharecenter=200 usergroup=2001 notice=1");
        assertEquals(200L, ((DynamicObject) subject.getModel().getValue("sharecenter")).get("id"));
        assertEquals("2001", subject.getModel().getValue("usergroup"));
        assertEquals(1, subject.getModel().getValue("showtag"));
        assertEquals(List.of("a_m", "b_m"), subject.<Container>getControl("cardcontainer").getItems());

        AbstractFormView index = run("click btnbackindex");
        assertEquals("ssc_index_m", index.getEntityId());
        assertEquals("2001", index.getModel().getValue("usergroup"));
    }

    @Test
    void theShareLinkShowsNamesAndTheSharerKeepsTheCardsWritable() {
        AbstractFormView share = run("open ssc_share_card_m sharecenter=100 usergroup=1001 uid=100");
        assertEquals("华东共享中心", text(share, "sharecenter"));
        assertEquals("应付组", text(share, "usergroup"));
        assertEquals(1, share.getModel().getValue("showtag"));

        AbstractFormView all = run("open ssc_share_card_m sharecenter=100 usergroup=-1 uid=101");
        assertEquals("全部用户组", text(all, "usergroup"));
        assertEquals(null, all.getModel().getValue("showtag"));
    }

    @Test
    void aShareLinkWithoutCentreShowsTheError() {
        AbstractFormView share = run("open ssc_share_card_m usergroup=1001");
        assertEquals(List.of("分享链接有误,未选择共享中心。"), share.getMessages());
    }
}
