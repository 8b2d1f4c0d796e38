/*
 * Classifies a date range as a whole calendar year, a whole calendar month, unlimited or other,
 * and derives comparison ranges from it: a link range for the preceding period and, for a month,
 * the same month one year earlier. The resulting dateType decides canCompareToAvg and
 * canCompareToLink.
 */
package kd.ssc.task.mobile.template.datespan;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import kd.ssc.task.mobile.utils.CommonUtils;

public class DateSpanWrapper {

    // 上期
    private Date linkStartDate;
    /**
     * Preceding-period range, set by the constructor for whole years and whole months only.
     */
    private Date linkEndDate;

    // 同期
    private Date previousStartDate;
    /**
     * Same period a year earlier, set by the constructor for whole months only, or through the
     * setters.
     */
    private Date previousEndDate;

    // 0 不符合， 1 按月，2 按年, 3 不限（两个都为空）
    private int dateType = 0;

    public DateSpanWrapper(IDateRange dateRange) {
        this(dateRange.getStartDate(), dateRange.getEndDate());
    }

    public DateSpanWrapper(Date startDate, Date endDate) {
        if (startDate != null && endDate != null) {
            LocalDate startlocalDate = CommonUtils.date2LocalDate(startDate);
            LocalDate endlocalDate = CommonUtils.date2LocalDate(endDate);
            // For a whole year the link range is all of the previous year, January 1 to December
            // 31, and no year-earlier range is set.
            if(iswholeYear(startlocalDate, endlocalDate)) {
                linkStartDate = CommonUtils.localDate2Date(startlocalDate.minusYears(1).with(TemporalAdjusters.firstDayOfYear()));
                linkEndDate = CommonUtils.localDate2Date(endlocalDate.minusYears(1).with(TemporalAdjusters.lastDayOfYear()));
                dateType = 2;
            } else if (iswholeMonth(startlocalDate, endlocalDate)) {
                // For a whole March the link range runs from February 1 to its last day, 28 or 29,
                // and the year-earlier range covers March of the prior year; lastDayOfMonth
                // absorbs the differing month lengths.
                linkStartDate = CommonUtils.localDate2Date(startlocalDate.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()));
                linkEndDate = CommonUtils.localDate2Date(endlocalDate.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()));

                previousStartDate = CommonUtils.localDate2Date(startlocalDate.minusYears(1).with(TemporalAdjusters.firstDayOfMonth()));
                previousEndDate = CommonUtils.localDate2Date(endlocalDate.minusYears(1).with(TemporalAdjusters.lastDayOfMonth()));
                dateType = 1;
            }
        } else if (startDate == null && endDate == null) {
            // Only one bound null, or any other range, keeps dateType at 0.
            dateType = 3;
        }

    }

    /**
     * 判断是否是整月
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return boolean
     */
    public static boolean iswholeMonth(LocalDate startDate, LocalDate endDate) {
        // The end is checked against the last day of the start's month, so the range must cover
        // exactly one month; February 1 to 28 passes only in a non-leap year.
        return startDate.equals(startDate.with(TemporalAdjusters.firstDayOfMonth())) && endDate.equals(startDate.with(TemporalAdjusters.lastDayOfMonth()));

    }

    /**
     * 判断是否是整年
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return boolean
     */
    public static boolean iswholeYear(LocalDate startDate, LocalDate endDate) {
        return startDate.equals(startDate.with(TemporalAdjusters.firstDayOfYear())) && endDate.equals(startDate.with(TemporalAdjusters.lastDayOfYear()));
    }

    public Date getLinkStartDate() {
        return linkStartDate;
    }

    public Date getLinkEndDate() {
        return linkEndDate;
    }

    public Date getPreviousStartDate() {
        return previousStartDate;
    }

    public void setPreviousStartDate(Date previousStartDate) {
        this.previousStartDate = previousStartDate;
    }

    public Date getPreviousEndDate() {
        return previousEndDate;
    }

    public void setPreviousEndDate(Date previousEndDate) {
        this.previousEndDate = previousEndDate;
    }

    public int getDateType() {
        return dateType;
    }

    /**
     * True for every type except 3, the unlimited range.
     */
    public boolean canCompareToAvg() {
        return (dateType == 0 || dateType == 1 ||dateType == 2);
    }

    /**
     * True only when link dates were computed, types 1 and 2.
     */
    public boolean canCompareToLink() {
        return (dateType == 1 ||dateType == 2);
    }

}
