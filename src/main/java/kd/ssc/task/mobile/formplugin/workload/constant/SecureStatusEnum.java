/*
 * Lists the stock warning states, each with a numeric code, a localized description and an icon
 * path. getText loads the description through the bridge each time it is called, and UNSET carries
 * an empty icon path.
 */
package kd.ssc.task.mobile.formplugin.workload.constant;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;

public enum SecureStatusEnum {
    /**
     * Codes 1 to 4 follow declaration order, from normal stock, through near and over the warning
     * value, to no value set.
     */
    NORMAL(1, new MultiLangEnumBridge("当期存量正常", "SecureStatusEnum_1", "ssc-task-mobile"), "/icons/mobile/other/cwy_clyj_green_32_32.png"),
    WARNING(2, new MultiLangEnumBridge("当期存量接近预警值", "SecureStatusEnum_2", "ssc-task-mobile"), "/icons/mobile/other/cwy_clyj_yellow_32_32.png"),
    DANGEROUS(3, new MultiLangEnumBridge("当期存量超过预警值", "SecureStatusEnum_3", "ssc-task-mobile"), "/icons/mobile/other/cwy_clyj_red_32_32.png"),
    UNSET(4, new MultiLangEnumBridge("建议设置预警值，以实时监控存量", "SecureStatusEnum_4", "ssc-task-mobile"), "");

    private final Integer number;
    private final MultiLangEnumBridge bridge;
    private final String picPath;

    SecureStatusEnum(Integer number, MultiLangEnumBridge bridge, String picPath) {
        this.number = number;
        this.bridge = bridge;
        this.picPath = picPath;
    }

    public Integer getNumber() {
        return number;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    public String getPicPath() {
        return picPath;
    }
}
