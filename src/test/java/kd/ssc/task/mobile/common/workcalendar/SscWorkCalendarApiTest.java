/*
 * Checks which work calendar decides a member's day by inserting calendar rows and reading
 * isPersonsWork, over the groups and members that base.sql sets up.
 */
package kd.ssc.task.mobile.common.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.ssc.task.mobile.ClientTest;

class SscWorkCalendarApiTest extends ClientTest {

    @Test
    void theEmployeeDayBeatsTheGroupDayWhichBeatsTheCentreDay() {
        Database.runScript("insert into ssc_workcalendar_center (id, \"dateentry.ssc\", \"dateentry.date\", \"dateentry.datetype\")"
                + " values (1, 100, current_date, 'restdate'), (1, 200, dateadd(day, -1, current_date), 'workdate');"
                + "insert into ssc_workcalendar_group (id, \"dateentry.usergroup\", \"dateentry.date\", \"dateentry.datetype\")"
                + " values (1, 1001, current_date, 'workdate');"
                + "insert into ssc_workcalendar_employee (id, \"dateentry.user\", \"dateentry.date\", \"dateentry.datetype\")"
                + " values (1, 102, current_date, 'holiday')");
        // 101 has no own day, so group 1001's workdate beats centre 100's restdate; 102's own
        // holiday beats that workdate.
        assertEquals(Map.of(101L, true, 102L, false), SscWorkCalendarApi.isPersonsWork("100", "1001"));
        // Group 1002 has no calendar row, but 102's own holiday still decides, so 102 is not at
        // work. Centre 200's only day is yesterday's, so 103 has no day at all.
        assertEquals(Map.of(102L, false), SscWorkCalendarApi.isPersonsWork("100", "1002"));
        // a calendar of another day counts as none
        assertEquals(Map.of(103L, false), SscWorkCalendarApi.isPersonsWork("200", "-1"));

        // a half work day is at work; a member of several groups is at work when one group says so
        Database.update("delete from ssc_workcalendar_employee");
        // 101 now falls through to centre 100's restdate. 102 is false via group 1001 but true via
        // group 1002's half day, and the results are merged with a logical or.
        Database.update("update ssc_workcalendar_group set \"dateentry.usergroup\" = 1002, \"dateentry.datetype\" = 'halfworkdate'");
        assertEquals(Map.of(101L, false, 102L, true, 103L, false), SscWorkCalendarApi.isPersonsWork("-1", "-1"));
    }
}
