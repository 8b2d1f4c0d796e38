/*
 * Computes overdue-task statistics for a mobile dashboard, where a task counts as overdue when its
 * expirestate is '2' and is weighed against every task matching the same filters. Each query goes
 * through getTaskDataSet, which runs one filter list against both task_task and task_taskhistory
 * and unions the results. Every caller adds the fixed filters from getTaskQFilterList to its own
 * date or group filters. getCardData and getTemplateHeadData produce single overdue ratios, while
 * structureAnalyse, trendAnalyse and agingAnalyse turn grouped counts into ItemModel rows for
 * charts. DataSets are closed by try-with-resources, and copy() is taken wherever one base set
 * feeds more than one derived set.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.template.AbstractDataProcess;
import kd.ssc.task.mobile.template.BaseDataHelper;
import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.data.HeadDataModel;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.TabContainerData;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.DateRange;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;
import kd.ssc.task.mobile.template.enums.BaseDataEnum;
import kd.ssc.task.mobile.template.enums.TabContainerEnum;
import kd.ssc.task.mobile.template.enums.TimeSlotEnum;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

public class SscServiceOverDueDataProcessImpl extends AbstractDataProcess {

    @Override
    public List<TabContainerData> getTabs() {
        // The order of this list is the order in which the structure, trend and aging tabs are
        // returned.
        List<TabContainerData> list = new ArrayList<>();
        list.add(TabContainerEnum.structure_analyse.toData());
        list.add(TabContainerEnum.trend_analyse.toData());
        list.add(TabContainerEnum.aging_analyse.toData());
        return list;
    }

    @Override
    public BasicDataModel getCardData(TransferData transferData) {
        // receivetime must be selected because selectDataSet filters each period on it after the
        // query has run.
        String selectFields = "id,expirestate,receivetime";
        List<QFilter> qFilterList = baseQFilter(transferData);
        qFilterList.addAll(getTaskQFilterList());
        DateRange dateRange = transferData.getDateRange();
        // The task set is queried once and then sliced by period in memory. The current and
        // average slices work on copies, and only the last (link) slice consumes dataSet itself,
        // so any slice added after it would need a copy too.
        try (DataSet dataSet = getTaskDataSet(qFilterList, selectFields)) {
            try (DataSet dsNow = selectDataSet(dataSet.copy(),dateRange.getStartDate(), dateRange.getEndDate())) {
                BasicDataModel data = new BasicDataModel();
                // selectDataSet yields one aggregated row with total, the task count, and portion,
                // the overdue count; the card's value, total and percent all come from that row.
                ItemModel itemModelNow = readPortionTotal(dsNow);
                data.setValue(BigDecimal.valueOf(itemModelNow.getPortion()));
                data.setTotalValue(BigDecimal.valueOf(itemModelNow.getTotal()));
                data.setPercent(itemModelNow.getValue());

                DateSpanWrapper wrapper = dateRange.wrapper();
                if (wrapper.canCompareToAvg()) {
                    // No start or end date is passed here, and the ratio of this slice is compared
                    // against the current period's ratio.
                    try(DataSet dsAvg = selectDataSet(dataSet.copy(),null, null)){
                        ItemModel itemModelAvg = readPortionTotal(dsAvg);
                        data.setAvgPercent(CommonUtils.compareRatio(itemModelNow.getValue(),itemModelAvg.getValue()));
                    }
                }
                if (wrapper.canCompareToLink()) {
                    // The link period's bounds come from the same wrapper that decided whether
                    // this comparison applies.
                    try(DataSet linkDataSet = selectDataSet(dataSet,wrapper.getLinkStartDate(), wrapper.getLinkEndDate())){
                        ItemModel itemModelLink = readPortionTotal(linkDataSet);
                        data.setLinkPercent(CommonUtils.compareRatio(itemModelNow.getValue(),itemModelLink.getValue()));
                    }
                }
                return data;
            }
        }
    }




    @Override
    public HeadDataModel getTemplateHeadData(TransferData transferData) {
        String selectFields = "id,expirestate";
        // Unlike getCardData, the period is applied in the query itself, so both counts below
        // cover only the selected range.
        List<QFilter> qFilterList  = dateRangeFilter(transferData,"receivetime");
        qFilterList.addAll(getTaskQFilterList());
        try (DataSet taskDataSet = getTaskDataSet(qFilterList, selectFields);
             DataSet filterDataSet = taskDataSet.copy().filter("expirestate='2'")) {
            int count = taskDataSet.count("id", false);
            int taskCount = filterDataSet.count("id", false);
            HeadDataModel headDataModel = new HeadDataModel();
            headDataModel.setName(ResManager.loadKDString("任务超期率","SscServiceOverDueDataProcessImpl_0", "ssc-task-mobile",new Object[0]));
            // The head ratio is overdue tasks over all tasks in the range, while the two following
            // values show those raw counts as strings.
            headDataModel.setValue(percent(taskCount,count));
            headDataModel.setName1(ResManager.loadKDString("超期数","SscServiceOverDueDataProcessImpl_1", "ssc-task-mobile",new Object[0]));
            headDataModel.setValue1(taskCount+"");
            headDataModel.setName2(ResManager.loadKDString("任务数","SscServiceOverDueDataProcessImpl_12", "ssc-task-mobile",new Object[0]));
            headDataModel.setValue2(count+"");
            return headDataModel;
        }
    }

    @Override
    protected ListDataModel structureAnalyse(TransferData transferData) {
        Long sscId = transferData.getSscid();
        Long usergroup = transferData.getUsergroup();
        List<String> groupBys = transferData.getGroupbys();
        // groupCode is used three ways: as the groupBy key, as the field read back from each
        // result row, and as the base-data kind to look up, so it must name one of the selected
        // columns.
        BaseDataEnum baseDataEnum = BaseDataEnum.get(groupBys);
        String groupCode = baseDataEnum.getCode();
        // The group fields usergroup, orgid, billtype and personid are all selected so that
        // whichever one groupbys picks is available to groupBy.
        String selectFields = "id,usergroup,orgid,billtype,personid,expirestate";
        List<QFilter> qFilterList  = groupQFilter(transferData,"receivetime")   ;
        qFilterList.addAll(getTaskQFilterList());



        // One row per group value: count holds all its tasks and taskcount its overdue ones; for
        // example, a group with 10 tasks of which 2 are overdue gives count 10 and taskcount 2.
        try (DataSet taskDataSet = getTaskDataSet(qFilterList, selectFields);
             DataSet resultDataSet = taskDataSet.groupBy(new String[]{groupCode})
                     .count("count")
                     .sum("(case when expirestate='2' then 1 else 0 end) as taskcount","taskcount")
                     .finish()
        ) {
            DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
            Set<Long> groupIdSet = result.stream().map(dy -> dy.getLong(groupCode)).collect(Collectors.toSet());
            // toMap would throw on a repeated key, but groupBy yields one row per group value, so
            // each key appears once.
            Map<Long, DynamicObject> resultMap = result.stream().collect(Collectors.toMap(dy -> dy.getLong(groupCode), dy -> dy));
            // The output is driven by the base-data list, not by the query result: base records
            // without tasks still get a row (shown as '-'), and group values missing from the base
            // data are dropped.
            List<DynamicObject> baseData = BaseDataHelper.getBaseData(groupCode,usergroup,sscId,groupIdSet);
            assert baseData != null;
            List<ItemModel> resultList = baseData.stream().map(dy -> {
                long id = dy.getLong("id");
                String name = dy.getString("name");
                return formatItem(id, name, resultMap.get(id));
            }).sorted().collect(Collectors.toList());
            // When no group has any task, an empty list is returned instead of a list of base
            // records that all show '-'.
            if (resultMap.isEmpty()){
                resultList = new ArrayList<>();
            }
            ListDataModel listDataModel = new ListDataModel();
            listDataModel.setSeriesName(ResManager.loadKDString("超期率","SscServiceOverDueDataProcessImpl_3", "ssc-task-mobile",new Object[0]));
            listDataModel.setChartTitle(ResManager.loadKDString("超期率TOP5","SscServiceOverDueDataProcessImpl_4", "ssc-task-mobile",new Object[0]));
            // The limit of 5 matches the TOP5 chart title.
            listDataModel.setChartLimit(5);
            listDataModel.setyName(ResManager.loadKDString("超期率(%)","SscServiceOverDueDataProcessImpl_5", "ssc-task-mobile",new Object[0]));
            // These formatters are JavaScript source strings for the client chart; both show
            // values with one decimal, and the tooltip shows '-' for points without a value.
            listDataModel.setyAxisLineFormatter("function(item){return (item).toFixed(1);}");
            listDataModel.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value).toFixed(1)+'%';} }");
            listDataModel.setDatas(resultList);
            listDataModel.setGroupby(groupCode);
            return listDataModel;
        }
    }

    @Override
    protected ListDataModel trendAnalyse(TransferData transferData) {
        Long sscId = transferData.getSscid();
        Long userGroup = transferData.getUsergroup();
        String selectFields = "id,expirestate,receivetime";
        // The trend covers all tasks for the service center and user group, with no date-range
        // filter.
        List<QFilter> qFilterList  = baseQFilter(sscId,userGroup);
        qFilterList.addAll(getTaskQFilterList());

        try(DataSet taskDataSet = getTaskDataSet(qFilterList, selectFields);
            DataSet resultDataSet = taskDataSet.select(new String[]{"expirestate","TO_CHAR(receivetime,\"yyyy-MM\") as month"})
                    .groupBy(new String[]{"month"})
                    .count("count")
                    .sum("(case when expirestate='2' then 1 else 0 end) as taskcount","taskcount")
                    .finish()
                    .orderBy(new String[]{"month desc"})){
            DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
            if (result.isEmpty()){
                return new ListDataModel();
            }
            Map<String, DynamicObject> resultMap = result.stream().collect(Collectors.toMap(dy -> dy.getString("month"), dy -> dy));
            //超期率，按月统计，从最早月份到当前月份
            Date startDate = CommonUtils.localDate2Date(LocalDate.parse(result.get(result.size() - 1).getString("month") + "-01", DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            // The first day of next month minus one month is the first day of the current month,
            // so the axis ends at the current month.
            Date endDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfNextMonth()).minusMonths(1));
            // Every month in the span becomes a point; months with no tasks pass null to
            // formatItem and show '-'.
            List<String> monthList = getMonthList(startDate, endDate);
            List<ItemModel> resultList = monthList.stream().map(monthStr -> {
                // Months have no base-data id, so the current time in milliseconds fills groupid.
                long id = System.currentTimeMillis();
                return formatItem(id, monthStr, resultMap.get(monthStr));
            }).collect(Collectors.toList());
            if (resultMap.isEmpty()){
                resultList = new ArrayList<>();
            }
            ListDataModel listDataModel = new ListDataModel();
            listDataModel.setChartTitle(ResManager.loadKDString("超期率趋势","SscServiceOverDueDataProcessImpl_6", "ssc-task-mobile",new Object[0]));
            // The chart limit is 6 here, against 5 for the structure chart.
            listDataModel.setChartLimit(6);
            listDataModel.setyName(ResManager.loadKDString("超期率(%)","SscServiceOverDueDataProcessImpl_5", "ssc-task-mobile",new Object[0]));
            listDataModel.setyAxisLineFormatter("function(item){return (item).toFixed(1);}");
            listDataModel.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value).toFixed(1)+'%';} }");
            listDataModel.setDatas(resultList);
            return listDataModel;
        }
    }

    @Override
    protected ListDataModel agingAnalyse(TransferData transferData) {
        // resttime is selected because it decides each overdue task's time slot.
        String selectFields = "id,expirestate,resttime";
        List<QFilter> qFilterList  = dateRangeFilter(transferData,"receivetime");
        qFilterList.addAll(getTaskQFilterList());
        try (DataSet taskDataSet = getTaskDataSet(qFilterList, selectFields);
             DataSet resultDataSet = taskDataSet.filter("expirestate='2'")
        ) {
            DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
            // Overdue tasks are grouped by the slot label that TimeSlotEnum assigns to their
            // resttime; the slot list below then fixes the order and includes slots with no tasks.
            Map<String, List<DynamicObject>> groupResultMap = result.stream().collect(Collectors.groupingBy(v->TimeSlotEnum.getTimeSlot(v.getBigDecimal("resttime"))));
            List<String> timeSlotList = TimeSlotEnum.getTimeSlotList();
            int count = result.size();
            List<ItemModel> resultList = timeSlotList.stream().map(timeSlotStr -> {
                List<DynamicObject> list = groupResultMap.get(timeSlotStr);
                ItemModel itemModel = new ItemModel();
                itemModel.setItemname(timeSlotStr);
                itemModel.setGroupid(System.currentTimeMillis());
                if (list != null && !list.isEmpty()) {
                    int taskCount = list.size();
                    // Here value holds the raw overdue count, unlike formatItem where it holds a
                    // percent, which is why this chart's tooltip prints the value without a '%'.
                    itemModel.setValue(BigDecimal.valueOf(taskCount));
                    itemModel.setItemvalue(CommonUtils.dividePercent(taskCount,count,1) + "%");
                    itemModel.setItemvalue2(String.format(ResManager.loadKDString("超期数：%s","SscServiceOverDueDataProcessImpl_7", "ssc-task-mobile",new Object[0]), taskCount));
                }else {
                    itemModel.setItemvalue("-");
                    itemModel.setItemvalue2(String.format(ResManager.loadKDString("超期数：%s","SscServiceOverDueDataProcessImpl_7", "ssc-task-mobile",new Object[0]), 0));
                }
                return itemModel;
            }).collect(Collectors.toList());

            ListDataModel listDataModel = new ListDataModel();
            // With no overdue tasks in the range, the slots are replaced by an empty list and a
            // no-data tip.
            if (groupResultMap.isEmpty()){
                resultList = new ArrayList<>();
                listDataModel.setNoDataTip(ResManager.loadKDString("当前期间未发现超期任务。","SscServiceOverDueDataProcessImpl_11", "ssc-task-mobile",new Object[0]));
            }
            listDataModel.setChartTitle(ResManager.loadKDString("超期天数分布","SscServiceOverDueDataProcessImpl_9", "ssc-task-mobile",new Object[0]));
            listDataModel.setyName(ResManager.loadKDString("超期数","SscServiceOverDueDataProcessImpl_1", "ssc-task-mobile",new Object[0]));
            listDataModel.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value);} }");
            listDataModel.setDatas(resultList);
            return listDataModel;
        }
    }



    /**
     * Builds one chart row from a grouped result holding count and taskcount. With count 10 and
     * taskcount 2, value and itemvalue carry dividePercent(2, 10, 1), the latter with '%' added,
     * and itemvalue1 reads 2/10. A null row, meaning no tasks for that group or month, gives '-'
     * and 0/0.
     */
    private ItemModel formatItem(long id, String name, DynamicObject dynamicObject) {
        ItemModel itemModel = new ItemModel();
        itemModel.setItemname(name);
        itemModel.setGroupid(id);
        if (dynamicObject != null) {
            int count = dynamicObject.getInt("count");
            int taskCount = dynamicObject.getInt("taskcount");
            BigDecimal percent = CommonUtils.dividePercent(taskCount, count,1);
            itemModel.setValue(percent);
            itemModel.setItemvalue(percent + "%");
            itemModel.setItemvalue1(String.format(ResManager.loadKDString("超期数/总数：%1$s/%2$s","SscServiceOverDueDataProcessImpl_10", "ssc-task-mobile",new Object[0]), taskCount, count));
        }else {
            itemModel.setItemvalue("-");
            itemModel.setItemvalue1(String.format(ResManager.loadKDString("超期数/总数：%1$s/%2$s","SscServiceOverDueDataProcessImpl_10", "ssc-task-mobile",new Object[0]), 0, 0));
        }
        return itemModel;
    }

    /**
     * 超期按照非质检单任务区分
     */
    private List<QFilter> getTaskQFilterList() {
        List<QFilter> qFilterList = new ArrayList<>();
        // Only tasks whose qualitysamplelibrary matches NOTQUACHECKTASK are counted.
        QFilter taskTypeFilter = new QFilter("qualitysamplelibrary","=", TaskFilterEnum.NOTQUACHECKTASK);
        qFilterList.add(taskTypeFilter);
        // Every caller filters, slices or buckets by receivetime, so tasks without it are excluded
        // up front.
        QFilter timeFilter = new QFilter("receivetime","is not null",null);
        qFilterList.add(timeFilter);
        return qFilterList;
    }

    /**
     * Applies the receivetime range to the given set, then groups with no keys to get one row with
     * total and portion. It consumes the DataSet it is given, so callers pass a copy whenever the
     * source set is needed again.
     */
    private DataSet selectDataSet(DataSet dataSet, Date startDate, Date endDate) {
        return DateSpanCommonUtils.filterDataSet(dataSet, "receivetime", startDate, endDate)
                .groupBy().count("total")
                .sum("case when expirestate='2' then 1 else 0 end", "portion")
                .finish();
    }

    /**
     * Both queries use the same fields and filters so that union can join them; a task is counted
     * wherever it appears in either entity. Protected, so subclasses can reuse it.
     */
    protected DataSet getTaskDataSet(List<QFilter> qFilterList, String selectFields) {
        DataSet taskListDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_task", selectFields, qFilterList.toArray(new QFilter[0]), null);
        DataSet taskHistoryListDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_taskhistory", selectFields, qFilterList.toArray(new QFilter[0]), null);
        return taskListDataSet.union(taskHistoryListDataSet);
    }

}
