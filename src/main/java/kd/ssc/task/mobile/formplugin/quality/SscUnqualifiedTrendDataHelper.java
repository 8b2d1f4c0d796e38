/*
 * Counts quality-sampled tasks and unqualified ones per calendar month, from a start date through
 * the current month, for one shared service centre and optionally one user group. One query loads
 * all matching task-history rows since the start date; the loop then filters copies of that data
 * set month by month and builds one UnqualifiedCountResult per month with its counts and short
 * month name. The data set is registered with DataSetCloseHelper and closed in finally, even when
 * a query or filter throws.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DataSetCloseHelper;

/**
 * 统计不合格率工具
 */
public class SscUnqualifiedTrendDataHelper {
    public static List<UnqualifiedCountResult> getData(Long sscid, Long usergroup, LocalDate startDate) {
        List<UnqualifiedCountResult> results = new ArrayList<>();

        DataSetCloseHelper closeHelper = DataSetCloseHelper.get();
        try {
            DataSet dsHistory;
            // Null or -1 user group means no group filter; otherwise each row is joined to its
            // source task t2, and t2's FUSERGROUP must match.
            if (usergroup == null || usergroup.equals(-1L)) {
                dsHistory = DB.queryDataSet("SscUnqualifiedDataHelper_cal", DBRoute.of("ssc"),
                        "SELECT t1.FTASKCREATETIME as createTime," +
                                "t1.FID as id," +
                                "t1.fqualityresult as qualityresult " +
                                "FROM T_TK_TASKHISTORY t1 " +
                                "WHERE  t1.FSSCID = ? " +
                                "AND t1.fqualitysamplelibraryid > 0 " +
                                "AND t1.FTASKCREATETIME >= ? ",
                        new Object[]{sscid, startDate});

            } else {
                dsHistory = DB.queryDataSet("SscUnqualifiedDataHelper_cal", DBRoute.of("ssc"),
                        "SELECT t1.FTASKCREATETIME as createTime," +
                                        "t1.FID as id," +
                                        "t1.fqualityresult as qualityresult " +
                                        "FROM T_TK_TASKHISTORY t1, " +
                                        "T_TK_TASKHISTORY t2 " +
                                        "WHERE t1.FSOURCETASKID = t2.FID AND t1.FSSCID = ? AND t2.FUSERGROUP = ? " +
                                        "AND t1.fqualitysamplelibraryid > 0 " +
                                        "AND t1.FTASKCREATETIME >= ? ",
                        new Object[]{sscid, usergroup, startDate});

            }


            closeHelper.add(dsHistory);

            // Bound is tomorrow so the month holding today is included: start 1 January, today 30
            // June gives January to June, six results, because 1 July is not before 1 July.
            LocalDate now = LocalDate.now().plusDays(1);
            while (startDate.isBefore(now)) {
                UnqualifiedCountResult result = new UnqualifiedCountResult();

                // 本月FTASKCREATETIME完成的任务 -> 本月完成产量
                DataSet dsMonth = dsHistory.copy().filter("createTime >= startDate AND createTime < endDate",
                        createCreateTimeParams(startDate, startDate.plusMonths(1)));

                // 本月质检结果为不合格的 -> 本月不合格量
                DataSet dsUnqualified = dsMonth.copy().filter("qualityresult='0'");
                // Each month covers createTime from its first day up to, not including, the next
                // month's first day; qualityresult '0' is counted as unqualified.
                int unqualifiedCount = dsUnqualified.count("id", false);
                result.setUnqualifiedCount(unqualifiedCount);

                // Complete count is every quality-sampled row created in that month, unqualified
                // or not.
                int completeCount = dsMonth.count("id", false);
                result.setCompleteCount(completeCount);

                // Short month name in the current language's locale becomes the x-axis label.
                String xnames = startDate.getMonth().getDisplayName(TextStyle.SHORT, Lang.get().getLocale());
                result.setXnames(xnames);
                results.add(result);

                startDate = startDate.plusMonths(1);
            }
        } finally {
            closeHelper.close();
        }

        return results;
    }

    private static Map<String, Object> createCreateTimeParams(LocalDate startDate, LocalDate endDate) {
        Map<String, Object> map = new HashMap<>();
        // Both bounds are converted to Date for comparison with createTime in the filter
        // expression.
        map.put("startDate", CommonUtils.localDate2Date(startDate));
        map.put("endDate", CommonUtils.localDate2Date(endDate));
        return map;

    }
}
