/*
 * Sorts a remaining-time amount into one of five localized age buckets and lists those bucket
 * labels in declaration order for building axes or legends.
 */
package kd.ssc.task.mobile.template.enums;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;

/**
 * 多维分析 未开始账龄时段枚举
 */
public enum TimeSlotEnum {
    TIME_SLOT_FIRST(new MultiLangEnumBridge("3天以内", "TimeSlotEnum_0", "ssc-task-mobile")),
    TIME_SLOT_SECOND(new MultiLangEnumBridge("4-7天", "TimeSlotEnum_1", "ssc-task-mobile")),
    TIME_SLOT_THREE(new MultiLangEnumBridge("8-15天", "TimeSlotEnum_2", "ssc-task-mobile")),
    TIME_SLOT_FOUR(new MultiLangEnumBridge("16-30天", "TimeSlotEnum_3", "ssc-task-mobile")),
    TIME_SLOT_FIVE(new MultiLangEnumBridge("30天以上", "TimeSlotEnum_4", "ssc-task-mobile"));
    private final MultiLangEnumBridge value;

    TimeSlotEnum(MultiLangEnumBridge value){
        this.value = value;
    }

    /**
     * The sign is dropped first, so -60 and 60 both land in the third bucket (above 56, at most
     * 120); upper bounds are inclusive, so exactly 24 is first and anything above 240 is fifth.
     * restTime must not be null.
     */
    public static String getTimeSlot(BigDecimal restTime){
        double v = restTime.abs().doubleValue();
        if(v <=24){
            return TIME_SLOT_FIRST.value.loadKDString();
        }else if(v > 24 && v <= 56){
            return TIME_SLOT_SECOND.value.loadKDString();
        }else if(v > 56 && v <= 120){
            return TIME_SLOT_THREE.value.loadKDString();
        }else if(v >120 && v <= 240){
            return TIME_SLOT_FOUR.value.loadKDString();
        }else{
            return TIME_SLOT_FIVE.value.loadKDString();
        }
    }

    /**
     * Labels come out in declaration order, the same order getTimeSlot's thresholds climb through,
     * so index 0 is the smallest bucket.
     */
    public static List<String> getTimeSlotList(){
        TimeSlotEnum[] values = TimeSlotEnum.values();
        return Stream.of(values).map(v->v.value.loadKDString()).collect(Collectors.toList());
    }


}
