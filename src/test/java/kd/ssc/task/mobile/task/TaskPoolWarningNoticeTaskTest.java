/*
 * Tests the scheduled task that warns when a task pool's current stock reaches the saved warning
 * value. Warnings are read from each user's JSON parameter; a reached warning with its notice on
 * and no send today yields one message. The task then dates the warning today.
 */
package kd.ssc.task.mobile.task;

import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.workload;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

class TaskPoolWarningNoticeTaskTest extends ClientTest {
    private static final String TASK = "task kd.ssc.task.mobile.task.TaskPoolWarningNoticeTask";

    /**
     * Stores a user's warning JSON under SSC_USERPARAMETER_KEY of form ssc_index_m.
     */
    private static void warnings(long userId, String json) {
        Database.update("insert into t_bas_userparameter (fuserid, fformid, fextend, fdata) values (?, 'ssc_index_m',"
                + " 'SSC_USERPARAMETER_KEY', ?)", userId, json);
    }

    @Test
    void aReachedWarningIsSentOnceADay() {
        workload();
        String today = LocalDate.now().toString();
        // 100: the centre (7 of 5) and group 1002 (2 of 2) are reached, group 1001 (5 of 6) is not;
        // 101 has the notice off; 102 was told today
        warnings(100, "{\"scc_taskpool_card_m#100#-1\":\"5#1#0000-00-00\",\"scc_taskpool_card_m#100#1002\":\"2#1#2000-01-01\","
                + "\"scc_taskpool_card_m#100#1001\":\"6#1#0000-00-00\"}");
        warnings(101, "{\"scc_taskpool_card_m#100#-1\":\"5#0#0000-00-00\"}");
        warnings(102, "{\"scc_taskpool_card_m#100#-1\":\"5#1#" + today + "\"}");
        run(TASK);
        // Ordered by content, so the message about a stock of 2 comes before the one about 7.
        List<Map<String, Object>> sent = Database.query("select userids, title, content, url from wf_message order by content");
        // Only user 100 is told, once for the centre and once for group 1002.
        assertEquals(2, sent.size());
        assertEquals("100", sent.get(0).get("userids"));
        assertEquals("共享洞察：任务池存量预警（当天不再提醒）", sent.get(0).get("title"));
        assertEquals(List.of("当前存量2，已超过预警值，请点击链接查看。", "当前存量7，已超过预警值，请点击链接查看。"),
                List.of(sent.get(0).get("content"), sent.get(1).get("content")));
        // The link opens the subject page with the warned group and the pool card's form id.
        assertEquals("http://localhost:8080/ierp/mobile.html?accountId=ssc&form=ssc_subject_card_m?notice=1&accountId=ssc"
                + "&sharecenter=100&usergroup=1002&formIds=scc_taskpool_card_m", sent.get(0).get("url"));
        // The sent centre warning now carries today's date.
        assertEquals("5#1#" + today, UserParameterHelper.getKeyValue("scc_taskpool_card_m#100#-1"));
        // The unreached group 1001 keeps its placeholder date.
        assertEquals("6#1#0000-00-00", UserParameterHelper.getKeyValue("scc_taskpool_card_m#100#1001"));

        run(TASK);
        // A second run on the same day sends nothing more.
        assertEquals(2, Database.query("select id from wf_message").size());
    }
}
