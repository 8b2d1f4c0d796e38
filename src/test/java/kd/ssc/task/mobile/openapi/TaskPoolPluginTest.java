/*
 * Tests the open-API service that returns a progress card with new, processed and pending counts.
 * The card covers the user's first sharing centre, and optional startDate and endDate parameters
 * limit it. A user with no centre gets a failed result.
 */
package kd.ssc.task.mobile.openapi;

import static kd.ssc.task.mobile.formplugin.workload.SscTaskPoolCardFormPluginTest.workload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.kuep.capp.model.card.DataPanelCard;
import kd.ssc.task.mobile.ClientTest;

class TaskPoolPluginTest extends ClientTest {

    @BeforeEach
    void tasks() {
        workload();
    }

    /** new, processed and pending of the card the API returns for the dates given. */
    private static List<Object> counts(String... dates) {
        Map<String, Object> params = new HashMap<>();
        // Parameters come as key/value pairs; a trailing key without a value is dropped by the
        // loop bound.
        for (int i = 0; i + 1 < dates.length; i += 2) {
            params.put(dates[i], dates[i + 1]);
        }
        ApiResult result = new TaskPoolPlugin().doCustomService(params);
        assertTrue(result.isSuccess());
        DataPanelCard card = (DataPanelCard) result.getData();
        assertEquals("共享任务处理进度", card.getCardTitle());
        // Each data row becomes "title=value" so one list compares all three counts in order.
        return card.getDataList().stream().map(row -> row.get("title") + "=" + row.get("value")).collect(Collectors.toList());
    }

    @Test
    void theCardCountsTheFirstCentreOfTheUserForTheDatesGiven() {
        String today = LocalDate.now().toString();
        // a super user's first centre is a centre, not the root organisation
        assertEquals(List.of("新增=9", "已处理=2", "待处理=7"), counts());
        // Today only: the 7 received today and the 2 completed today.
        assertEquals(List.of("新增=7", "已处理=2", "待处理=7"), counts("startDate", today, "endDate", today));
        // Ending yesterday leaves only the 2 received last month and nothing processed. Pending is
        // 7 whatever the dates.
        assertEquals(List.of("新增=2", "已处理=0", "待处理=7"), counts("endDate", LocalDate.now().minusDays(1).toString()));
        // an empty start counts as none
        assertEquals(List.of("新增=2", "已处理=0", "待处理=7"),
                counts("startDate", "", "endDate", LocalDate.now().minusDays(1).toString()));
    }

    @Test
    void aUserCountsTheCentresHeMaySee() {
        user(102);
        // User 102 may see centre 100 and gets the same counts as the super user.
        assertEquals(List.of("新增=9", "已处理=2", "待处理=7"), counts());

        // a user without any centre gets a failed result, not an exception
        user(104);
        ApiResult result = new TaskPoolPlugin().doCustomService(new HashMap<>());
        // The service reports failure and no data rather than throwing.
        assertFalse(result.isSuccess());
        assertNull(result.getData());
    }
}
