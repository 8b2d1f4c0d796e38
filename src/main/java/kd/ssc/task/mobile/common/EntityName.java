package kd.ssc.task.mobile.common;

/**
 * 类说明: 该类为所有实体名称的常量类。 <br>
 */

public class EntityName {

    /**
     * 任务明细-实体
     **/
    public static final String ENTITY_TASK = "task_task";
    /**
     * 任务轨迹表
     **/
    public static final String ENTITY_TASKHISTORY = "task_taskhistory";
    /**
     * 用户组-实体
     **/
    public static final String ENTITY_USERGROUP = "task_usergroup";
    /**
     * 检查点
     */
    public static final String ENTITY_CHECKINGPOINT = "task_checkingpoint";
    /**
     * 消息记录
     */
    public static final String ENTITY_MESSAGERECORD = "task_qualitymessagerecord";
    /**
     * 样本库
     */
    public static final String ENTITY_SAMPLELIBRARY = "task_qualitysamplelibrary";
    /**
     * 质检方案
     */
    public static final String ENTITY_QUALITYCHECKSCHEME = "task_qualitycheckscheme";
}
