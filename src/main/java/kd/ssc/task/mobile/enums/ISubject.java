/*
 * Contract for a card theme: its comma-separated form ids and caption.
 */
package kd.ssc.task.mobile.enums;

/**
 * <p>任务卡片主题
 *
 */
public interface ISubject {
    String getFormIds();
    String geCaption();
}
