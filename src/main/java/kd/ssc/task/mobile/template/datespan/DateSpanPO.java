/*
 * Serializable carrier of a span-type code and optional start and end dates, built by the
 * selection plugin from the form's custom parameters. getStartDate and getEndDate return the same
 * fields as the span-named getters, so the object also serves as an IDateRange, for example for
 * DateSpanWrapper.
 */
package kd.ssc.task.mobile.template.datespan;

import java.io.Serializable;
import java.util.Date;

import kd.ssc.task.mobile.utils.DateUtil;

/**
 *
  <b>时间范围操作对象</b>
 *<p>预置几个时间段,以及自定义的时间段信息</p>
 *
 *
 */
public final class DateSpanPO implements IDateRange, Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * 指示{@link DateSpanEnum}的枚举值
     */
    private String dateSpanType;

    /**
     * 查询时间段
     */
    private Date startDateSpan;

    /**
     * 查询时间段
     */
    private Date endDateSpan;

    public DateSpanPO() {
        super();
    }

    /**
     * No check is made that the dates match the type; a preset code may arrive with null or
     * unrelated dates.
     */
    public DateSpanPO(final String dateSpanType,
                      final Date startDateSpan,
                      final Date endDateSpan){
        this.dateSpanType = dateSpanType;
        this.startDateSpan = startDateSpan;
        this.endDateSpan = endDateSpan;
    }

    public String getDateSpanType() {
        return dateSpanType;
    }

    public void setDateSpanType(String dateSpanType) {
        this.dateSpanType = dateSpanType;
    }

    public Date getStartDateSpan() {
        return startDateSpan;
    }

    public void setStartDateSpan(Date startDateSpan) {
        this.startDateSpan = startDateSpan;
    }

    public Date getEndDateSpan() {
        return endDateSpan;
    }

    public void setEndDateSpan(Date endDateSpan) {
        this.endDateSpan = endDateSpan;
    }

    @Override
    public Date getStartDate() {
        return this.startDateSpan;
    }

    @Override
    public Date getEndDate() {
        return this.endDateSpan;
    }

    @Override
    public String getSpanTypeDesc() {
        // Custom builds "start~end" with no spaces around the tilde, unlike DateRangePO; every
        // other code, null or unknown included, goes through getNameByNumber and may give an empty
        // string.
        if(DateSpanEnum.CUSTOM.getNumber().equals(dateSpanType)){
            return DateUtil.format(getStartDateSpan(), "yyyy/MM/dd") + "~"+DateUtil.format(getEndDateSpan(), "yyyy/MM/dd");
        }

        return DateSpanEnum.getNameByNumber(dateSpanType);
    }
}
