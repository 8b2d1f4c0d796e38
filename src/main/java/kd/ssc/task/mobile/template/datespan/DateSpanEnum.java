/*
 * Lists the preset date-span types, each with a code string and a multi-language label, and turns
 * a code into concrete start and end dates measured from the current local date. getNameByNumber
 * maps a code back to its label; getDateSpanByType returns a DateRangePO with only its two dates
 * set, and DateRangePO and the selection plugin build on that result.
 */
package kd.ssc.task.mobile.template.datespan;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 *
 <b>日期时间范围枚举类</b>
 <p>
 <font color='red'>目前只支持yyyy/MM/dd格式</font>
 </p>
 * <p>
 <b>静态方法{@link #getDateSpanByType}  根据类型计算得出PO的时间范围</b>
 </p>
 *
 */
public enum DateSpanEnum {

    TODAY("today", new MultiLangEnumBridge("今日", "DateSpanEnum_0", "ssc-task-mobile")),
    CURRENT_WEEK("current_week", new MultiLangEnumBridge("本周", "DateSpanEnum_1", "ssc-task-mobile")),
    CURRENT_MONTH("current_month", new MultiLangEnumBridge("本月", "DateSpanEnum_2", "ssc-task-mobile")),
    CURRENT_YEAR("current_year", new MultiLangEnumBridge("本年", "DateSpanEnum_3", "ssc-task-mobile")),
    LAST_MONTH("last_month", new MultiLangEnumBridge("上月", "DateSpanEnum_4", "ssc-task-mobile")),
    LAST_YEAR("last_year", new MultiLangEnumBridge("去年", "DateSpanEnum_5", "ssc-task-mobile")),
    UNLIMIT("unlimit", new MultiLangEnumBridge("不限", "DateSpanEnum_6", "ssc-task-mobile")),
    CUSTOM("custom", new MultiLangEnumBridge("自定义", "DateSpanEnum_7", "ssc-task-mobile"));

    /**
     * The code stored in POs and form parameters; the case labels in getDateSpanByType repeat
     * these strings literally, so a changed code must be changed there too.
     */
    private final String number;
    private final MultiLangEnumBridge bridge;

    DateSpanEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Resolved through the bridge on every call, so the text follows the language in effect at
     * that moment.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public static String getNameByNumber(String number){

        for (DateSpanEnum dateSpan : DateSpanEnum.values()) {
            if (dateSpan.getNumber().equals(number)) {
                return dateSpan.getName();
            }
        }

        // An unknown or null code matches no constant and yields an empty string.
        return "";
    }

    /**
     * Switching on a null String throws NullPointerException, so callers must pass a non-null
     * code.
     */
    public static DateRangePO getDateSpanByType(String DateSpanType) {
        // These current-time defaults survive for custom and for any unknown code, which fall into
        // the empty default branch.
        Date startDate = new Date();
        Date endDate = new Date();
        switch (DateSpanType) {
            case "today":{
                // 当前日期
                startDate = CommonUtils.localDate2Date(LocalDate.now());
                endDate = CommonUtils.localDate2Date(LocalDate.now());
                break;
            }
            // On a Wednesday, previousOrSame(MONDAY) steps back two days and nextOrSame(SUNDAY)
            // forward four; on a Monday the start is today itself.
            case "current_week": {
                // 当前周
                startDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
                endDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
                break;
            }
            case "current_month": {
                // 当前月
                startDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfMonth()));
                // The first day of next month minus one day is this month's last day, for example
                // the 29th in a leap-year February.
                LocalDate endLocalDate = LocalDate.now().with(TemporalAdjusters.firstDayOfNextMonth())
                        .minus(1L, ChronoUnit.DAYS);
                endDate = CommonUtils.localDate2Date(endLocalDate);
                break;
            }
            case "current_year": {
                startDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfYear()));
                LocalDate endLocalDate = LocalDate.now().with(TemporalAdjusters.firstDayOfNextYear())
                        .minus(1L, ChronoUnit.DAYS);
                endDate = CommonUtils.localDate2Date(endLocalDate);
                break;
            }
            // Subtracting a month clamps the day of month, so from the 31st it may land on the
            // 28th, and firstDayOfMonth then moves to the 1st of last month; the end is the day
            // before this month's first day.
            case "last_month": {
                // 上月
                LocalDate lastMonth = LocalDate.now().minus(1L, ChronoUnit.MONTHS)
                        .with(TemporalAdjusters.firstDayOfMonth());
                startDate = CommonUtils.localDate2Date(lastMonth);
                endDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())
                        .minus(1L, ChronoUnit.DAYS));
                break;
            }
            // Same pattern by year: the start is January 1 of last year and the end is the day
            // before this year's January 1.
            case "last_year": {
                // 上年
                LocalDate lastYear = LocalDate.now().minus(1L, ChronoUnit.YEARS)
                        .with(TemporalAdjusters.firstDayOfYear());
                startDate = CommonUtils.localDate2Date(lastYear);
                endDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfYear())
                        .minus(1L, ChronoUnit.DAYS));
                break;
            }
            case "unlimit": {
                // 不限，都传null
                startDate = null;
                // Null bounds mean no limit; DateRangePO turns them into empty strings and
                // fillCustomDateSpan clears both fields.
                endDate = null;
                break;
            }
            default:{
                break;
            }
        }
        // Only the dates are set; span type and label stay null on this object.
        DateRangePO dateRangePO = new DateRangePO();
        dateRangePO.setStartDate(startDate);
        dateRangePO.setEndDate(endDate);
        return dateRangePO;
    }
}
