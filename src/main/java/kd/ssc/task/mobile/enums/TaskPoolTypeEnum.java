/*
 * Maps the task-pool status codes "0" to "3" to their localized status names.
 */
package kd.ssc.task.mobile.enums;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;

public enum TaskPoolTypeEnum {

    TO_BE_DIS("0", new MultiLangEnumBridge("待分配","TaskPoolTypeEnum_0","ssc-task-mobile")),
    PROCESSING("1",new MultiLangEnumBridge("处理中","TaskPoolTypeEnum_1","ssc-task-mobile")),
    COMPLETE("2", new MultiLangEnumBridge("已完成","TaskPoolTypeEnum_2","ssc-task-mobile")),
    TO_UPLOAD_IMAGE("3", new MultiLangEnumBridge("待上传影像","TaskPoolTypeEnum_3","ssc-task-mobile"));


    /**
     * The code that getTaskPoolType matches against.
     */
    private final String value;
    private MultiLangEnumBridge bridge;


    TaskPoolTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge=bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
       return bridge.loadKDString();
    }


    /**
     * Compares each code by string equality in declaration order; an unknown code such as "4", or
     * null, matches nothing and returns null, so callers must check the result.
     */
    public static TaskPoolTypeEnum getTaskPoolType(String value) {
        for (TaskPoolTypeEnum taskPoolType : TaskPoolTypeEnum.values()) {
            if (taskPoolType.getValue().equals(value)) {
                return taskPoolType;
            }
        }
        return null;
    }
}
