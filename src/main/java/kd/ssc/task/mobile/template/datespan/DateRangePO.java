/*
 * Holds one date range as a span-type code, a display label, and start and end dates kept both as
 * Date values and as yyyy/MM/dd strings. The enum constructor takes its bounds from
 * DateSpanEnum.getDateSpanByType, computed from today; the three-argument constructor takes the
 * caller's dates. getSpanTypeDesc returns the formatted range for the custom type and the stored
 * label for every other type.
 */
package kd.ssc.task.mobile.template.datespan;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期跨度Po类
 */
public final class DateRangePO implements IDateRange {

    /**
     * {@link DateSpanEnum#getNumber()}
     */
    private String spanType;
    private String spanTypeDesc;
    private Date startDate;
    /**
     * The string forms are written only by the constructors and their own setters; setStartDate
     * and setEndDate do not refresh them.
     */
    private String startDateStr;
    private Date endDate;
    private String endDateStr;

    public DateRangePO() {
        super();
    }

    /**
     * A null bound, as unlimit yields, becomes an empty string; custom reaches the default branch
     * of getDateSpanByType, so both of its bounds are the current moment.
     */
    public DateRangePO(DateSpanEnum dateSpanEnum){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        this.spanType = dateSpanEnum.getNumber();
        this.spanTypeDesc = dateSpanEnum.getName();
        DateRangePO dateRangePO = DateSpanEnum.getDateSpanByType(spanType);
        this.startDate = dateRangePO.getStartDate();
        this.endDate = dateRangePO.getEndDate();
        this.startDateStr = startDate != null ? simpleDateFormat.format(startDate) : "";
        this.endDateStr = endDate != null ? simpleDateFormat.format(endDate) : "";
    }

    public DateRangePO(String spanType, Date startDate, Date endDate){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        this.spanType = spanType;
        this.spanTypeDesc = DateSpanEnum.getNameByNumber(spanType);

        // Unlimit returns here with both dates and both strings left null; any other type formats
        // both dates, so both must be non-null.
        if (DateSpanEnum.UNLIMIT.getNumber().equals(spanType)){
            return;
        }
        this.startDate = startDate;
        this.startDateStr = simpleDateFormat.format(startDate);
        this.endDate = endDate;
        this.endDateStr = simpleDateFormat.format(endDate);
    }

    public String getSpanType() {
        return spanType;
    }

    public void setSpanType(String spanType) {
        this.spanType = spanType;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public void setStartDateStr(String startDateStr) {
        this.startDateStr = startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public void setEndDateStr(String endDateStr) {
        this.endDateStr = endDateStr;
    }

    @Override
    public String getSpanTypeDesc() {
        // For custom the label is rebuilt from the two strings as "start ~ end", with spaces
        // around the tilde.
        if(DateSpanEnum.CUSTOM.getNumber().equals(this.getSpanType())){
            return getStartDateStr() + " ~ "+ getEndDateStr();
        }

        return spanTypeDesc;
    }

    public void setSpanTypeDesc(String spanTypeDesc) {
        this.spanTypeDesc = spanTypeDesc;
    }

    @Override
    public final Date getStartDate() {
        return startDate;
    }

    public final void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public final Date getEndDate() {
        return endDate;
    }

    public final void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
