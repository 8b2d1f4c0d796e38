/*
 * Tests the pending-task card and the drill-down pages it opens. The card counts pending tasks,
 * their handlers and the average per handler for all handlers, those at work and the rest. The
 * detail page breaks the counts down by group, organisation and bill type. A group row opens the
 * list of that group's handlers.
 */
package kd.ssc.task.mobile.formplugin.workload;

import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.workload;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;

class SscToDoTaskCardFormPluginTest extends ClientTest {

    @BeforeEach
    void tasks() {
        workload();
    }

    /**
     * Joins the texts of the given labels with single spaces, so one assertEquals checks several
     * labels at once.
     */
    private static String labels(AbstractFormView view, String... keys) {
        return List.of(keys).stream().map(k -> text(view, k)).collect(Collectors.joining(" "));
    }


    @Test
    void theCardCountsAllHandlersThoseAtWorkAndTheRest() {
        AbstractFormView card = run("open scc_todotask_card_m sharecenter=100 usergroup=-1");
        // 7 pending tasks over 2 handlers gives an average of 3.5.
        assertEquals("7 2 3.5", labels(card, "task_number", "dealer_number", "average_task_number"));
        // 102 is on leave today
        run("set radiogroupfield 2");
        // Radio 2 counts only handlers at work: 101 with 3 tasks. Radio 3 counts the rest: 102
        // with 4.
        assertEquals("3 1 3.0", labels(card, "task_number", "dealer_number", "average_task_number"));
        run("set radiogroupfield 3");
        assertEquals("4 1 4.0", labels(card, "task_number", "dealer_number", "average_task_number"));
        // The share value stays the total pending, 7, whichever radio is set.
        assertEquals("7", card.getPageCache().get("CACHE_SHARE_VALUE"));

        // one group: 3 of 101 and 2 of 102, the average floored
        AbstractFormView group = run("open scc_todotask_card_m sharecenter=100 usergroup=1001", "set radiogroupfield 3");
        assertEquals("2 1 2.0", labels(group, "task_number", "dealer_number", "average_task_number"));
    }

    @Test
    void theDetailPageShowsAGroupRowForEveryGroupAndRowsPerOrganisationAndBill() {
        // An empty group of centre 100, added to show that it still gets a row.
        Database.update("insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid) values (1003, 'G04', '空组', 100)");
        AbstractFormView detail = run("open scc_todotask_card_m sharecenter=100 usergroup=-1", "click button_detail");
        assertEquals("待处理任务分布", detail.getFormShowParameter().getCaption());
        assertEquals("华东共享中心 全部用户组 7 2 3.5",
                labels(detail, "label_ssc", "label_group", "label_todo_number", "label_dealer_number", "label_average_number"));
        // Averages are 5 / 2 = 2.5 for group 1001 with both handlers and 2 / 1 = 2.0 for group
        // 1002; the empty group shows 0 and 0.0. The groupid column is what a row click passes on.
        assertEquals(List.of("应付组 5 2.5 1001", "费用组 2 2.0 1002", "空组 0 0.0 1003"),
                rows(detail, "type_name", "task_number", "average_task_number", "groupid"));
        run("tab tabap tab_org");
        // Organisation rows carry tab_type 2, and bill-type rows carry 3 below; rows with 0 tasks
        // are still listed.
        assertEquals(List.of("华北公司 6 2", "华南公司 1 2", "华东共享中心 0 2"), rows(detail, "type_name", "task_number", "tab_type"));
        run("tab tabap tab_business_doc");
        assertEquals(List.of("费用报销单 5 3", "付款申请单 2 3", "借款单 0 3"), rows(detail, "type_name", "task_number", "tab_type"));
        // rows of the other tabs open nothing
        run("rowclick entryentity 0");
        // The detail page is still the current view, so no form was opened.
        assertEquals(detail, client.current());
    }

    @Test
    void aGroupRowOpensItsHandlersAndARowWithoutGroupShowsTheTip() {
        AbstractFormView users = run("open scc_todotask_card_m sharecenter=100 usergroup=-1", "click button_detail",
                "rowclick entryentity 0");
        assertEquals("ssc_todotask_userdetail_m", users.getEntityId());
        // The clicked row's groupid reaches the handler list as its usergroup parameter.
        assertEquals("1001", users.getFormShowParameter().getCustomParam("usergroup"));
        assertEquals("华东共享中心 应付组 5", labels(users, "label_ssc", "label_group", "label_todo_number"));
        // 102 is on leave, so is_onwork is 0; between them the two handlers hold the group's 5
        // tasks.
        assertEquals(List.of("张三 1 3", "李四 0 2"), rows(users, "user_name", "is_onwork", "task_number"));

        // Three pending tasks with fusergroup 0, which belong to no group.
        Database.update("insert into t_tk_task (fid, fsscid, fusergroup, fpersonid, fpooltype) values"
                + " (21, 100, 0, 101, '1'), (22, 100, 0, 101, '1'), (23, 100, 0, 102, '1')");
        AbstractFormView detail = run("open ssc_todotask_detail_m sharecenter=100 usergroup=-1");
        // The row at index 1 has groupid "0".
        assertEquals("0", detail.getModel().getEntryEntity("entryentity").get(1).get("groupid"));
        run("rowclick entryentity 1");
        // A click on that row shows the not-found tip instead of opening the handler list.
        assertEquals(List.of("找不到该用户组。"), detail.getMessages());
    }
}
