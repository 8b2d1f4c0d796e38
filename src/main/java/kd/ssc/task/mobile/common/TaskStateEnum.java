/*
 * Defines each task-trace state as a string code paired with a localized name. The code returned
 * by getValue identifies the state. getName resolves the display text through MultiLangEnumBridge
 * on every call, so it follows the current language. getTaskState maps a stored code back to its
 * constant by a linear scan over values().
 */
package kd.ssc.task.mobile.common;

/**
 * 说明：任务业务处理轨迹的状态。<br>
 */

public enum TaskStateEnum {

	/**
	 * 待上传影像
	 */

	TO_UPLOAD_IMAGE("11", new MultiLangEnumBridge("待上传影像","TaskStateEnum_0", "ssc-task-mobile")),

	/**
	 * 待分发
	 **/
	TO_BE_DIS("12", new MultiLangEnumBridge("待分配","TaskStateEnum_1", "ssc-task-mobile")),

	/**
	 * 待手工分发
	 **/
	TO_BE_MANUAL_DIS("22", new MultiLangEnumBridge("待手工分配","TaskStateEnum_2", "ssc-task-mobile")),

	/**
	 * 分发异常
	 **/
	DIS_EXCEPTION("10", new MultiLangEnumBridge("分配异常","TaskStateEnum_3", "ssc-task-mobile")),

	/**
	 * 回收
	 **/
	RECYCLE("8", new MultiLangEnumBridge("回收","TaskStateEnum_4", "ssc-task-mobile")),

	/**
	 * 待审核
	 **/
	TO_BE_AUDIT("13", new MultiLangEnumBridge("待审核","TaskStateEnum_5", "ssc-task-mobile")),

	/**
	 * 暂挂
	 **/
	PAUSE("0", new MultiLangEnumBridge("暂挂","TaskStateEnum_6", "ssc-task-mobile")),

	/**
	 * 退回重扫
	 **/
	RESCAN("2", new MultiLangEnumBridge("退回重扫","TaskStateEnum_7", "ssc-task-mobile")),

	/**
	 * 影像重传
	 **/
	REUPLOAD_IMAGE("7", new MultiLangEnumBridge("影像重传","TaskStateEnum_8", "ssc-task-mobile")),

	/**
	 * 审核通过
	 **/
	AUDIT_PASSED("3", new MultiLangEnumBridge("审核通过","TaskStateEnum_9", "ssc-task-mobile")),

	/**
	 * 审核不通过
	 **/
	AUDIT_NOTPASSED("4", new MultiLangEnumBridge("审核不通过","TaskStateEnum_10", "ssc-task-mobile")),

	/**
	 * 取消
	 */
	CANCEL("20", new MultiLangEnumBridge("取消","TaskStateEnum_11", "ssc-task-mobile")),

	/**
	 * 待质检
	 */
	CHECKING("14", new MultiLangEnumBridge("待质检","TaskStateEnum_12", "ssc-task-mobile")),

	/**
	 * 待整改
	 */
	RECTIFYING("15", new MultiLangEnumBridge("待整改","TaskStateEnum_13", "ssc-task-mobile")),

	/**
	 * 待复核
	 */
	REVIEW("16", new MultiLangEnumBridge("待复核","TaskStateEnum_14", "ssc-task-mobile")),

	/**
	 * 质检暂挂
	 */
	PAUSE_CHECKING("17", new MultiLangEnumBridge("质检暂挂","TaskStateEnum_15", "ssc-task-mobile")),

	/**
	 * 整改暂挂
	 */
	PAUSE_RECTIFYING("18", new MultiLangEnumBridge("整改暂挂","TaskStateEnum_16", "ssc-task-mobile")),

	/**
	 * 复核暂挂
	 */
	PAUSE_REVIEW("19", new MultiLangEnumBridge("复核暂挂","TaskStateEnum_17", "ssc-task-mobile")),

	/**
	 * 质检完成
	 */
	QUA_CHECK_COMPLETED("21", new MultiLangEnumBridge("质检完成","TaskStateEnum_18", "ssc-task-mobile")),

	/**
	 * 待跟进
	 */
	TO_BE_TRACKED("99", new MultiLangEnumBridge("待跟进","TaskStateEnum_19", "ssc-task-mobile")),

	/**
	 * 打回(作废)
	 */
	@Deprecated
	FLOWBACK("6", new MultiLangEnumBridge("打回","TaskStateEnum_20", "ssc-task-mobile")),;

	// 值
	private String value;

	/**
	 * Set once by the constructor and holds the description, resource key and system type used to
	 * load the name.
	 */
	private MultiLangEnumBridge bridge = null;

	private TaskStateEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Loads the resource text on each call; nothing is cached on the enum.
	 */
	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * 根据值获取枚举，找不到时返回null
	 */
	public static TaskStateEnum getTaskState(String value) {
		// Codes are unique across all constants, so the first match is the only match; for example
		// "3" returns AUDIT_PASSED and "6" still returns the deprecated FLOWBACK.
		TaskStateEnum[] values = TaskStateEnum.values();
		for (TaskStateEnum taskState : values) {
			// The call is made on the constant's code, so a null argument matches nothing and
			// returns null without throwing; "03" or " 3" also find nothing.
			if (taskState.getValue().equals(value)) {
				return taskState;
			}
		}
		// Reached for any unknown code, so callers must handle null.
		return null;
	}
}
