package kd.ssc.task.mobile.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.exception.KDException;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

/**
 * Tests the scheduled task that sends a message for each warning on the unqualified quality rate
 * that has been reached. Warnings are stored per user as JSON, with a threshold, a notice switch
 * and the last date sent. The task fills in the date it sends a warning, so a second run on the
 * same day sends nothing.
 */
class SscWarningNoticeTaskTest extends ClientTest {
    /**
     * Script command that runs the scheduled task by its class name.
     */
    private static final String TASK = "task kd.ssc.task.mobile.task.SscWarningNoticeTask";
    /**
     * A warning key: form id, centre and group joined by commas.
     */
    private static final String GROUP = "ssc_unqualified_trend_m,100,1001";

    /** This month group 1001 is at 66.67%, the centre at 50%; 101 warns at 60, 102 has notice off, 104 warns at 70. */
    @BeforeEach
    void warnings() {
        data("/quality.sql");
        // Each value reads threshold, notice switch, last-sent date; 19700101 sits in the date
        // place of warnings not yet sent.
        Database.runScript("insert into t_bas_userparameter (fuserid, fformid, fextend, fdata) values"
                + " (101, 'ssc_index_m', 'SSC_UK_WARNINGValue', '{\"" + GROUP + "\":\"60,1,19700101\"}'),"
                + " (102, 'ssc_index_m', 'SSC_UK_WARNINGValue', '{\"" + GROUP + "\":\"50,0,19700101\"}'),"
                + " (104, 'ssc_index_m', 'SSC_UK_WARNINGValue', '{\"" + GROUP + "\":\"70,1,19700101\"}')");
    }

    private static List<Map<String, Object>> messages() {
        // Ordered by userids so the expected list can be compared in order.
        return Database.query("select userids, content from wf_message order by userids");
    }

    @Test
    void usersWhoseWarningIsReachedGetOneMessageADay() {
        run(TASK);
        // 101 is told because 66.67% is shown as 66.7% and is above 60. 102 has its notice off,
        // and 104's 70 is not reached, so neither gets a message.
        assertEquals(List.of(Map.of("userids", "100", "content", "当月质检不合格率50.0%，已超过预警值，请点击链接查看详细"),
                Map.of("userids", "101", "content", "当月质检不合格率66.7%，已超过预警值，请点击链接查看详细")), messages());
        // Only one message links to the centre-level card with usergroup -1.
        assertEquals(1, Database.query("select url from wf_message where url like"
                + " '%form=ssc_subject_card_m%&sharecenter=100&usergroup=-1&formIds=ssc_unqualified_card_m,ssc_unqualified_trend_m'").size());
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Map<String, String> saved = UserParameterHelper.getWarnningValueMap(100L);
        // The date of a reached warning becomes today in yyyyMMdd, marking it sent.
        assertEquals("40,1," + today, saved.get("ssc_unqualified_trend_m,100,-1"));
        // group 1002 has no unqualified task this month
        assertEquals("10,1,19700101", saved.get("ssc_unqualified_trend_m,100,1002"));
        assertEquals("60,1," + today, UserParameterHelper.getWarnningValueMap(101L).get(GROUP));
        // A warning with the notice off keeps its date although 66.67% is above 50.
        assertEquals("50,0,19700101", UserParameterHelper.getWarnningValueMap(102L).get(GROUP));

        run(TASK);
        // The second run on the same day adds no message.
        assertEquals(2, messages().size());
    }

    @Test
    void aWarningValueThatIsNoNumberStopsTheRun() {
        // A threshold that does not parse as a number.
        Database.update("update t_bas_userparameter set fdata = ? where fuserid = 101", "{\"" + GROUP + "\":\"6O,1,19700101\"}");
        // client.run hands back the exception the task ended with, here a KDException.
        assertInstanceOf(KDException.class, client.run(TASK));
    }
}
