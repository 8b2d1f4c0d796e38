/*
 * Builds the unqualified-count breakdown for the detail page. getData reads quality-sampled task
 * history joined to each row's source task and groups it by one chosen dimension into per-group
 * unqualified and total counts. It then sums those groups into a head row. newComparator orders
 * the per-group results by unqualified ratio so the groups with the highest ratio come first.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountDetailResult;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DataSetCloseHelper;
import kd.ssc.task.mobile.utils.SQLBuilder;

public final class SscUnqualifiedDetailHelper {

    public static DataSet getQualitysamplelibraryDataSet(Long sscid, Long usergroup, Date startDate, Date endDate) {
        SQLBuilder builder = new SQLBuilder().append(" AND t1.FTASKCREATETIME >= ? ", startDate)
                .append(" AND t1.FTASKCREATETIME < ? ", CommonUtils.nextDate(endDate));

        DataSet qualitysamplelibraryDataSet = null;
        // Both branches join t2, so the grouping dimensions come from the source task. personid is
        // selected only in this user-group branch, so grouping by personid needs a specific user
        // group.
        if (usergroup != null && !usergroup.equals(-1L)) {
            qualitysamplelibraryDataSet = DB.queryDataSet(SscQualityProportionDataHelper.class.getName(),
                    DBRoute.of("ssc"),
                    "SELECT t1.FID as id,t2.FUSERGROUP as usergroup,t2.FORGID as orgid,t2.FBilltypeID as billtype,t2.FPersonID as personid,t1.fqualityresult as qualityresult FROM "
                            + "T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2 WHERE  t1.FSOURCETASKID = t2.FID AND t1.FSSCID = ? AND t2.FUSERGROUP = ? AND t1.fqualitysamplelibraryid > 0 " + builder
                            .getExpression(),
                    builder.toArray(sscid, usergroup));
        } else {
            qualitysamplelibraryDataSet = DB.queryDataSet(SscQualityProportionDataHelper.class.getName(),
                    DBRoute.of("ssc"),
                    "SELECT t1.FID as id,t2.FUSERGROUP as usergroup,t2.FORGID as orgid,t2.FBilltypeID as billtype,t1.fqualityresult as qualityresult FROM T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2 "
                            + "WHERE  t1.FSOURCETASKID = t2.FID AND t1.FSSCID = ? AND t1.fqualitysamplelibraryid > 0 " + builder.getExpression(),
                    builder.toArray(sscid));
        }
        return qualitysamplelibraryDataSet;
    }

    /**
     * @param groupby usergroup|orgid|billtype|personid
     */
    public static UnqualifiedCountDetailResult getData(Long sscid, Long usergroup, Date startDate, Date endDate,
            String groupby) {
        UnqualifiedCountDetailResult data = new UnqualifiedCountDetailResult();

        DataSetCloseHelper closeHelper = DataSetCloseHelper.get();
        try {
            DataSet dataSet = SscUnqualifiedDetailHelper.getQualitysamplelibraryDataSet(sscid, usergroup, startDate,
                    endDate);
            closeHelper.add(dataSet);
            //@format:off
            DataSet dsGrouped = dataSet.groupBy(new String[] { groupby })
                    .count("taskcount").sum("(case when qualityresult='0' then 1 else 0 end) as unpass", "nopasscount")
                    .finish();
            //@format:on
            // 明细列表
            DataSet copy = dsGrouped.copy();
            List<UnqualifiedCountResult> list = new ArrayList<>();
            for (Row row : copy) {
                // The grouping value is read as a Long, so the chosen column must hold numeric
                // ids.
                Long groupbyId = row.getLong(groupby);
                Integer nopasscount = row.getInteger("nopasscount");
                Integer taskcount = row.getInteger("taskcount");

                UnqualifiedCountResult result = new UnqualifiedCountResult();
                result.setXnames(groupby);// 分组字段，groupby，groupbyId
                result.setUnqualifiedCount(nopasscount);
                result.setCompleteCount(taskcount);
                result.setGroupbyId(groupbyId);
                list.add(result);
            }
            data.setList(list);

            // 头部汇总
            DataSet dsHead = dsGrouped.groupBy().sum("taskcount").sum("nopasscount").finish();
            for (Row row : dsHead) {
                Integer taskcount = row.getInteger("taskcount");
                Integer nopasscount = row.getInteger("nopasscount");

                UnqualifiedCountResult result = new UnqualifiedCountResult();
                result.setUnqualifiedCount(nopasscount);
                result.setCompleteCount(taskcount);
                // -1 marks the head result as not belonging to any group.
                result.setGroupbyId(-1L);
                data.setHead(result);
            }
        } finally {
            closeHelper.close();
        }

        return data;
    }

    public static Comparator<UnqualifiedCountResult> newComparator() {
        // Sorts by unqualified ratio in descending order and puts results with a null ratio after
        // all others, so ratios 0.5, null and 0.2 sort as 0.5, 0.2, null.
        return (o1, o2) -> {

            BigDecimal ratio1 = o1.unqualifiedRatio();
            BigDecimal ratio2 = o2.unqualifiedRatio();

            if (ratio1 != null && ratio2 != null) {
                return -ratio1.compareTo(ratio2);
            } else if (ratio1 != null) {
                return -1;
            } else if (ratio2 != null) {
                return 1;
            } else {
                // o1/o2的任务总数都为0,只能为groupby的Id
                return o1.getGroupbyId().compareTo(o2.getGroupbyId());
            }
        };
    }

}
