/*
 * Task-scope filter codes, one typed Long and one typed String.
 */
package kd.ssc.task.mobile.common;

/**
 *  组织范围管理-账单范围规则过滤枚举类
 */
public class TaskFilterEnum {

    // 任务范围过滤规则常量：非质检单
    public static final Long NOTQUACHECKTASK = 0L;

    public static final String NOTAUTOPROCESS = "0";
}
