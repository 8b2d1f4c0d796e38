/*
 * Covers the home page's set-up and reactions. Permission and the team-leader parameter decide
 * which centre and groups a user gets. The chosen centre, group and card list go into the model,
 * the page cache and each child card's parameters. Changing the centre or group rebuilds these. A
 * missing view permission, a forbidden centre or a centre without groups is refused with a
 * message, an error or a closed page. user(n) switches the acting user before the page is opened.
 */
package kd.ssc.task.mobile.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

class SscTaskIndexPluginTest extends ClientTest {

    /**
     * Values of the group combo items, in the order shown.
     */
    private static List<String> groups(AbstractFormView view) {
        return view.<ComboEdit>getControl("usergroup").getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Id of the selected centre's base-data object.
     */
    private static Object centre(AbstractFormView view) {
        return ((DynamicObject) view.getModel().getValue("sharecenter")).get("id");
    }

    @Test
    void superUserGetsFirstCentreAllGroupsAndTheDefaultCards() {
        // The default user gets the first centre, 100. Its group list starts with "-1" (all
        // groups), which is selected.
        AbstractFormView index = run("open ssc_index_m");
        assertEquals(100L, centre(index));
        assertEquals(List.of("-1", "1001", "1002"), groups(index));
        assertEquals("-1", index.getModel().getValue("usergroup"));
        // both default cards get a panel; the saved list keeps those whose form opened
        assertEquals(List.of("scc_taskpool_card_m", "ssc_unqualified_card_m"), index.<Container>getControl("cardcontainer").getItems());
        // The saved card list is the children's keys joined by commas, so it only holds cards
        // whose form opened.
        assertEquals(String.join(",", index.getChildren().keySet()), UserParameterHelper.getCustomCard());
        // The page cache keeps the card list under the key CACHE_IDNEX_CARDS, spelled as written.
        assertEquals("scc_taskpool_card_m,ssc_unqualified_card_m", index.getPageCache().get("CACHE_IDNEX_CARDS"));
    }

    @Test
    void teamLeaderGetsThePermittedCentreAndTheGroupsHeLeads() {
        // Turns on the team-leader parameter usegrouptl for org 100.
        Database.runScript("insert into bos_appparameter (appid, orgid, paramkey, paramvalue, valuetype)"
                + " values ('83bfebc8000020ac', 100, 'usegrouptl', 'true', 'boolean')");
        user(101);
        // both centres have team-leader control; 101 leads a group of 100 only
        AbstractFormView index = run("open ssc_index_m");
        assertEquals(100L, centre(index));
        // A team leader gets only the group he leads, with no "-1" entry.
        assertEquals(List.of("1001"), groups(index));

        // a group he does not lead, given as a parameter, is not taken
        AbstractFormView other = run("open ssc_index_m usergroup=1002");
        // The requested group 1002 is replaced by 1001, which is also passed to both child cards.
        assertEquals("1001", other.getModel().getValue("usergroup"));
        assertEquals(List.of("1001", "1001"), other.getChildren().values().stream()
                .map(card -> card.getFormShowParameter().getCustomParam("usergroup")).collect(Collectors.toList()));
    }

    @Test
    void withoutViewPermissionThePageClosesOnConfirm() {
        // User 104 lacks view permission. The page shows the message and closes only after
        // confirm.
        user(104);
        AbstractFormView index = run("open ssc_index_m");
        assertEquals(List.of("您没有共享洞察的查看权限。"), index.getMessages());
        run("confirm");
        assertTrue(index.isClosed());
    }

    @Test
    void f7ListsOnlyPermittedCentres() {
        user(102);
        AbstractFormView index = run("open ssc_index_m");
        // The centre's F7 list for user 102 holds only centre 100.
        List<Object> ids = index.<BasedataEdit>getControl("sharecenter").f7().stream().map(o -> o.get("id")).collect(Collectors.toList());
        assertEquals(List.of(100L), ids);
    }

    @Test
    void changingTheCentreReloadsItsGroupsAndAForbiddenCentreClosesThePage() {
        // Picking centre 200 reloads its single group, selects it, and caches the centre id as the
        // string "200".
        AbstractFormView index = run("open ssc_index_m", "set sharecenter 200");
        assertEquals(List.of("2001"), groups(index));
        assertEquals("2001", index.getModel().getValue("usergroup"));
        assertEquals("200", index.getPageCache().get("sharecenter"));

        user(102);
        AbstractFormView other = run("open ssc_index_m");
        // User 102 may not use centre 200, so setting it raises KDBizException and closes the
        // page.
        assertInstanceOf(KDBizException.class, client.run("set sharecenter 200"));
        assertTrue(other.isClosed());
    }

    @Test
    void changingTheGroupRebuildsTheCards() {
        // A group change is written to the page cache, the show parameter and the model, and
        // passed to every rebuilt card.
        AbstractFormView index = run("open ssc_index_m", "set usergroup 1002");
        assertEquals("1002", index.getPageCache().get("usergroup"));
        assertEquals("1002", index.getFormShowParameter().getCustomParam("usergroup"));
        assertEquals("1002", index.getModel().getValue("usergroup"));
        assertEquals(List.of("1002", "1002"), index.getChildren().values().stream()
                .map(card -> card.getFormShowParameter().getCustomParam("usergroup")).collect(Collectors.toList()));
    }

    @Test
    void subjectPanelsOpenTheSubjectPage() {
        run("open ssc_index_m", "set usergroup 1001");
        // qualityap opens the subject page with its caption, three quality card ids and the
        // current group.
        AbstractFormView subject = run("click qualityap");
        assertEquals("ssc_subject_card_m", subject.getEntityId());
        assertEquals("质量分析", subject.getFormShowParameter().getCaption());
        assertEquals("ssc_unqualified_card_m,ssc_unqualified_trend_m,ssc_quality_proportion_m", subject.getFormShowParameter().getCustomParam("formIds"));
        assertEquals("1001", subject.getModel().getValue("usergroup"));
    }

    @Test
    void withoutAGroupTheSubjectPageAndTheCardManagerAreRefused() {
        // Centre 400 has no user groups.
        Database.runScript("insert into bos_org (id, number, name, \"fisscc\") values (400, 'SSC04', '空中心', '1')");
        AbstractFormView index = run("open ssc_index_m", "set sharecenter 400", "click workloadap", "click btn_custom_card");
        List<String> messages = index.getMessages();
        // The first message warns that the centre has no groups. Clicking workloadap and then
        // btn_custom_card each add "请选择用户组", and no page opens.
        assertEquals("当前共享中心未配置任何用户组，请先联系管理员完成数据配置。", messages.get(0));
        assertEquals(List.of("请选择用户组", "请选择用户组"), messages.subList(messages.size() - 2, messages.size()));
        assertNull(index.getModel().getValue("usergroup"));
        assertEquals(index, client.current());
    }

    @Test
    void moreShowsComingSoon() {
        AbstractFormView index = run("open ssc_index_m", "click moreap");
        assertEquals(List.of("敬请期待"), index.getMessages());
    }

    @Test
    void pullDownRefreshRebuildsFromTheCachedCentreAndGroup() {
        AbstractFormView index = run("open ssc_index_m");
        // The group is put only into the cache, to show that refresh rebuilds from cached values.
        index.getPageCache().put("usergroup", "1001");
        run("refresh");
        assertEquals("1001", index.getModel().getValue("usergroup"));
        // A second refresh returns null, so it raises no error.
        assertNull(client.run("refresh"));
    }
}
