package kd.ssc.task.mobile.template.datespan;

import java.util.Date;

/**
 * Date range carried in TransferData. The description is kept exactly as given; either date may
 * be null for an open side.
 */
public class DateRange implements IDateRange {

    private String spanTypeDesc;
    private Date startDate;
    private Date endDate;

    public DateRange() {
        super();
    }

    public DateRange(String spanTypeDesc, Date startDate, Date endDate) {
        this.spanTypeDesc = spanTypeDesc;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public String getSpanTypeDesc() {
        return spanTypeDesc;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public DateSpanWrapper wrapper() {
        return new DateSpanWrapper(this);
    }
}
