/*
 * Read-only contract for a card: its form id and display caption.
 */
package kd.ssc.task.mobile.enums;

/**
 * <p>任务卡片
 *
 */
public interface ICard {
    String getFormId();
    String getCaption();
}
