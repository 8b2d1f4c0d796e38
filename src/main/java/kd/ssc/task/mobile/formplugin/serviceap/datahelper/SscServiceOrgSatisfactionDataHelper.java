/*
 * Computes per-organisation service metrics for a shared service centre over a date span: received
 * task weight, batch-return rate, rescan rate, average wait time and overdue rate. Each public
 * method builds the same kind of filter set (SSC id, one time field within the span, and only
 * tasks outside the quality sample library), queries the current task table, the history table or
 * both, and reduces the rows to a BigDecimal with one decimal place. Metrics filtered on receive
 * time read both tables, while those filtered on complete time read only task_taskhistory. An
 * orgId of -2 builds no organisation filter, so the figure covers the whole SSC. The methods share
 * no state and can be called in any order.
 */
package kd.ssc.task.mobile.formplugin.serviceap.datahelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.TaskStateEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

/**
 * SSC服务组织满意度dataHelper
 * @see kd.ssc.task.mobile.formplugin.serviceap
 */
public class SscServiceOrgSatisfactionDataHelper {

    /**
     * SSC及下所有中心，所有组织排序
     * @param sscid SSCid
     * @param dateSpan 时间范围
     * @return Entry<SSC下的中心/组织id,领取的权重>
     */
    public static List<Map.Entry<Long, BigDecimal>> orderedRecTaskCountEntry(Long sscid, DateSpanPO dateSpan) {
        // Uses "in" with a single id, so it matches the same rows as an equality test on sscid,
        // with no organisation filter, so every organisation of the SSC is ranked.
        QFilter sscIdFilter = new QFilter("sscid", "in", sscid);
        QFilter receiveTimeFilter = DateSpanCommonUtils.timeSection("receivetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        try (DataSet dataSetTask = QueryServiceHelper.queryDataSet("ssc", "task_task", "orgid,coefficient",
                new QFilter[]{sscIdFilter, receiveTimeFilter, notQuaCheckTask}, null);
             DataSet dataSetTaskHis = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "orgid,coefficient",
                     new QFilter[]{sscIdFilter, receiveTimeFilter, notQuaCheckTask}, null)) {

            ORM orm = ORM.create();
            // Grouping by orgid lets each organisation's current and historical coefficients be
            // summed apart and then merged.
            Map<Long, List<DynamicObject>> taskGroupByOrgId = orm.toPlainDynamicObjectCollection(dataSetTask)
                    .stream().collect(Collectors.groupingBy(dy -> dy.getLong("orgid")));
            Map<Long, List<DynamicObject>> hisTaskGroupByOrgId = orm.toPlainDynamicObjectCollection(dataSetTaskHis)
                    .stream().collect(Collectors.groupingBy(dy -> dy.getLong("orgid")));
            // The union of keys keeps organisations that appear in only one of the two tables.
            Set<Long> orgIdsSet = new HashSet<>(taskGroupByOrgId.keySet());
            orgIdsSet.addAll(new HashSet<>(hisTaskGroupByOrgId.keySet()));
            HashMap<Long, BigDecimal> RecTaskCountMap = new HashMap<>();
            for (Long orgId : orgIdsSet) {
                BigDecimal tempCount = BigDecimal.ZERO;
                //历史和当前
                List<DynamicObject> taskListOfOrgId = taskGroupByOrgId.get(orgId);
                List<DynamicObject> hisTaskListOfOrgId = hisTaskGroupByOrgId.get(orgId);
                if (!CollectionUtils.isEmpty(taskListOfOrgId)) {
                    // Coefficients are summed rather than rows counted, so a task weighted 1.5
                    // adds 1.5, not 1; for example current 1.25 + 2 and history 0.5 give 3.75,
                    // stored below as 3.8.
                    tempCount = tempCount.add(taskListOfOrgId.stream().map(dy -> dy.getBigDecimal("coefficient")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }
                if (!CollectionUtils.isEmpty(hisTaskListOfOrgId)) {
                    tempCount = tempCount.add(hisTaskListOfOrgId.stream().map(dy -> dy.getBigDecimal("coefficient")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                }
                // Rounded once, on the total, as getReceiveTaskCount does: the suggestion panel finds the
                // organisation's rank by looking its received weight up among these values.
                RecTaskCountMap.put(orgId, tempCount.setScale(1, RoundingMode.HALF_UP));
            }

            // Sorts by received weight in descending order; ties come out in the HashMap's
            // iteration order, which is not defined.
            return RecTaskCountMap.entrySet().stream()
                    .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * 获取领取量,sscid不能为空.orgid为-2时，取所有中心的数量总和除以拥有的中心
     * @param sscid sscId
     * @param orgId 组织orgId
     * @param dateSpan 时间范围
     */
    public static BigDecimal getReceiveTaskCount(Long sscid,Long orgId, DateSpanPO dateSpan) {
        // With orgId -2 this stays null and no organisation condition is built.
        QFilter orgIdFilter = null;
        if(orgId != -2){
            orgIdFilter = new QFilter("orgid", "=", orgId);
        }
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        QFilter receiveTimeFilter = DateSpanCommonUtils.timeSection("receivetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // Both tables are filtered on receivetime, so a task counts once it has been received in
        // the span, whether or not it has moved into history.
        try (DataSet dataSetTask = QueryServiceHelper.queryDataSet("ssc", "task_task", "orgid,coefficient",
                new QFilter[]{orgIdFilter, userFilter, receiveTimeFilter, notQuaCheckTask}, null);
             DataSet dataSetTaskHis = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "orgid,coefficient",
                     new QFilter[]{orgIdFilter, userFilter, receiveTimeFilter, notQuaCheckTask}, null)) {

            ORM orm = ORM.create();
            DynamicObjectCollection taskDys=orm.toPlainDynamicObjectCollection(dataSetTask);
            DynamicObjectCollection taskHisDys=orm.toPlainDynamicObjectCollection(dataSetTaskHis);
            HashSet<Long> orgIds = new HashSet<>();
            //历史和当前
            BigDecimal taskRecCount = taskDys.stream()
                    .map(dy -> dy.getBigDecimal("coefficient")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal hisTaskRecCount = taskHisDys.stream().map(dy -> dy.getBigDecimal("coefficient")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Distinct organisation ids across both tables give the divisor for the -2 average.
            taskDys.forEach(dy->orgIds.add(dy.getLong("orgid")));
            taskHisDys.forEach(dy->orgIds.add(dy.getLong("orgid")));
            // The total is rounded to one decimal before any averaging, which matches the rounding
            // used for ranking in orderedRecTaskCountEntry.
            BigDecimal receiveTaskCount = taskRecCount.add(hisTaskRecCount).setScale(1,RoundingMode.HALF_UP);
            // For -2 the SSC total is averaged over the organisations that actually received
            // tasks; for example 10.0 over 3 organisations gives 3.3. If there are no rows, 0.0 is
            // returned without dividing.
            if(orgId == -2 && !orgIds.isEmpty()) {
                receiveTaskCount = receiveTaskCount.divide(new BigDecimal(orgIds.size()),1,RoundingMode.HALF_UP);
            }
            return receiveTaskCount;
        }
    }

    /**
     * 获取批退率
     * @param sscid sscId
     * @param orgId 组织orgId
     * @param dateSpan 时间范围
     */
    public static BigDecimal getBatchReturnPercent(Long sscid,Long orgId, DateSpanPO dateSpan) {
        QFilter orgIdFilter = null;
        if(orgId != -2){
            orgIdFilter = new QFilter("orgid", "=", orgId);
        }
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        QFilter completeTimeFilter = DateSpanCommonUtils.timeSection("completetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // Only the history table is read, filtered on completetime, so the rate covers tasks
        // finished within the span.
        try (DataSet allTask = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id,state",
                new QFilter[]{orgIdFilter, userFilter, completeTimeFilter, notQuaCheckTask}, null)) {
            // Rows with state '4' are the batch-returned tasks. The filter runs on a copy so that
            // allTask can still be counted afterwards.
            DataSet auditNoPassTask = allTask.copy().filter("state = '4'");
            int auditNoPassTaskCount = auditNoPassTask.count("id", true);
            int allTaskCount = allTask.count("id", true);
            BigDecimal auditNoPassPercent = new BigDecimal("0.0");
            // Guards the division; with no completed tasks the rate is 0.0. Otherwise, for
            // example, 3 returned out of 40 gives 300 / 40 = 7.5.
            if(allTaskCount != 0){
                auditNoPassPercent = new BigDecimal(auditNoPassTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskCount),1,RoundingMode.HALF_UP);
            }
            return auditNoPassPercent;
        }
    }

    /**
     * 获取退扫率
     * @param sscid sscId
     * @param orgId 组织orgId
     * @param dateSpan 时间范围
     */
    public static BigDecimal getReturnScanPercent(Long sscid,Long orgId, DateSpanPO dateSpan) {
        QFilter orgIdFilter = null;
        if(orgId != -2){
            orgIdFilter = new QFilter("orgid", "=", orgId);
        }
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        QFilter completeTimeFilter = DateSpanCommonUtils.timeSection("completetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        ORM orm = ORM.create();
        DataSet allTask = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id",
                new QFilter[]{orgIdFilter, userFilter, completeTimeFilter, notQuaCheckTask}, null);
        // Collecting the ids into a set both gives the denominator and feeds the "in" filter on
        // the state change history.
        Set<Long> jobIds = orm.toPlainDynamicObjectCollection(allTask).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        allTask.close();
        // Returning early here also makes the later division by jobIds.size() safe from zero.
        if(CollectionUtils.isEmpty(jobIds)){
            return new BigDecimal("0.0");
        }
        DataSet taskStateChangeHisDataSet = QueryServiceHelper.queryDataSet("ssc", "task_statechangehis", "jobid,newjobstate", new QFilter("jobid", "in", jobIds).toArray(), null);
        Map<Long, List<DynamicObject>> taskStateChangeHisGroupByJobId = orm.toPlainDynamicObjectCollection(taskStateChangeHisDataSet).stream().collect(Collectors.groupingBy(dy -> dy.getLong("jobid")));
        taskStateChangeHisDataSet.close();
        int allTaskCount = jobIds.size();
        int returnScanTaskCount = 0;
        // Jobs with no state change rows never appear in this map, so they count as not rescanned.
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : taskStateChangeHisGroupByJobId.entrySet()) {
            List<DynamicObject> dys = longListEntry.getValue();
            for (DynamicObject dy : dys) {
                // The break counts a job at most once, even if it entered the RESCAN state several
                // times.
                if (TaskStateEnum.RESCAN.getValue().equals(dy.getString("newjobstate"))) {
                    returnScanTaskCount++;
                    break;
                }
            }
        }
        // Percentage of completed jobs that were ever rescanned; for example 3 of 8 jobs gives 300
        // / 8 = 37.5.
        return new BigDecimal(returnScanTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskCount),1,RoundingMode.HALF_UP);
    }

    /**
     * 平均解单时长
     * @param sscid sscId
     * @param orgId 组织orgId
     * @param dateSpan 时间范围
     */
    public static BigDecimal getAverageAuditTime(Long sscid,Long orgId, DateSpanPO dateSpan) {
        QFilter orgIdFilter = null;
        if(orgId != -2){
            orgIdFilter = new QFilter("orgid", "=", orgId);
        }
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        QFilter completeTimeFilter = DateSpanCommonUtils.timeSection("completetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        ORM orm = ORM.create();
        try (DataSet allTask = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id,costwaittime",
                new QFilter[]{orgIdFilter, userFilter, completeTimeFilter, notQuaCheckTask}, null);
             DataSet countedTask = allTask.copy()) {
            int taskCount = countedTask.count("id", true);
            BigDecimal averageCostTime = new BigDecimal("0.0");
            if(taskCount != 0){
                // Adds up costwaittime over all completed history rows of the span.
                Optional<BigDecimal> reduce = orm.toPlainDynamicObjectCollection(allTask).stream().map(dy -> dy.getBigDecimal("costwaittime")).reduce(BigDecimal::add);
                if(reduce.isPresent()){
                    // Mean wait time rounded half up to one decimal; for example a sum of 125 over
                    // 4 tasks gives 31.25, returned as 31.3.
                    averageCostTime = reduce.get().divide(new BigDecimal(taskCount),1,RoundingMode.HALF_UP);
                }else{
                    averageCostTime = new BigDecimal("0.0");
                }
            }
            return averageCostTime;
        }
    }

    /**
     * 过期任务百分比
     * @param sscid sscId
     * @param orgId 组织orgId
     * @param dateSpan 时间范围
     */
    public static BigDecimal getOverdueTaskPercent(Long sscid,Long orgId, DateSpanPO dateSpan) {
        QFilter orgIdFilter = null;
        if(orgId != -2){
            orgIdFilter = new QFilter("orgid", "=", orgId);
        }
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        // Overdue rate is measured on receive time across both tables, unlike the completion-based
        // rates above.
        QFilter receiveTimeFilter = DateSpanCommonUtils.timeSection("receivetime", dateSpan.getStartDateSpan(), dateSpan.getEndDateSpan());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        try (DataSet taskDataSet = QueryServiceHelper.queryDataSet("ssc", "task_task", "id,expirestate",
                new QFilter[]{orgIdFilter, userFilter, receiveTimeFilter, notQuaCheckTask}, null);
             DataSet taskHisDataSet = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id,expirestate",
                     new QFilter[]{orgIdFilter, userFilter, receiveTimeFilter, notQuaCheckTask}, null);
             // The counts run on copies because the filters below consume the original datasets.
             DataSet taskCopy = taskDataSet.copy();
             DataSet taskHisCopy = taskHisDataSet.copy();
             DataSet overdueTask = taskDataSet.filter("expirestate = '2'");
             DataSet overdueHisTask = taskHisDataSet.filter("expirestate = '2'")) {
            // Totals add current and historical tasks, so the rate covers all tasks received in
            // the span.
            int allTaskCount = taskCopy.count("id", true) + taskHisCopy.count("id", true);
            // A task counts as overdue when its expirestate is '2'.
            int overdueTaskCount = overdueTask.count("id", true) + overdueHisTask.count("id", true);
            if(allTaskCount == 0){
                return new BigDecimal("0.0");
            }else{
                // For example 5 overdue out of 12 gives 500 / 12 = 41.666…, returned as 41.7.
                return new BigDecimal(overdueTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskCount),1,RoundingMode.HALF_UP);
            }
        }
    }
}
