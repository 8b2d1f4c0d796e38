package kd.ssc.task.mobile.common.workcalendar;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.MetaField;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 * Work status from the work calendars. A person's day is the day of the employee calendar, else of the group
 * calendar, else of the centre calendar; a work day or a half work day is at work, any other day, or a day no
 * calendar holds, is not.
 */
public class SscWorkCalendarApi {

    /**
     * Member (user) id to whether the member is at work today, for the members of the group of the centre ("-1":
     * any group, any centre); a member of several such groups is at work when one of them says so. Never null.
     */
    public static Map<Long, Boolean> isPersonsWork(String sscId, String userGroupId) {
        QFilter members = new QFilter("entryentity.userfield", "is not null", null);
        if (!"-1".equals(sscId)) {
            members.and("createorg", "=", Long.valueOf(sscId));
        }
        if (!"-1".equals(userGroupId)) {
            members.and("id", "=", Long.valueOf(userGroupId));
        }
        QFilter today = new QFilter(MetaField.date, "=", CommonUtils.localDate2Date(LocalDate.now()));
        Map<Long, String> centreDays = days(MetaField.ssccalendar, MetaField.ssc_, today);
        Map<Long, String> groupDays = days(MetaField.groupcalendar, MetaField.usergroup_, today);
        Map<Long, String> userDays = days(MetaField.usercalendar, MetaField.user_, today);
        Map<Long, Boolean> atWork = new HashMap<>();
        for (DynamicObject member : QueryServiceHelper.query("task_usergroup", "id,createorg,entryentity.userfield",
                members.toArray())) {
            long user = member.getLong("entryentity.userfield");
            String day = userDays.getOrDefault(user,
                    groupDays.getOrDefault(member.getLong("id"), centreDays.get(member.getLong("createorg"))));
            atWork.merge(user, MetaField.workdate.equals(day) || MetaField.halfworkdate.equals(day), Boolean::logicalOr);
        }
        return atWork;
    }

    /** Owner id (centre, group or user) to the date type of today in one kind of calendar. */
    private static Map<Long, String> days(String entity, String owner, QFilter today) {
        Map<Long, String> days = new HashMap<>();
        for (DynamicObject day : QueryServiceHelper.query(entity, owner + "," + MetaField.datetype, today.toArray())) {
            days.put(day.getLong(owner), day.getString(MetaField.datetype));
        }
        return days;
    }
}
