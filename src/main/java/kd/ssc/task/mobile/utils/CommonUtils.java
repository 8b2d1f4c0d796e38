package kd.ssc.task.mobile.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ssc.task.mobile.formplugin.intelligence.SscIntelligenceAuditPercentDataHelper;

/**
 * Date conversions use the system zone. Null dates stay null.
 */
public class CommonUtils {

    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // getTime rather than toInstant, which java.sql.Date does not support.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 00:00 of that day.
     */
    public static Date localDate2Date(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 00:00 of the following day, for use as an exclusive upper bound.
     */
    public static Date nextDate(Date date) {
        if (date == null) {
            return null;
        }
        return localDate2Date(date2LocalDate(date).plusDays(1));
    }

    /**
     * Exactly scale decimals, half-up; 300 / 40 at scale 2 gives 7.50.
     */
    public static BigDecimal divide(int dividend, int divisor, int scale) {
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), scale, RoundingMode.HALF_UP);
    }

    /**
     * part * 100 / total, half-up, scale kept; 3 of 12 at scale 1 gives 25.0.
     */
    public static BigDecimal dividePercent(int part, int total, int scale) {
        return new BigDecimal(part).multiply(new BigDecimal(100)).divide(new BigDecimal(total), scale, RoundingMode.HALF_UP);
    }

    /**
     * Relative change as a fraction, or null; see SscIntelligenceAuditPercentDataHelper.compareRatio.
     */
    public static BigDecimal compareRatio(BigDecimal current, BigDecimal base) {
        return SscIntelligenceAuditPercentDataHelper.compareRatio(current, base);
    }

    /**
     * DataSet.filter parameters named startDate and endDate; either may be null. endDate is the day after the
     * given end, so that "< endDate" keeps the whole end day, as the SQL queries do with nextDate.
     */
    public static Map<String, Object> createDateRange(Date startDate, Date endDate) {
        Map<String, Object> map = new HashMap<>();
        map.put("startDate", startDate);
        map.put("endDate", nextDate(endDate));
        return map;
    }
}
