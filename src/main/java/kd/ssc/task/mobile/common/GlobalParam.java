/*
 * Collects the string keys that task pages pass around: field paths, field names of the bill-scope
 * and org-range edit lists, page-cache keys and a returned status string. Dotted values such as
 * "sscid.id" name a property of a referenced record, while plain ones such as "sscid" name the
 * field itself. Constants with the same text are interchangeable as keys: both row-index constants
 * hold "rowindex", and DIS_ORGRANG_USERGROUP_USERGROUP differs from USERGROUPIDTASK only by the
 * ".id" suffix.
 */
package kd.ssc.task.mobile.common;

/**
 * 类说明: 该类为所有全局参数名称的常量类。 <br>
 */
public class GlobalParam {

    /**
     * 任务组织范围
     **/
    public static final String ORGTYPE = "orgtype.id";
    /**
     * 任务明细共享中心任务筛选项
     **/
    public static final String SSCFILTER = "ssccenter.id";
    /**
     * 共享中心-任务
     **/
    public static final String SSCIDTASK = "sscid.id";
    /**
     * 用户组-任务
     **/
    public static final String USERGROUPIDTASK = "usergroup.id";
    /**
     * 共享中心编码
     **/
    public static final String SSCIDNUMBER = "sscid.number";
    /**
     * SSCIDTASK and SSCIDNUMBER are built on this field name by adding ".id" and ".number".
     */
    public static final String SSCID = "sscid";
    /**
     * 共享组织的静态常量
     **/
    public static final String IDENTITY = "identity";
    /**
     * 管理员
     **/
    public static final String SYSADMIN = "sysadmin";
    /**
     * 组长
     **/
    public static final String GROUPLEADER = "groupleader";
    /**
     * 池子类型
     **/
    public static final String POOTYPE = "pooltype";
    /**
     * 池子状态
     **/
    public static final String STATE = "state";
    /**
     * 账单范围筛选条件的字段
     **/
    //修改字段（编辑列表）
    public static final String BILLSCOP_EDITMAP = "billscopeedimap";
    //账单类型
    public static final String BILLSCOP_BILLTYPE = "billtype";
    //过滤规则
    public static final String BILLSCOP_FILTERRULE = "filterrule";
    //备注
    public static final String BILLSCOP_FREMARK = "fremark";
    //行索引
    public static final String BILLSCOP_ROWINDEX = "rowindex";
    //表单主键
    public static final String BILLSCOP_ENTITYKEY = "entitykey";
    //表单名称
    public static final String BILLSCOP_ENTITYNAME = "entityname";
    /**
     * 任务分发-组织范围
     */
    //编辑列表
    public static final String DIS_ORGRANG_USERGROUP_EDITMAP = "dis_editmap";
    //组织范围
    public static final String DIS_ORGRANG_USERGROUP_ORGRANGE = "orgrang";
    //用户组
    public static final String DIS_ORGRANG_USERGROUP_USERGROUP = "usergroup";
    //注释
    public static final String DIS_ORGRANG_USERGROUP_REMARK = "remark";
    //行索引
    public static final String DIS_ORGRANG_USERGROUP_ROWINDEX = "rowindex";
    /**
     * 待办任务轨迹的缓存KEY
     **/
    public static final String STATE_TRACE_INVOKE_FROM = "state_trace_invoke_from";
    /**
     * Each state-trace key spells its constant name in lower case, so a key seen in a cache maps
     * straight back to its constant.
     */
    public static final String STATE_TRACE_FROM_MYTASK = "state_trace_from_mytask";
    public static final String STATE_TRACE_FROM_TASKADMIN = "state_trace_from_taskadmin";
    public static final String STATE_TRACE_POOLTYPE = "state_trace_pooltype";
    /**
     * Ends in "state" like STATE, but is a distinct string, so the two keys do not collide in one
     * cache.
     */
    public static final String STATE_TRACE_STATE = "state_trace_state";
    /**
     * 组织范围-删除用户组返回状态
     **/
    public static final String ORGDIS_DELETESUCCESS = "deletesuccess";

    /**
     * 质检功能SSCID缓存常量
     */
    public static final String CACHE_QUALITYCHECKMANAGEMENT_SSCID = "CACHE_QUALITYCHECKMANAGEMENT_SSCID";
    /**
     * 质检功能质检状态
     */
    public static final String CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE = "CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE";
    /**
     * 质检功能选中的任务
     */
    public static final String CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID = "CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID";
}
