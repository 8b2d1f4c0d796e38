/*
 * Names the controls, fields and forms of the work-calendar pages as string keys: toolbar and
 * dialog buttons, setting and calendar forms, date and time fields, flexible off-time and overtime
 * panels, and a few option values. Plain values are top-level keys. Values with dots, such as
 * "dateentry.date", are paths into the dateentry entry rows and, one level down, their timeentry
 * rows. Some constants share text, so either name reaches the same key, while look-alike names
 * such as save and save_ hold different keys.
 */
package kd.ssc.task.mobile.common;

/**
 * 类说明: 该类为所有控件名称的常量类。 <br>
 */

public class MetaField {

    /**
     * Dialog buttons carry a "btn" prefix; the toolbar items below carry "bar_".
     */
    public static final String cancel = "btncancel";

    public static final String save = "btnsave";

    public static final String ok = "btnok";

    public static final String batchset = "bar_batchset";

    public static final String logedit = "bar_logedit";

    public static final String close = "bar_close";

    public static final String preyear = "preyear";

    public static final String nextyear = "nextyear";

    /**
     * Differs from save ("btnsave") by an underscore; the two are separate keys and must not be
     * swapped.
     */
    public static final String save_ = "btn_save";

    public static final String init = "bar_init";

    public static final String refresh = "bar_refresh";

    /**
     * Setting forms for the group, center and user levels; the calendar forms for the same three
     * levels follow.
     */
    public static final String groupsetting = "group_workcalendarsetting";

    public static final String sscsetting = "ssc_workcalendarsetting";

    public static final String usersetting = "user_workcalendarsetting";

    public static final String ssccalendar = "ssc_workcalendar_center";

    public static final String groupcalendar = "ssc_workcalendar_group";

    public static final String usercalendar = "ssc_workcalendar_employee";

    public static final String dateentry = "dateentry";

    public static final String timeentry = "timeentry";

    public static final String workcalendarinit = "ssc_workcalendar_init";

    public static final String validdate = "validdate";

    public static final String startworkdate = "startworkdate";

    public static final String endworkdate = "endworkdate";

    public static final String halfworkdateam = "halfworkdateam";

    public static final String halfworkdatepm = "halfworkdatepm";

    public static final String datetyperadio = "datetyperadio";

    /**
     * From/to pairs for year, month and day; each bound is its own key, six in all.
     */
    public static final String expiringyearfrom = "expiringyearfrom";

    public static final String expiringyearto = "expiringyearto";

    public static final String expiringmonthfrom = "expiringmonthfrom";

    public static final String expiringmonthto = "expiringmonthto";

    public static final String expiringdayfrom = "expiringdayfrom";

    public static final String expiringdayto = "expiringdayto";

    /**
     * These are paths into the dateentry rows. The constants ssc_, usergroup_ and user_ carry a
     * trailing underscore that keeps them apart from the top-level ssc, usergroup and user keys
     * further down.
     */
    public static final String date = "dateentry.date";

    public static final String datetype = "dateentry.datetype";

    public static final String level = "dateentry.level";

    public static final String usergroup_ = "dateentry.usergroup";

    public static final String user_ = "dateentry.user";

    public static final String ssc_ = "dateentry.ssc";

    /**
     * Top-level morning and afternoon time fields; the dateentry.timeentry paths below reach the
     * same four field names inside nested timeentry rows.
     */
    public static final String begintimeam = "begintimeam";

    public static final String endtimeam = "endtimeam";

    public static final String begintimepm = "begintimepm";

    public static final String endtimepm = "endtimepm";

    public static final String d_t_begintimeam = "dateentry.timeentry.begintimeam";

    public static final String d_t_endtimeam = "dateentry.timeentry.endtimeam";

    public static final String d_t_begintimepm = "dateentry.timeentry.begintimepm";

    public static final String d_t_endtimepm = "dateentry.timeentry.endtimepm";

    public static final String d_t_timetype = "dateentry.timeentry.timetype";

    public static final String offstartdate = "offstartdate";

    public static final String offenddate = "offenddate";

    public static final String overworkstartdate = "overworkstartdate";

    public static final String overworkenddate = "overworkenddate";

    public static final String overworktimestart = "overworktimestart";

    public static final String overworktimeend = "overworktimeend";

    public static final String offstarttime = "offstarttime";

    public static final String offendtime = "offendtime";

    /**
     * Same text as Constants.SHARECENTER.
     */
    public static final String sharecenter = "sharecenter";

    /**
     * Row id path inside dateentry, built the same way as the date and datetype paths.
     */
    public static final String dateentryid = "dateentry.id";

    /**
     * Spelled differently from begintimeam and the other time fields above, so these are separate
     * keys even where the meaning looks close.
     */
    public static final String morningstarttime = "morning_starttime";

    public static final String morningendtime = "morning_endtime";

    public static final String afternoonstarttime = "afternoon_starttime";

    public static final String afternoonendtime = "afternoon_endtime";

    public static final String amtime = "am_time";

    public static final String pmtime = "pm_time";

    public static final String timetype = "timetype";

    public static final String restdate = "restdate";

    public static final String holiday = "holiday";

    public static final String workdate = "workdate";

    public static final String halfworkdate = "halfworkdate";

    /**
     * Same text as amtime; likewise timepm matches pmtime, so each pair names one key.
     */
    public static final String timeam = "am_time";

    public static final String timepm = "pm_time";

    public static final String worktimepanel = "worktimepanel";

    public static final String halfworkdaypanel = "halfworkdaypanel";

    public static final String datelabel = "datelabel";

    public static final String morning = "morning";

    public static final String afternoon = "afternoon";

    public static final String bosuser = "bos_usergroup_user";

    public static final String flexofftime = "flexofftime";

    public static final String flexovertime = "flexovertime";

    /**
     * Show and hide keys come in pairs, one pair for off-time and one for overtime.
     */
    public static final String offtime_show = "offtime_show";

    public static final String offtime_hide = "offtime_hide";

    public static final String overtime_show = "overtime_show";

    public static final String overtime_hide = "overtime_hide";

    public static final String offtimestart = "offtimestart";

    public static final String offtimeend = "offtimeend";

    public static final String overtimestart = "overtimestart";

    public static final String overtimeend = "overtimeend";

    public static final String flexofftimebtn = "flexofftimebtn";

    public static final String flexovertimebtn = "flexovertimebtn";

    public static final String isduty = "isduty";

    /**
     * These three hold the string values "0", "1" and "2", not control keys, so compare them with
     * equals.
     */
    public static final String allduty = "0";

    public static final String onduty = "1";

    public static final String offduty = "2";

    public static final String offtimeentryentity = "offtimeentryentity";

    public static final String overtimeentryentity = "overtimeentryentity";

    public static final String cardentry = "cardentry";

    public static final String flexofftimeset = "flexofftimeset";

    public static final String flexovertimeset = "flexovertimeset";

    public static final String ssccenter = "ssccenter";

    public static final String year = "year";

    /**
     * Same text as Constants.USERGROUP and GlobalParam.DIS_ORGRANG_USERGROUP_USERGROUP.
     */
    public static final String usergroup = "usergroup";

    public static final String yearshow = "yearshow";

    public static final String ssc = "ssc";

    public static final String user = "user";

    public static final String workcalendarap = "workcalendarap";

    public static final String toolbarap = "toolbarap";

    public static final String bosorg = "bos_org";

    /**
     * Same text as ssc above, so appid and ssc name one string.
     */
    public static final String appid = "ssc";

    /**
     * Same text as EntityName.ENTITY_USERGROUP.
     */
    public static final String taskusergroup = "task_usergroup";

    public static final String singledayset = "singledayset";
}
