package kd.ssc.task.mobile.common;

/**
 * 班组长涉及常量类.
 *
 */
public class TeamleaderConstant {
	/**
	 * 新前台，共享中心管理员ID
	 */
	public static final String SSCADMINROLEID = "HXLFBW8ZGNH";
	/**
	 * 前台，共享中心管理员ID
	 */
	public static final String SOMADMINROLEID = "/JFEAD2U2A1R";
	/**
	 * 提示模版页
	 */
	public static final String ERRORPAGE = "task_errorpage";
	/**
	 * 班组标识.
	 */
	public static final String TASK_USERGROUP = "task_usergroup";
	/**
	 * 人员标识.
	 */
	public static final String ENTRYENTITY = "entryentity";
	/**
	 * 班组长开关参数key
	 */
	public static final String IS_TEAMLEADEROPEN = "usegrouptl";


}
