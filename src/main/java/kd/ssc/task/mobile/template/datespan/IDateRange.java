/*
 * Common view of a labelled date range, implemented here by DateRangePO and DateSpanPO; dateRange
 * packs label, start and end into a DateRange.
 */
package kd.ssc.task.mobile.template.datespan;

import java.util.Date;

public interface IDateRange {

    /**
     * 开始时间
     */
    Date getStartDate();

    /**
     * 结束时间
     */
    Date getEndDate();

    /**
     * 获取时间段描述,
     * 格式正常情况下为 yyyy/MM/dd
     */
    String getSpanTypeDesc();

    default DateRange dateRange(){
        return new DateRange(getSpanTypeDesc(), getStartDate(), getEndDate());
    }
}
