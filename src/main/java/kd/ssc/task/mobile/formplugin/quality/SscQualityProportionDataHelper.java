/*
 * Builds the statistics for the failed-check-point card: counts of checked and failed tasks for a
 * center, user group and date range. For each check point, it also counts the failed tasks that
 * have a failing record on that point. getData chains filters, joins and groupings over the sample
 * library, message record and checking point data sets, and closes every registered set when it
 * finishes. calculateQualityPointCountResult then adds a percent to each result for the card.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.ssc.task.mobile.formplugin.quality.dto.QualityPointCountResult;
import kd.ssc.task.mobile.formplugin.quality.dto.QualityPointCountResultData;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DataSetCloseHelper;

public class SscQualityProportionDataHelper {
    /**
     * The method returns early with only countQuality set, or with countUnQuality as well, when
     * either is zero. Results are set only when failing tasks exist.
     */
    public static QualityPointCountResultData getData(Long sscid
            , Long usergroup
            , Date startDate, Date endDate) {
        QualityPointCountResultData data = new QualityPointCountResultData();
        List<QualityPointCountResult> results = new ArrayList<>();
        // Every data set registered with this helper is closed in the finally block, including on
        // the early returns.
        DataSetCloseHelper closeHelper = DataSetCloseHelper.get();

        try {
            // 从质检样本库中取数据
            DataSet dataSet = SscUnqualifiedDataHelper.getQualitysamplelibraryDataSet(sscid, usergroup, startDate, endDate);
            closeHelper.add(dataSet);
            // 质检任务数量计算
            int countQuality = dataSet.copy().count("id", false);
            data.setCountQuality(countQuality);
            if (countQuality == 0) {
                return data;
            }

            // 质检不合格任务(质检结果=0)
            DataSet dsUnQualityTask = dataSet.filter("qualityresult = '0'");
            closeHelper.add(dsUnQualityTask);
            // 质检不合格任务数量计算
            DataSet copyDataSet = dsUnQualityTask.copy();
            closeHelper.add(copyDataSet);
            int countUnQuality = copyDataSet.count("id", false);
            data.setCountUnQuality(countUnQuality);
            if (countUnQuality == 0) {
                return data;
            }

            // 所有质检消息记录
            DataSet dsAllMessageRecord = getAllMessageRecordDataSet();
            closeHelper.add(dsAllMessageRecord);
            // 所有质检点
            DataSet dsAllCheckPoint = getAllCheckPointDataSet();
            closeHelper.add(dsAllCheckPoint);
            // 不合格计数: 质检点与质检任务去重后，按质检点计数
            DataSet dsUnpassCheckingPoint = dsUnQualityTask
                    .join(dsAllMessageRecord.filter("ischeckok = false")
                            , JoinType.LEFT).on("id", "taskid")
                    .select(new String[]{"pointid", "taskid"}).finish()
                    .groupBy(new String[]{"pointid", "taskid"}).finish()
                    .groupBy(new String[]{"pointid"}).count("pointtimes")
                    .finish();
            // In the chain above, failing tasks are left-joined on task id to message records
            // whose ischeckok is false. Grouping by point and task first makes a point count once
            // per task. For example, a task with three failing records on point P adds only 1 to
            // P's pointtimes.
            closeHelper.add(dsUnpassCheckingPoint);
            // 质检点名称, 记录质检点名称的返回数据集
            DataSet dsReuslt = dsUnpassCheckingPoint.join(dsAllCheckPoint, JoinType.INNER)
                    .on("pointid", "id")
                    .select(new String[]{"pointid", "name as pointname", "pointtimes"}).finish()
                    .orderBy(new String[]{"pointtimes desc", "pointid asc"});
            // The inner join keeps only point ids present in task_checkingpoint. Sorting by count
            // descending, then by id ascending, fixes the order the card uses to pick its top
            // three.
            closeHelper.add(dsReuslt);
            // 组装各质检点的统计结果
            for (Row row : dsReuslt) {
                QualityPointCountResult result = new QualityPointCountResult();
                result.setPointid(row.getLong("pointid"));
                result.setPointname(row.getString("pointname"));
                result.setPointtimes(row.getInteger("pointtimes"));
                results.add(result);
            } // for
            data.setResults(results);
        } finally {
            closeHelper.close();
        } // try ... finally

        return data;
    }

    /**
     * Each result's percent is set to its share of the summed pointtimes, and the sum is returned.
     * For example, counts 5,4,3,2,1 sum to 15, so the first result gets 500/15.
     */
    public static int calculateQualityPointCountResult(List<QualityPointCountResult> results){
        int pointtimesAll = results.stream().mapToInt(QualityPointCountResult::getPointtimes).sum();
        for (QualityPointCountResult result : results) {
            result.setPercent(CommonUtils.divide(result.getPointtimes()*100, pointtimesAll, 1));
        }

        return pointtimesAll;
    }

    public static DataSet getAllCheckPointDataSet() {
        ORM orm = ORM.create();
        String selectFields = "id,name,number";
        // The null filter loads every checking point, and the join in getData narrows them.
        return orm.queryDataSet(SscQualityProportionDataHelper.class.getName(), "task_checkingpoint", selectFields, null);
    }

    public static DataSet getAllMessageRecordDataSet(){
        ORM orm = ORM.create();
        String selectFields = "point as pointid,qualitycheck as taskid,ischeckok, reviewmethod, entryentity.messagetype as messagetype, entryentity.isnewmessage as isnewmessage";
        // The aliases pointid and taskid match the join keys used in getData. The entry fields can
        // produce several rows per record, and the grouping by point and task collapses them.
        return orm.queryDataSet(SscQualityProportionDataHelper.class.getName(), "task_qualitymessagerecord", selectFields, null);
    }
}
