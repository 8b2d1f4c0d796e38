/*
 * Builds date-range conditions on a named property, either as a QFilter for ORM queries or as a
 * filter on an in-memory DataSet. A start bound is inclusive, and the end day is made inclusive by
 * testing strictly below the day after it. A missing bound is left out of the condition.
 */
package kd.ssc.task.mobile.utils;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 开始时间与结束时间获取QFilter
 */
public class DateSpanCommonUtils {

    /**
     * With only endTime set to day D the condition is property < D+1, which keeps every time on D;
     * with both null there is no condition and the caller gets null instead of a filter.
     */
    public static QFilter timeSection(String property,LocalDate startTime,LocalDate endTime){
        if(endTime == null){
            if(startTime == null){
                return null;
            }
            return QFilter.of(property +" >= ?" ,startTime);
        }
        if(startTime ==null){
            return QFilter.of(property+" < ?" , endTime.plusDays(1));
        }
        // Both values bind in order to the two placeholders, start first and then the shifted end.
        return QFilter.of(property+" >= ? and "+property+" < ?",startTime,endTime.plusDays(1));
    }


    /**
     * Same rules as the LocalDate overload, with DateUtil.addDay doing the one-day shift of the
     * end; both null again returns null.
     */
    public static QFilter timeSection(String property, Date startTime,Date endTime){
        if(endTime == null){
            if(startTime == null){
                return null;
            }
            return QFilter.of(property +" >= ?" ,startTime);
        }
        if(startTime ==null){
            return QFilter.of(property+" < ?" , DateUtil.addDay(endTime, 1L));
        }
        return QFilter.of(property+" >= ? and "+property+" < ?",startTime,DateUtil.addDay(endTime, 1L));
    }

    /**
     * The end day is inclusive: createDateRange shifts the end one day later. The names startDate
     * and endDate in the expressions must match its keys. With both dates null the input set is
     * returned unchanged.
     */
    public static DataSet filterDataSet(DataSet dataSet,String property,Date startDate,Date endDate){
        if (startDate == null && endDate == null){
            return dataSet;
        }else {
            Map<String, Object> dateRange = CommonUtils.createDateRange(startDate, endDate);
            if (endDate == null){
                // Only startDate is set here, so the expression names just that key from the range
                // map.
                return dataSet.filter(property + " >= startDate",dateRange);
            }else if (startDate == null){
                return dataSet.filter(property + " < endDate",dateRange);
            }else {
                return  dataSet.filter(property + " >= startDate and " + property + " < endDate ",dateRange);
            }
        }
    }
}
