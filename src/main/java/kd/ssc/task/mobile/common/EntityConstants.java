/*
 * Form IDs for the workbench, subject card and two to-do detail pages; SSC_INDEX_FORMID equals
 * Constants.PERM_FORMID.
 */
package kd.ssc.task.mobile.common;

/**
 * 实体常量类
 *
 */
public class EntityConstants {
	
	//工作台表单ID
	public static final String SSC_INDEX_FORMID  ="ssc_index_m";
	//主题卡片
	public static final String CARD_SUBJECT_FORMID  ="ssc_subject_card_m";
	public static final String SSC_TODOTASK_DETAIL_M  ="ssc_todotask_detail_m";
	public static final String SSC_TODOTASK_DETAIL_user_M  ="ssc_todotask_userdetail_m";
}
