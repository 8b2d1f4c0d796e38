/*
 * Task-pool type codes held as strings "0" to "6", one per pool state from to-do to awaiting
 * review, in a class marked @Deprecated.
 */
package kd.ssc.task.mobile.common;

@Deprecated
public class PoolTypeEnum {

	/**
	 * 任务池的参数-待办
	 **/
	public static final String TODO = "0";

	/**
	 * 任务池的参数-处理中
	 **/
	public static final String PROCESSING = "1";

	/**
	 * 任务池的参数-已处理
	 **/
	public static final String COMPLET = "2";

	/**
	 * 任务池的参数-待上传影像
	 **/
	public static final String TOUPLOADIMAGE = "3";

	/**
	 * 任务池的参数-已关闭
	 **/
	public static final String CLOSEED = "4";

	/**
	 * 任务池的参数-待检查
	 **/
	public static final String TOBECHECKED = "5";

	/**
	 * 任务池的参数-待复核
	 **/
	public static final String TOBEAPPROVED = "6";

}
