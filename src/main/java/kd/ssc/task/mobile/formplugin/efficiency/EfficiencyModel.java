/*
 * Carries the figures for one chart point or one row of an efficiency list: task volumes,
 * per-person efficiency, head count, group or user identity, rank and display colour. Each
 * constructor fills only some fields and leaves the rest null, or 0 for the int fields. Only the
 * two rank fields have setters, so every other field is fixed once the object is built.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;

public class EfficiencyModel {
    /**
     * 当天任务量
     */
    private BigDecimal taskOfDate;
    /**
     * 任务组任务量
     */
    private BigDecimal taskOfGroup;
    /**
     * 个人任务量
     */
    private BigDecimal taskOfUser;
    /**
     * 效能
     */
    private BigDecimal efficiency;
    /**
     * 处理人数
     */
    private int peopleCount;
    /**
     * 班组ID
     */
    private Long groupId;
    /**
     * 班组名称
     */
    private String groupName;
    /**
     * 名称
     */
    private String userName;
    /**
     * 任务量排名
     */
    private int taskRankOfUser;
    /**
     * 前后排名变化
     */
    private String changedTaskRankOfUser;
    /**
     * 头像
     */
    private String picture;
    /**
     * 用户ID
     */
    private Long userId;
    /**
     * 按时完成率
     */
    private BigDecimal onTimeRate;
    /**
     * 颜色
     */
    private String color;

    public EfficiencyModel() {
    }

    // 效能趋势卡使用
    public EfficiencyModel(BigDecimal taskOfDate, BigDecimal efficiency, int peopleCount) {
        // Used for trend points; groupId, userName and the other identity fields stay null on
        // objects built here.
        this.taskOfDate = taskOfDate;
        this.efficiency = efficiency;
        this.peopleCount = peopleCount;
    }

    /**
     * Sets only the name and personal volume; userId stays null and peopleCount stays 0.
     */
    public EfficiencyModel(String userName, BigDecimal taskOfUser) {
        this.userName = userName;
        this.taskOfUser = taskOfUser;
    }

    /**
     * Group row with identity, volume, efficiency and head count; taskOfDate and every user field
     * stay unset.
     */
    public EfficiencyModel(Long groupId, String groupName, BigDecimal taskOfGroup, BigDecimal efficiency, int peopleCount) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.taskOfGroup = taskOfGroup;
        this.efficiency = efficiency;
        this.peopleCount = peopleCount;
    }

    /**
     * User row with ID and picture; the rank fields are left for the setters to fill in later.
     */
    public EfficiencyModel(Long userId, String userName, String picture, BigDecimal taskOfUser) {
        this.userId = userId;
        this.userName = userName;
        this.picture = picture;
        this.taskOfUser = taskOfUser;
    }

    /**
     * Group entry without ID or task volume; getGroupId and getTaskOfGroup return null on objects
     * built this way.
     */
    public EfficiencyModel(String groupName, BigDecimal efficiency, int peopleCount, BigDecimal onTimeRate, String color) {
        this.groupName = groupName;
        this.efficiency = efficiency;
        this.peopleCount = peopleCount;
        this.onTimeRate = onTimeRate;
        this.color = color;
    }

    public BigDecimal getTaskOfDate() {
        return taskOfDate;
    }

    public BigDecimal getTaskOfGroup() {
        return taskOfGroup;
    }

    public BigDecimal getTaskOfUser() {
        return taskOfUser;
    }

    public BigDecimal getEfficiency() {
        return efficiency;
    }

    public Long getGroupId() {
        return groupId;
    }

    public int getPeopleCount() {
        return peopleCount;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getUserName() {
        return userName;
    }

    public int getTaskRankOfUser() {
        return taskRankOfUser;
    }

    /**
     * Until this is called the rank reads as 0.
     */
    public void setTaskRankOfUser(int taskRankOfUser) {
        this.taskRankOfUser = taskRankOfUser;
    }

    public String getChangedTaskRankOfUser() {
        return changedTaskRankOfUser;
    }

    public void setChangedTaskRankOfUser(String changedTaskRankOfUser) {
        this.changedTaskRankOfUser = changedTaskRankOfUser;
    }

    public String getPicture() {
        return picture;
    }

    public Long getUserId() {
        return userId;
    }

    public BigDecimal getOnTimeRate() {
        return onTimeRate;
    }

    public String getColor() {
        return color;
    }
}
