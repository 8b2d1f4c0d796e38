/*
 * Computes a reject rate over task_taskhistory: the share of non-quality-check task history rows
 * whose state is '4', out of all matching rows. Each view builds its filters from the inherited
 * helpers, adds notQuaCheckTask, queries the history, then aggregates with kd.bos.algo DataSet
 * grouping: a count of rows plus a sum of a case expression that yields 1 for state '4'. The
 * summary card compares the current date range with an average and a link period. The cause view
 * instead joins task_withdrawal_unpass records to the history. Every DataSet is closed by
 * try-with-resources.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.template.AbstractDataProcess;
import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.data.HeadDataModel;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.TabContainerData;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.DateRange;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;
import kd.ssc.task.mobile.template.enums.TabContainerEnum;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

/**
 * 服务应付的批退率报表
 */
public class SscServiceLotRejectRateDataProcessImpl extends AbstractDataProcess {

    /**
     * Tabs are returned in this fixed order: structure, trend, cause analysis.
     */
    @Override
    public List<TabContainerData> getTabs() {
        List<TabContainerData> list =new ArrayList<>();
        list.add(TabContainerEnum.structure_analyse.toData());
        list.add(TabContainerEnum.trend_analyse.toData());
        list.add(TabContainerEnum.ascribe_analyse.toData());
        return  list;
    }

    @Override
    public BasicDataModel getCardData(TransferData transferData) {
        // The filter has no completetime bound here; the date windows are applied later in memory
        // by selectDataSet.
        List<QFilter> qFilters = baseQFilter(transferData);
        //非质检任务
        qFilters.add(notQuaCheckTask);

        String selectFields="id,completetime,state";

        DateRange dateRange = transferData.getDateRange();
        // Each selectDataSet call consumes the DataSet it is given, so the current and average
        // windows each get a copy. Only the last use, the link window, may take the original.
        try (
                DataSet dataSet = getTaskDataSet(qFilters,selectFields);
                DataSet dsNow = selectDataSet(dataSet.copy(), dateRange.getStartDate(), dateRange.getEndDate());
        ) {
            BasicDataModel data = new BasicDataModel();
            // For example, with 4 rows in state '4' out of 40 rows in range, portion is 4 and
            // total is 40.
            ItemModel itemModelNow = readPortionTotal(dsNow);
            data.setValue(BigDecimal.valueOf(itemModelNow.getPortion()));
            data.setTotalValue(BigDecimal.valueOf(itemModelNow.getTotal()));
            data.setPercent(itemModelNow.getValue());

            DateSpanWrapper wrapper = dateRange.wrapper();
            if (wrapper.canCompareToAvg()) {
                // Null bounds are passed as the baseline for the average comparison.
                try (DataSet dsAvg = selectDataSet(dataSet.copy(), null, null);) {
                    ItemModel itemModelAvg = readPortionTotal(dsAvg);
                    data.setAvgPercent(CommonUtils.compareRatio(itemModelNow.getValue(), itemModelAvg.getValue()));
                }
            }
            if (wrapper.canCompareToLink()) {
                // This consumes the original dataSet, so no copy may be taken from it after this
                // line.
                try (DataSet linkDataSet = selectDataSet(dataSet, wrapper.getLinkStartDate(), wrapper.getLinkEndDate());) {
                    ItemModel itemModelLink = readPortionTotal(linkDataSet);
                    data.setLinkPercent(CommonUtils.compareRatio(itemModelNow.getValue(), itemModelLink.getValue()));
                }
            }
            return data;
        }
    }


    @Override
    public HeadDataModel getTemplateHeadData(TransferData transferData) {
        // Unlike the card, the query itself is limited to the chosen completetime range.
        List<QFilter> qFilters = dateRangeFilter(transferData, "completetime");
        //非质检任务
        qFilters.add(notQuaCheckTask);
        // These stay 0 when the aggregate returns no row, so the header then shows 0 for both
        // counts.
        Integer taskcount=0;
        Integer nopasscount=0;

        try(DataSet dsTaskHis = QueryServiceHelper.queryDataSet(
                SscServiceLotRejectRateDataProcessImpl.class.getName(), "task_taskhistory", "id,state", qFilters.toArray(new QFilter[0]), null);)
        {

            // groupBy() with no keys folds all rows into at most one row holding taskcount and
            // nopasscount.
            try(DataSet  dsCount  =  dsTaskHis.groupBy()
                    .count("taskcount")
                    .sum("(case when state='4' then 1 else 0 end) as unpass", "nopasscount")
                    .finish())
            {
                if (dsCount.hasNext()) {
                    Row row = dsCount.next();
                    nopasscount = row.getInteger("nopasscount");
                    taskcount = row.getInteger("taskcount");
                }

                HeadDataModel data = new HeadDataModel();
                data.setName(ResManager.loadKDString("批退率","SscServiceLotRejectRateDataProcessImpl_0", "ssc-task-mobile"));
                // The rate comes from the inherited percent helper, e.g. percent(3, 20) for 3
                // rejected rows out of 20.
                data.setValue(percent(nopasscount, taskcount));
                data.setName1(ResManager.loadKDString("批退数","SscServiceLotRejectRateDataProcessImpl_1", "ssc-task-mobile"));
                data.setValue1(nopasscount + "");
                data.setName2(ResManager.loadKDString("任务数","SscServiceLotRejectRateDataProcessImpl_2", "ssc-task-mobile"));;
                data.setValue2(taskcount + "");
                return data;
            }
        }

    }

    @Override
    protected ListDataModel structureAnalyse(TransferData transferData) {
        Long sscid = transferData.getSscid();
        Long usergroup = transferData.getUsergroup();

        // The orgid, billtype and personid columns are selected so that whichever field
        // lastGroupby names exists in the query.
        List<QFilter> qFilters = groupQFilter(transferData, "completetime");
        //非质检任务
        qFilters.add(notQuaCheckTask);

        // This is the innermost drill-down level the user picked; it is used as both the grouping
        // column and the group id.
        String groupby = transferData.lastGroupby();
        //查询已完结的任务和任务被拒绝的批次
        try(DataSet dsTaskHis=QueryServiceHelper.queryDataSet(SscServiceLotRejectRateDataProcessImpl.class.getName(),"task_taskhistory",
                "id,usergroup,orgid,billtype,personid,state",qFilters.toArray(new QFilter[0]),null);) {

            try(DataSet dsList=dsTaskHis.groupBy(new String[]{groupby})
                    .count("taskcount")
                    .sum("(case when state='4' then 1 else 0 end) as unpass" , "nopasscount")
                    .finish();) {
                List<ItemModel> datas = new ArrayList<>();
                for (Row row : dsList) {
                    ItemModel item =new ItemModel();
                    item.setGroupid(row.getLong(groupby));
                    // The item stores rejected and total counts for the group; the inherited
                    // portionAndTotal derives the rate from them.
                    item.portionAndTotal(row.getInteger("nopasscount"),row.getInteger("taskcount"));
                    datas.add(item);
                }
                // fillDatas is inherited and receives sscid, usergroup and the grouping field
                // along with the rows read here.
                List<ItemModel> collect = fillDatas(sscid, usergroup, groupby, datas);
                // The chart limit is 5 groups for this view.
                ListDataModel data = newListDataModel(collect, 5);
                data.setGroupby(groupby);
                return data;
            }
        }
    }

    @Override
    protected ListDataModel trendAnalyse(TransferData transferData) {
        Long sscid = transferData.getSscid();
        Long usergroup = transferData.getUsergroup();

        // There is no date-range filter here, so every month of history under the sscid/usergroup
        // filter takes part.
        List<QFilter> qFilters = baseQFilter(sscid, usergroup);
        //非质检任务
        qFilters.add(notQuaCheckTask);

        // A single variable is reused; each loop pass assigns it a fresh ItemModel before adding
        // it to the list.
        ItemModel item =null;

        //查询任务历史数据，获取所有任务
        try(DataSet dsTaskHis =QueryServiceHelper.queryDataSet("SscServiceLotRejectRateDataProcessImpl_ascribeAnalyse_dsTaskHis",
                "task_taskhistory", "id,completetime,state", qFilters.toArray(new QFilter[0]), null);) {

            // completetime is formatted as a "yyyy-MM" string, so one row comes out per calendar
            // month, newest month first. For example, "2023-05" sorts before "2023-04".
            try(DataSet dsCount =dsTaskHis.select(new String[]{"state","TO_CHAR(completetime,\"yyyy-MM\") as completemonth"})
                    .groupBy(new String[]{"completemonth"})
                    .count("taskcount")
                    .sum("(case when state='4' then 1 else 0 end) as unpass","nopasscount")
                    .finish()
                    .orderBy(new String[]{"completemonth desc"});) {
                List<ItemModel> items = new ArrayList<>();

                for (Row row : dsCount) {
                    item =new ItemModel();
                    item.setItemname(row.getString("completemonth"));
                    item.portionAndTotal(row.getInteger("nopasscount"),row.getInteger("taskcount"));
                    items.add(item);
                }
                // buildDatas is inherited; the trend chart limit is 6 months.
                return newListDataModel(buildDatas(items), 6);
            }
        }
    }

    @Override
    protected ListDataModel ascribeAnalyse(TransferData transferData) {
        List<QFilter> qFilters = dateRangeFilter(transferData, "completetime");
        //非质检任务
        qFilters.add(notQuaCheckTask);
        try (DataSet dsTaskHis = QueryServiceHelper.queryDataSet(SscServiceLotRejectRateDataProcessImpl.class.getName(), "task_taskhistory",
                "id,sourcetaskid", qFilters.toArray(new QFilter[0]), null);) {

            // No filter is set on the withdrawal records; they are narrowed only by joining on the
            // task ids from the date-filtered history.
            try (DataSet dsWdunpass = QueryServiceHelper.queryDataSet(SscServiceLotRejectRateDataProcessImpl.class.getName(),
                    "task_withdrawal_unpass",
                    "taskid,withdrawal.id as wdid,withdrawal.name as wdname", null, null);) {

                // Each withdrawal record whose taskid equals a history sourcetaskid yields one
                // joined row. A task rejected for several causes therefore counts once per cause.
                try (DataSet dsJoin = dsWdunpass.join(dsTaskHis).on("taskid", "sourcetaskid")
                        .select(new String[]{"taskid", "sourcetaskid", "wdid", "wdname"}).finish();) {

                    // The count per cause is ordered descending, so the most frequent cause comes
                    // first.
                    try (DataSet dsCount = dsJoin.groupBy(new String[]{"wdid", "wdname"})
                            .count("count")
                            .finish().orderBy(new String[]{"count desc"});) {
                        List<ItemModel> items =new ArrayList<>();
                        for (Row row : dsCount) {
                            ItemModel itemModel =new ItemModel();
                            itemModel.setGroupid(row.getLong("wdid"));
                            itemModel.setItemname(row.getString("wdname"));
                            itemModel.setValue(row.getBigDecimal("count"));
                            items.add(itemModel);
                        }
                        // The total is the sum of all cause counts, not the number of tasks. With
                        // no rows it is 0 and the loop below does not run.
                        int total = items.stream().mapToInt(value -> value.getValue().intValue()).sum();

                        for (ItemModel item : items) {
                            // Counts 6, 3 and 1 give a total of 10 and percents 60.0, 30.0 and
                            // 10.0. The count is multiplied by 100 before the division so that
                            // CommonUtils.divide returns a percent with 1 decimal place.
                            item.setPercent(CommonUtils.divide((item.getValue().intValue()) * 100, total, 1));
                            item.setItemvalue(item.getPercent() + "%");
                            item.setItemvalue1(String.format(ResManager.loadKDString("批退次数：%s","SscServiceLotRejectRateDataProcessImpl_6", "ssc-task-mobile"), item.getValue().intValue()));
                        }
                        ListDataModel dataModel = new ListDataModel();
                        // This builds a rich-text label expression for the chart client: the "总数"
                        // caption on the first line and the total count on the second.
                        dataModel.setLabelText(String.format("[ '{a|%s}', '{b|%s}' ].join('\\n')", getlang(), total));
                        dataModel.setDatas(items);
                        return dataModel;
                    }
                }
            }
        }
    }

    /**
     * This supplies the localized "总数" caption for the centre label of the cause chart.
     */
    private String getlang() {
        return ResManager.loadKDString("总数", "SscServiceLotRejectRateDataProcessImpl_4",
                "ssc-task-mobile");
    }

    /**
     * This turns the rate into display text and shows the rejected and total counts as
     * "portion/total".
     */
    @Override
    public ItemModel formatItem(ItemModel item,Long id,String name){
        // A missing item becomes a placeholder that carries the given id and name.
        if(item==null){
            return emptyItem(id, name);
        }
        item.setItemname(name);
        // The rate is rounded half-up to one decimal, e.g. 12.35 shows as "12.4%"; a null value
        // shows as "-".
        item.setItemvalue((item.getValue() == null ? "-" :item.getValue().setScale(1, RoundingMode.HALF_UP) + "%"));
        
        item.setItemvalue1(String.format(ResManager.loadKDString("批退数/总数：%1$s/%2$s","SscServiceLotRejectRateDataProcessImpl_7",
                "ssc-task-mobile"), item.getPortion(),item.getTotal()));
        return  item;
    }

    @Override
    public  ItemModel emptyItem(Long id, String name){
        ItemModel item=new ItemModel();
        item.setGroupid(id);
        item.setValue(null);
        item.setItemname(name);
        item.setItemvalue("-");
        item.setItemvalue1(String.format(ResManager.loadKDString("批退数/总数：%1$s/%2$s","SscServiceLotRejectRateDataProcessImpl_7",
                "ssc-task-mobile"), 0,0));
        return item;
    }

    /**
     * This fills the chart settings shared by the structure and trend views. xLimit is the number
     * of entries the chart shows, while the title always appends "TOP5" to the series name.
     */
    private ListDataModel newListDataModel(List<ItemModel> collect, int xLimit ) {
        ListDataModel data = new ListDataModel();
        data.setDatas(collect);
        data.setSeriesName(ResManager.loadKDString("批退率","SscServiceLotRejectRateDataProcessImpl_0", "ssc-task-mobile"));
        data.setyName(ResManager.loadKDString("批退率(%)","SscServiceLotRejectRateDataProcessImpl_8", "ssc-task-mobile"));
        data.setChartTitle(data.getSeriesName() + "TOP5");
        data.setChartLimit(xLimit);

        // These JavaScript function strings are passed through to the mobile chart. The tooltip
        // prints '-' for an undefined value and otherwise prints one decimal followed by '%'.
        data.setyAxisLineFormatter("function(item) {  return (item).toFixed(1);}");
        data.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value).toFixed(1)+'%';} }");
        return data;
    }

    /**
     * This filters the given DataSet on completetime and reduces it to one row: total is the row
     * count and portion is the number of state '4' rows. The input DataSet is consumed, so callers
     * that reuse a source must pass a copy.
     */
    protected DataSet selectDataSet(DataSet dataSet, Date startDate, Date endDate) {
        return DateSpanCommonUtils.filterDataSet(dataSet, "completetime", startDate, endDate).groupBy()
                .count("total").sum("case when state='4' then 1 else 0 end", "portion") //state = 4 为批退数量
                .finish();
    }

    /**
     * This queries task_taskhistory with the supplied fields and filters. The caller owns the
     * returned DataSet and must close it.
     */
    protected DataSet getTaskDataSet(List<QFilter> qFilters, String selectFields) {
        return QueryServiceHelper
                .queryDataSet(SscServiceLotRejectRateDataProcessImpl.class.getName(), "task_taskhistory", selectFields,
                        qFilters.toArray(new QFilter[0]), null);
    }
}
