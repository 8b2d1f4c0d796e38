/*
 * Works out the average handling time per task, which is the summed costwaittime divided by the
 * task count, from task_taskhistory rows. It feeds a mobile analysis card, its header, a
 * per-dimension structure list and a monthly trend list. Each entry point builds filters from the
 * TransferData through inherited helpers and adds notQuaCheckTask. It then queries the history
 * rows, aggregates them with groupBy count and sum, and fills a data model. formatItem and
 * emptyItem turn list items into display text, and newListDataModel sets the chart labels and
 * JavaScript formatters that both list views share.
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
import kd.ssc.task.mobile.template.ITemplateDataProcess;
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
 * 平均处理时长指标
 */
public class SscAverageAgingDataProcessImpl extends AbstractDataProcess implements ITemplateDataProcess {
    @Override
    public BasicDataModel getCardData(TransferData transferData) {
        List<QFilter> qFilters = baseQFilter(transferData);
        qFilters.add(notQuaCheckTask);
        String selectFields = "id,completetime,costwaittime";
        DateRange dateRange = transferData.getDateRange();
        // The query has no date window, so one result serves the current period, the historical
        // average and the link period; each comparison filters by completetime in memory through
        // selectDataSet.
        try (DataSet dataSet = getTaskDataSet(qFilters, selectFields)){
            //当前时间段
            try (DataSet dsNow = selectDataSet(dataSet.copy(), dateRange.getStartDate(), dateRange.getEndDate())){
                BasicDataModel data = new BasicDataModel();
                //时间段下的平均处理时长
                BigDecimal avgCostTimeThis = readValue(dsNow);
                // readValue returns null when there are no tasks, so the card value is then left
                // unset.
                if (avgCostTimeThis != null) {
                    data.setValue(avgCostTimeThis.setScale(1, RoundingMode.HALF_UP));
                }
                DateSpanWrapper wrapper = dateRange.wrapper();
                if(wrapper.canCompareToAvg()){
                    // With no date bounds, the comparison base is the average over every queried
                    // row.
                    try (DataSet dsAvg = selectDataSet(dataSet.copy(), null, null)){
                        //过去平均下的平均处理时长
                        BigDecimal avgCostTimeAvg = readValue(dsAvg);
                        data.setAvgPercent(CommonUtils.compareRatio(avgCostTimeThis,avgCostTimeAvg));
                    }
                }
                if(wrapper.canCompareToLink()){
                    // This is the final use of dataSet, so the original is filtered directly
                    // rather than a copy.
                    try(DataSet linkDataSet = selectDataSet(dataSet, wrapper.getLinkStartDate(),wrapper.getLinkEndDate())){
                        BigDecimal avgCostTimeLink = readValue(linkDataSet);
                        data.setLinkPercent(CommonUtils.compareRatio(avgCostTimeThis,avgCostTimeLink));
                    }
                }
                return data;
            }
        }

    }

    @Override
    public HeadDataModel getTemplateHeadData(TransferData transferData) {
        // Unlike getCardData, the completetime range is applied in the query filter here, because
        // only the selected period is needed.
        List<QFilter> qFilters = dateRangeFilter(transferData, "completetime");
        qFilters.add(notQuaCheckTask);
        String selectFields = "id,completetime,costwaittime";
        try (DataSet dsTaskHis = getTaskDataSet(qFilters, selectFields)){
            // groupBy with no fields collapses all rows into a single totals row holding taskcount
            // and the summed costwaittime.
            try (DataSet dsCount = dsTaskHis.groupBy().count("taskcount").sum("costwaittime", "costwaittime").finish()){
                BigDecimal totalCostwaittime;
                Integer taskcount;
                // With no row, the total becomes zero and the count 0, so avgValue shows "-" and
                // the total shows "0.0".
                if(dsCount.hasNext()){
                    Row row = dsCount.next();
                    totalCostwaittime = row.getBigDecimal("costwaittime");
                    taskcount = row.getInteger("taskcount");
                }else {
                    totalCostwaittime = BigDecimal.ZERO;
                    taskcount = 0;
                }
                HeadDataModel data = new HeadDataModel();
                data.setName(ResManager.loadKDString("平均处理时长(小时/单)", "SscAverageAgingDataProcessImpl_4",
                        "ssc-task-mobile", new Object[0]));
                //平均值
                data.setValue(avgValue(totalCostwaittime, taskcount));
                //总时长
                data.setName1(ResManager.loadKDString("总时长(小时)",
                        "SscAverageAgingDataProcessImpl_5", "ssc-task-mobile", new Object[0]));
                // The total is rounded half-up to one decimal, so for example 12.45 hours is shown
                // as "12.5".
                data.setValue1(totalCostwaittime.setScale(1, RoundingMode.HALF_UP)+"");
                //任务数
                data.setName2(ResManager.loadKDString("任务数","SscAverageAgingDataProcessImpl_1",
                        "ssc-task-mobile", new Object[0]));
                data.setValue2(String.valueOf(taskcount));
                return data;
            }
        }
    }

    @Override
    protected ListDataModel structureAnalyse(TransferData transferData) {
        Long sscid = transferData.getSscid();
        Long usergroup = transferData.getUsergroup();
        List<QFilter> qFilters = groupQFilter(transferData, "completetime");
        qFilters.add(notQuaCheckTask);
        // The grouping field is read back with getLong, so it must be one of the id-like columns
        // selected below, such as usergroup, orgid, billtype or personid.
        String groupby = transferData.lastGroupby();
        try (DataSet dsTaskHis = QueryServiceHelper.queryDataSet(SscAverageAgingDataProcessImpl.class.getName(), "task_taskhistory",
                "id,usergroup,usergroup.name,orgid,billtype,personid,costwaittime", qFilters.toArray(new QFilter[0]), null)){
            // Each group exists only because at least one task row carries that value, so
            // taskcount is at least 1 and the division below has a nonzero divisor.
            try (DataSet dsList = dsTaskHis.groupBy(new String[]{groupby}).count("taskcount").sum("costwaittime", "costwaittime").finish()){
                List<ItemModel> datas = new ArrayList<>();
                for (Row row : dsList) {
                    ItemModel item = new ItemModel();
                    item.setGroupid(row.getLong(groupby));
                    item.setTotal(row.getInteger("taskcount"));
                    // For example, a group with 25 hours over 4 tasks gives 6.25, which rounds
                    // half-up to 6.3.
                    item.setValue(row.getBigDecimal("costwaittime")
                            .divide(BigDecimal.valueOf(item.getTotal()), 1, RoundingMode.HALF_UP));
                    datas.add(item);
                }
                List<ItemModel> collect = fillDatas(sscid,usergroup,groupby,datas);
                // The limit of 5 matches the "TOP5" suffix that newListDataModel appends to the
                // chart title.
                ListDataModel data = newListDataModel(collect, 5);
                data.setGroupby(groupby);
                return data;
            }
        }
    }

    //趋势分析
    @Override
    protected ListDataModel trendAnalyse(TransferData transferData) {
        List<QFilter> qFilters = baseQFilter(transferData);
        qFilters.add(notQuaCheckTask);
        try (DataSet dsTaskHis = QueryServiceHelper.queryDataSet(SscAverageAgingDataProcessImpl.class.getName(), "task_taskhistory",
                "id,completetime,costwaittime", qFilters.toArray(new QFilter[]{}), null)){
            // completetime is reduced to a "yyyy-MM" month key, so tasks are grouped per calendar
            // month, and descending order puts the latest month first. For example, two tasks in
            // one month with 3 and 4 hours give 7 / 2 = 3.5.
            try (DataSet dsCount = dsTaskHis.select(new String[]{"costwaittime","TO_CHAR(completetime,\"yyyy-MM\") as completemonth"})
                    .groupBy(new String[]{"completemonth"}).count("taskcount")
                    .sum("costwaittime", "costwaittime").finish().orderBy(new String[]{"completemonth desc"})){
                List<ItemModel> items = new ArrayList<>();
                for (Row row : dsCount) {
                    ItemModel item = new ItemModel();
                    item.setItemname(row.getString("completemonth"));
                    item.setTotal(row.getInteger("taskcount"));
                    item.setValue(row.getBigDecimal("costwaittime")
                            .divide(BigDecimal.valueOf(item.getTotal()), 1, RoundingMode.HALF_UP));
                    items.add(item);
                }
                // This trend chart is limited to 6 entries, while the structure chart is limited
                // to 5.
                return newListDataModel(buildDatas(items),6);
            }
        }
    }

    @Override
    public ItemModel formatItem(ItemModel item, Long id, String name) {
        // A null item gets the emptyItem placeholder for the given id and name.
        if (item == null) {
            return emptyItem(id, name);
        }
        item.setItemname(name);
        // The loaded text carries a %s placeholder that receives the one-decimal average; a null
        // value shows "-".
        item.setItemvalue(item.getValue() == null ? "-" : String.format(ResManager.loadKDString("%s小时/单", "SscAverageAgingDataProcessImpl_7",
                "ssc-task-mobile", new Object[0]),item.getValue()));
        item.setItemvalue1(String.format(ResManager.loadKDString("任务数:%s",
                "SscAverageAgingDataProcessImpl_2", "ssc-task-mobile", new Object[0]), item.getTotal()));
        return item;
    }

    @Override
    public ItemModel emptyItem(Long id, String name) {
        // The value is null and the count is 0, so the tooltip formatter prints '-' for this entry
        // instead of a number.
        ItemModel item = new ItemModel();
        item.setGroupid(id);
        item.setValue(null);
        item.setItemname(name);
        item.setItemvalue("-");
        item.setItemvalue1(String.format(ResManager.loadKDString("任务数:%s", "SscAverageAgingDataProcessImpl_6",
                "ssc-task-mobile", new Object[0]), 0));
        return item;
    }

    @Override
    public List<TabContainerData> getTabs() {
        // The order of the tabs is structure analysis first, then trend analysis.
        List<TabContainerData> list = new ArrayList<>();
        list.add(TabContainerEnum.structure_analyse.toData());
        list.add(TabContainerEnum.trend_analyse.toData());
        return list;
    }

    private ListDataModel newListDataModel(List<ItemModel> collect,int xLimit) {
        ListDataModel data = new ListDataModel();
        data.setDatas(collect);
        data.setSeriesName(ResManager.loadKDString("平均处理时长", "SscAverageAgingDataProcessImpl_0",
                "ssc-task-mobile", new Object[0]));
        data.setyName(ResManager.loadKDString("平均处理时长(小时/单)", "SscAverageAgingDataProcessImpl_4",
                "ssc-task-mobile", new Object[0]));
        data.setChartTitle(data.getSeriesName()  + "TOP5");
        // The tooltip script prints '-' when the hovered point has no value and otherwise prints
        // one decimal followed by the localized unit from getHours_bill_lang.
        data.setChartLimit(xLimit);
        //格式保留一位小数。
        data.setyAxisLineFormatter("function(item) {  return (item).toFixed(1);}");
        //小时/单
        data.setTooltipFormatter(String.format("function(item) { if(item[0].value===undefined){return '-'}else{ " +
                "return (item[0].value).toFixed(1)+'%s';} }",getHours_bill_lang()));

        return data;
    }

    private String getHours_bill_lang() {
        return ResManager.loadKDString("小时/单", "SscAverageAgingDataProcessImpl_3", "ssc-task-mobile", new Object[0]);
    }

    private DataSet selectDataSet(DataSet dataSet,Date startDate,Date endDate){
        // Rows are filtered to the completetime range, then aggregated into one row of taskcount
        // and summed costwaittime, which is the shape readValue expects.
        return DateSpanCommonUtils.filterDataSet(dataSet,"completetime",startDate,endDate)
                .groupBy().count("taskcount").sum("costwaittime","costwaittime").finish();
    }

    /**
     * 读取平均处理时长，无任务时返回null
     */
    private BigDecimal readValue(DataSet dataSet){
        // Only the first row is read. Scale 10 keeps precision for the ratio comparisons, and
        // getCardData rounds to one decimal only for display; for example, 10 hours over 3 tasks
        // gives 3.3333333333.
        if(dataSet.hasNext()){
            Row row = dataSet.next();
            Integer taskcount = row.getInteger("taskcount");
            BigDecimal costwaittime = row.getBigDecimal("costwaittime");
            // The zero check covers an aggregate row whose task count is 0, so that no division by
            // zero occurs.
            if(taskcount != 0){
                return costwaittime.divide(BigDecimal.valueOf(taskcount), 10, RoundingMode.HALF_UP);
            }
        }
        return null;
    }

    /**
     * 获取平均值
     * @param value 任务总时长
     * @param total 任务数
     * @return 平均值,已经保留一位小数
     */
    private String avgValue(BigDecimal value,Integer total){
        // A null or zero count gives "-"; otherwise 7 hours over 2 tasks gives "3.5".
        if(total == null || total == 0){
            return "-";
        }
        return value.divide(new BigDecimal(total),1,RoundingMode.HALF_UP)+"";
    }

    /**
     * 子类可以扩展过滤条件
     */
    protected DataSet getTaskDataSet(List<QFilter> qFilters, String selectFields) {
        // Only getCardData and getTemplateHeadData query through this method; structureAnalyse and
        // trendAnalyse call QueryServiceHelper directly, so overriding it leaves those two views
        // unchanged.
        return QueryServiceHelper.queryDataSet(SscAverageAgingDataProcessImpl.class.getName(), "task_taskhistory",
                selectFields, qFilters.toArray(new QFilter[]{}), null);
    }

}
