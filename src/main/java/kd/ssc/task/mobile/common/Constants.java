/*
 * String constants for the mobile task pages: a form ID, parameter and cache keys, separators and
 * the default card list.
 */
package kd.ssc.task.mobile.common;

public class Constants {

    public static final String PERM_FORMID = "ssc_index_m";//首页表单
    public static final String SHARECENTER = "sharecenter";// 共享中心
    public static final String USERGROUP = "usergroup";// 用户组
    public static final String P_DATE_RANGE = "dateRange";// 日期范围

    public static final String USERID = "uid";// 用户ID
    public static final String NOTICE = "notice";// 公告

    // 当前绑定人员以及对应的角色组列表
    public static final String RG_VALUE = "RG_VALUE";
    public final static String onlyRead = "onlyRead";//只读
    public final static String IS_SHARE = "CARD_IS_SHARE";//是否共享

    public final static String SEPARATOR_COMMA = ",";//分隔符 逗号
    public final static String POUND_COMMA = "#";
    /**
     * Two card form IDs joined by the same comma as SEPARATOR_COMMA, so splitting on that
     * separator yields each ID.
     */
    public final static String DEFAULT_CARDS = "scc_taskpool_card_m,ssc_unqualified_card_m";//默认卡片
}
