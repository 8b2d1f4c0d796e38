/*
 * Computes unqualified quality-check counts for the mobile card. getData runs one query over
 * quality-sampled task history for a share center, optionally narrowed to a user group, and then
 * aggregates it in memory. It does this for the selected range, for the whole fetched history when
 * an average comparison is possible, and for the link period when a link comparison is possible. A
 * separate count over current tasks gives the not-yet-completed workload, which is stored on the
 * current-range result. The fetched DataSet is registered with a DataSetCloseHelper and closed in
 * getData's finally block.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.ssc.task.mobile.formplugin.quality.dto.DataResults;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DataSetCloseHelper;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;
import kd.ssc.task.mobile.utils.SQLBuilder;

public final class SscUnqualifiedDataHelper {

    public static DataSet getQualitysamplelibraryDataSet(Long sscid, Long usergroup, Date startDate, Date endDate) {
        // Creation time has a lower bound of startDate, inclusive, and an upper bound of
        // nextDate(endDate), exclusive. Both bounds apply to FTASKCREATETIME of the sampled
        // history row t1.
        SQLBuilder builder = new SQLBuilder().append(" AND t1.FTASKCREATETIME >= ? ", startDate)
                .append(" AND t1.FTASKCREATETIME < ? ", CommonUtils.nextDate(endDate));

        DataSet qualitysamplelibraryDataSet = null;
        // A null or -1 user group means all groups and needs only t1. A real group joins each
        // history row to its source task t2 and filters on t2's user group.
        if (usergroup != null && !usergroup.equals(-1L)) {
            qualitysamplelibraryDataSet = DB.queryDataSet(SscQualityProportionDataHelper.class.getName(),
                    DBRoute.of("ssc"),
                    "SELECT t1.FID as id,t1.fqualityresult as qualityresult,t1.FTASKCREATETIME as taskcreatetime FROM T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2 WHERE t1.FSOURCETASKID = t2.FID AND "
                            + "t1.FSSCID = ? AND t2.FUSERGROUP = ? AND t1.fqualitysamplelibraryid > 0 " + builder
                            .getExpression(),
                    builder.toArray(sscid, usergroup));
        } else {
            qualitysamplelibraryDataSet = DB.queryDataSet(SscQualityProportionDataHelper.class.getName(),
                    DBRoute.of("ssc"),
                    "SELECT t1.FID as id,t1.fqualityresult as qualityresult,t1.FTASKCREATETIME as taskcreatetime FROM T_TK_TASKHISTORY t1 WHERE  "
                            + "t1.FSSCID = ? AND t1.fqualitysamplelibraryid > 0 " + builder.getExpression(),
                    builder.toArray(sscid));
        }
        return qualitysamplelibraryDataSet;
    }

    public static DataResults getData(Long sscid, Long usergroup, Date startDate, Date endDate) {
        DataResults results = new DataResults();
        DataSetCloseHelper closeHelper = DataSetCloseHelper.get();
        try {
            DateSpanWrapper wrapper = new DateSpanWrapper(startDate, endDate);

            // Both dates are passed as null here. Each period is instead cut from this one DataSet
            // in memory by selectUnqualifiedCountResult, filtering on taskcreatetime.
            DataSet dataSet = SscUnqualifiedDataHelper.getQualitysamplelibraryDataSet(sscid, usergroup, null, null);
            closeHelper.add(dataSet);

            // The first two aggregations work on copies, which leaves the original dataSet for the
            // link period, the last one to use it. If no link comparison is possible, the original
            // is only closed by the close helper.
            UnqualifiedCountResult resultThis = selectUnqualifiedCountResult(dataSet.copy(), startDate,
                    endDate);
            results.setResultThis(resultThis);

            if (wrapper.canCompareToAvg()) {
                // Null bounds are passed to build the all-history result that the average
                // comparison uses.
                UnqualifiedCountResult resultAll = selectUnqualifiedCountResult(dataSet.copy(), null, null);
                results.setResultAll(resultAll);
            }

            if (wrapper.canCompareToLink()) {
                UnqualifiedCountResult resultLink = selectUnqualifiedCountResult(dataSet, wrapper.getLinkStartDate(),
                        wrapper.getLinkEndDate());
                results.setResultLink(resultLink);
            }

            // 未完成质检工作量计算
            int noCompleteCount = calTaskTask(sscid, usergroup, startDate, endDate);

            results.getResultThis().setNoCompleteCount(noCompleteCount);
        } finally {
            closeHelper.close();
        }

        return results;
    }

    /**
     * 按任务创建时间过滤后统计质检总数与不合格数
     * @param dataSet 质检任务数据 id:质检任务id, qualityresult:质检结果, taskcreatetime:任务创建时间
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 统计结果
     */
    private static UnqualifiedCountResult selectUnqualifiedCountResult(final DataSet dataSet, Date startDate,
            Date endDate) {
        String filterColumn = "taskcreatetime";
        // Filtering happens before aggregation. The groupBy with no fields then folds all
        // remaining rows into a single row.
        DataSet rangeDataSet = DateSpanCommonUtils.filterDataSet(dataSet, filterColumn, startDate, endDate);

        try (DataSet countDataSet = rangeDataSet.groupBy().count("total")
                .sum("(case when qualityresult='0' then 1 else 0 end)", "portion")
                .finish();
                // 不用algo.agg().sum("qualityResult")，qualityResult是varchar类型的，无法sum
        ) {
            UnqualifiedCountResult result = new UnqualifiedCountResult();
            // If there is no aggregate row, the result is returned with its counts never set.
            if (countDataSet.hasNext()) {
                Row row = countDataSet.next();

                Integer portion = row.getInteger("portion");
                Integer total = row.getInteger("total");

                result.setUnqualifiedCount(portion);
                result.setCompleteCount(total);
            }
            return result;
        }
    }

    /**
     * Counts current tasks in T_TK_TASK that belong to a quality sample library and were created
     * in the range, using the same bounds as the history query.
     */
    private static int calTaskTask(Long sscid, Long usergroup, Date startDate, Date endDate) {
        SQLBuilder builder = new SQLBuilder().append(" AND t1.FTASKCREATETIME >= ? ", startDate)
                .append(" AND t1.FTASKCREATETIME < ? ", CommonUtils.nextDate(endDate));

        // usergroup must not be null here. Only -1 selects all groups; any other value joins the
        // source history row t2 and filters on its user group.
        if (usergroup.equals(-1L)) {
            //@format:off
            return DB.query(
                    DBRoute.of("ssc"),
                    "SELECT count(*) as c FROM T_TK_TASK t1 WHERE  t1.FSSCID = ? AND t1.fqualitysamplelibraryid > 0 " + builder
                            .getExpression(),
                    builder.toArray(sscid),
                    rs -> {
                        // count(*) returns a single row, so the 0 fallback applies only if the
                        // result set is empty.
                        if (rs.next()) {
                            return rs.getInt("c");
                        }
                        return 0;
                    });

            //@format:on
        } else {
            //@format:off
            return DB.query(
                    DBRoute.of("ssc"),
                    "SELECT count(*) as c FROM T_TK_TASK t1, T_TK_TASKHISTORY t2 WHERE  t1.FSOURCETASKID = t2.FID AND "
                            + "t1.FSSCID = ? AND t2.FUSERGROUP = ? AND t1.fqualitysamplelibraryid > 0 " + builder
                                    .getExpression(),
                    builder.toArray(sscid, usergroup),
                    rs -> {
                        if (rs.next()) {
                            return rs.getInt("c");
                        }
                        return 0;
                    });
            //@format:on
        }
    }

}
