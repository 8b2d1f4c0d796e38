/*
 * Computes the sweep-back rate, meaning the share of completed tasks that have a state-change
 * record with newjobstate '2', for a mobile analysis card. Every public or overridden method
 * builds its task filters and calls getTaskDataSet, which left-joins task history rows to those
 * state records, so a task without one carries a null newjobstate. Each method then counts all
 * tasks against those with state '2'. From these counts the code builds the card value and its
 * comparisons, the header figures, a per-group top-5 chart and a monthly trend chart.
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
import kd.bos.dataentity.utils.ArrayUtils;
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
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

public class SscServiceSweepBackDataProcessImpl extends AbstractDataProcess {
	/**
	 * 获得Tabs
	 */
	@Override
	public List<TabContainerData> getTabs() {
		List<TabContainerData> list = new ArrayList<>();
		list.add(TabContainerEnum.structure_analyse.toData());
		list.add(TabContainerEnum.trend_analyse.toData());
		return list;
	}

	/**
	 * 获得卡片的数据
	 */
	@Override
	public BasicDataModel getCardData(TransferData transferData) {
		// The date range is not part of this query; selectDataSet applies it in memory, so one
		// loaded set serves the current, overall and linked periods.
		List<QFilter> taskQFilters = baseQFilter(transferData);
		taskQFilters.addAll(getTaskQFilterList());
		List<QFilter> stateQFilters = getTaskStateQFilterList();
		String taskFields = "id,completetime";
		String statusFields = "jobid,newjobstate";
		DateRange dateRange = transferData.getDateRange();
		try (DataSet dataSet = getTaskDataSet(taskQFilters, stateQFilters, taskFields, statusFields)) {
			// The copy leaves the loaded set in place for the average and link comparisons further
			// down.
			try (DataSet dsNow = selectDataSet(dataSet.copy(), dateRange.getStartDate(), dateRange.getEndDate())) {
				BasicDataModel data = new BasicDataModel();
				ItemModel itemModelNow = readPortionTotal(dsNow);
				data.setValue(BigDecimal.valueOf(itemModelNow.getPortion()));
				data.setTotalValue(BigDecimal.valueOf(itemModelNow.getTotal()));
				// The percent stays null when the ratio is missing; the card plugins'
				// getShareValue checks for this null case.
				if (itemModelNow.getValue() != null) {
					data.setPercent(itemModelNow.getValue());
				}
				DateSpanWrapper wrapper = dateRange.wrapper();
                /*与全部数据的平均值比较*/
				if (wrapper.canCompareToAvg()) {
					// Null bounds are passed to aggregate all loaded rows, which gives the
					// baseline for the average comparison.
					try (DataSet dsAvg = selectDataSet(dataSet.copy(), null, null)) {
						ItemModel itemModelAvg = readPortionTotal(dsAvg);
						data.setAvgPercent(CommonUtils.compareRatio(itemModelNow.getValue(), itemModelAvg.getValue()));
					}
				}
                /*与环比日期范围比较*/
				if (wrapper.canCompareToLink()) {
					// This last comparison passes the loaded set itself instead of a copy, because
					// no later step reads it.
					try (DataSet linkDataSet = selectDataSet(dataSet, wrapper.getLinkStartDate(), wrapper.getLinkEndDate())) {
						ItemModel itemModelLink = readPortionTotal(linkDataSet);
						data.setLinkPercent(
								CommonUtils.compareRatio(itemModelNow.getValue(), itemModelLink.getValue()));
					}
				}
				return data;
			}
		}
	}

	/**
	 * 获得卡片间顶部的数据
	 */
	@Override
	public HeadDataModel getTemplateHeadData(TransferData transferData) {
		String taskFields = "id,completetime";
		String statusFields = "jobid,newjobstate";
		List<QFilter> stateQFilters = getTaskStateQFilterList();

		// Unlike the card, the header applies the date range in the query itself, on completetime.
		List<QFilter> taskQFilters = dateRangeFilter(transferData, "completetime");
		taskQFilters.addAll(getTaskQFilterList());

		try (DataSet taskDataSet = getTaskDataSet(taskQFilters, stateQFilters, taskFields, statusFields);
			 DataSet filterDataSet = taskDataSet.copy().filter("newjobstate='2'")) {
			int count = taskDataSet.count("id", false);
			int taskCount = filterDataSet.count("id", false);
			HeadDataModel headDataModel = new HeadDataModel();
			headDataModel.setName(ResManager.loadKDString("退扫率", "SscServiceSweepBackDataProcessImpl_0", "ssc-task-mobile"));
			// For example, 3 swept-back tasks out of 12 gives percent(3, 12), with 3 and 12 shown
			// as the two values below it.
			headDataModel.setValue(percent(taskCount, count));
			headDataModel.setName1(ResManager.loadKDString("退扫数", "SscServiceSweepBackDataProcessImpl_1", "ssc-task-mobile"));
			headDataModel.setValue1(taskCount + "");
			headDataModel.setName2(ResManager.loadKDString("任务数", "SscServiceSweepBackDataProcessImpl_2", "ssc-task-mobile"));
			headDataModel.setValue2(count + "");
			return headDataModel;
		}
	}


	/**
	 * 获得卡片下部的结构分析图形
	 */
	@Override
	protected ListDataModel structureAnalyse(TransferData transferData) {
		Long sscId = transferData.getSscid();
		Long usergroup = transferData.getUsergroup();
		List<String> groupBys = transferData.getGroupbys();
		BaseDataEnum baseDataEnum = BaseDataEnum.get(groupBys);
		String groupCode = baseDataEnum.getCode();
		String taskFields = "id,usergroup,orgid,billtype,personid";
		String statusFields = "jobid,newjobstate";
		List<QFilter> stateQFilters = getTaskStateQFilterList();
		List<QFilter> taskQFilters = groupQFilter(transferData, "completetime");
		taskQFilters.addAll(getTaskQFilterList());
		try (DataSet taskDataSet = getTaskDataSet(taskQFilters, stateQFilters, taskFields, statusFields);
			 DataSet resultDataSet = taskDataSet.groupBy(new String[]{groupCode}).count("count")
					 .sum("(case when newjobstate='2' then 1 else 0 end) as taskcount", "taskcount").finish()) {
			DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
			Set<Long> groupIdSet = result.stream().map(dy -> dy.getLong(groupCode)).collect(Collectors.toSet());
			// The keys are unique because the rows come from the groupBy above, so toMap cannot
			// meet a duplicate key.
			Map<Long, DynamicObject> resultMap = result.stream().collect(Collectors.toMap(dy -> dy.getLong(groupCode), dy -> dy));
			List<DynamicObject> baseData = BaseDataHelper.getBaseData(groupCode, usergroup, sscId, groupIdSet);
			assert baseData != null;
			// Walking the base data instead of the result rows turns groups without tasks into
			// items showing "-" and 0/0, and drops result ids that are not in the base data.
			List<ItemModel> resultList = baseData.stream().map(dy -> {
				long id = dy.getLong("id");
				String name = dy.getString("name");
				return formatItem(id, name, resultMap.get(id));
            }).sorted().collect(Collectors.toList());
			// When no task matched, the chart gets an empty list rather than a row of "-" for
			// every group.
			if (resultMap.isEmpty()) {
				resultList = new ArrayList<>();
			}
			ListDataModel listDataModel = new ListDataModel();
			listDataModel.setSeriesName(ResManager.loadKDString("退扫率", "SscServiceSweepBackDataProcessImpl_0", "ssc-task-mobile"));
			listDataModel.setChartTitle(ResManager.loadKDString("退扫率TOP5", "SscServiceSweepBackDataProcessImpl_3", "ssc-task-mobile"));
			// A limit of 5 matches the TOP5 chart title.
			listDataModel.setChartLimit(5);
			listDataModel.setyName(ResManager.loadKDString("退扫率(%)", "SscServiceSweepBackDataProcessImpl_4", "ssc-task-mobile"));
			listDataModel.setyAxisLineFormatter("function(item){return (item).toFixed(1);}");
			listDataModel.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value).toFixed(1)+'%';} }");
			listDataModel.setDatas(resultList);
			listDataModel.setGroupby(groupCode);
			return listDataModel;
		}
	}

	/**
	 * 获得卡片下方的趋势分析图形
	 */
	@Override
	protected ListDataModel trendAnalyse(TransferData transferData) {
		Long sscId = transferData.getSscid();
		Long userGroup = transferData.getUsergroup();
		String taskFields = "id,completetime";
		String statusFields = "jobid,newjobstate";
		List<QFilter> stateQFilters = getTaskStateQFilterList();
		// Only centre and user group are filtered here, with no date range, so every month with
		// completed tasks is counted.
		List<QFilter> taskQFilters = baseQFilter(sscId, userGroup);
		taskQFilters.addAll(getTaskQFilterList());
		String monthField = "TO_CHAR(completetime,\"yyyy-MM\")";
		try (DataSet taskDataSet = getTaskDataSet(taskQFilters, stateQFilters, taskFields, statusFields);
			 DataSet resultDataSet = taskDataSet.select(new String[]{"newjobstate", monthField + " as month"}).groupBy(new String[]{"month"}).count("count").sum("(case when newjobstate='2' then 1 else 0 end) as taskcount", "taskcount").finish().orderBy(new String[]{"month desc"})) {
			DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(resultDataSet);

			if (result.isEmpty()) {
				return new ListDataModel();
			}

			Map<String, DynamicObject> resultMap = result.stream().collect(Collectors.toMap(dy -> dy.getString("month"), dy -> dy));
			// Takes day 1 of the earliest month as the start of the axis.
			Date startDate = CommonUtils.localDate2Date(LocalDate.parse(result.get(result.size() - 1).getString("month") + "-01", DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			// Moving to day 1 of next month and going back one month gives day 1 of the current
			// month, on any day of that month.
			Date endDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.firstDayOfNextMonth()).minusMonths(1));
			List<String> monthList = getMonthList(startDate, endDate);
            // Months with no completed tasks are missing from resultMap and become "-" items.
            List<ItemModel> resultList = monthList.stream().map(monthStr -> {
				long id = System.currentTimeMillis();
				return formatItem(id, monthStr, resultMap.get(monthStr));
			}).collect(Collectors.toList());
			if (resultMap.isEmpty()) {
				resultList = new ArrayList<>();
			}
			ListDataModel listDataModel = new ListDataModel();
			listDataModel.setChartTitle(ResManager.loadKDString("退扫率趋势", "SscServiceSweepBackDataProcessImpl_5", "ssc-task-mobile"));
			listDataModel.setChartLimit(6);
			listDataModel.setyName(ResManager.loadKDString("退扫率(%)", "SscServiceSweepBackDataProcessImpl_4", "ssc-task-mobile"));
			listDataModel.setyAxisLineFormatter("function(item){return (item).toFixed(1);}");
			listDataModel.setTooltipFormatter("function(item) { if(item[0].value===undefined){return '-'}else{ return (item[0].value).toFixed(1)+'%';} }");
			listDataModel.setDatas(resultList);
			return listDataModel;
		}
	}

	/**
	 * Builds one chart item; a null row means the group or month had no tasks, so the item shows
	 * "-" and 0/0 with no numeric value set.
	 */
	private ItemModel formatItem(long id, String name, DynamicObject dynamicObject) {
		ItemModel itemModel = new ItemModel();
		itemModel.setItemname(name);
		itemModel.setGroupid(id);
		if (dynamicObject != null) {
			int count = dynamicObject.getInt("count");
			int taskCount = dynamicObject.getInt("taskcount");
			// With taskcount 3 and count 12, the value is that ratio as a percent at scale 1, and
			// the display text appends "%".
			BigDecimal percent = CommonUtils.dividePercent(taskCount, count, 1);
			itemModel.setValue(percent);
			itemModel.setItemvalue(percent + "%");
			itemModel.setItemvalue1(String.format(ResManager.loadKDString("退扫数/总数：%1$s/%2$s", "SscServiceSweepBackDataProcessImpl_6", "ssc-task-mobile"), taskCount, count));
		} else {
			itemModel.setItemvalue("-");
			itemModel.setItemvalue1(String.format(ResManager.loadKDString("退扫数/总数：%1$s/%2$s", "SscServiceSweepBackDataProcessImpl_6", "ssc-task-mobile"), 0, 0));
		}
		return itemModel;
	}

	/**
	 * These filters are shared by every task query: tasks marked NOTQUACHECKTASK in
	 * qualitysamplelibrary, with a completion time set, so unfinished tasks never enter any count.
	 */
	private List<QFilter> getTaskQFilterList() {
		List<QFilter> qFilterList = new ArrayList<>();
		QFilter taskTypeFilter = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
		qFilterList.add(taskTypeFilter);
		QFilter timeFilter = new QFilter("completetime", "is not null", null);
		qFilterList.add(timeFilter);
		return qFilterList;
	}

	/**
	 * Only state-change records whose new state is '2' are loaded; a task counts as swept back
	 * when it has one.
	 */
	private List<QFilter> getTaskStateQFilterList() {
		List<QFilter> qFilterList = new ArrayList<>();
		QFilter stateFilter = new QFilter("newjobstate", "=", "2");
		qFilterList.add(stateFilter);
		return qFilterList;
	}

	private DataSet selectDataSet(DataSet dataSet, Date startDate, Date endDate) {
		// groupBy() with no keys folds all rows into one row, holding total for every task and
		// portion for those with state '2'.
		return DateSpanCommonUtils.filterDataSet(dataSet, "completetime", startDate, endDate).groupBy().count("total").sum("case when newjobstate='2' then 1 else 0 end", "portion").finish();
	}

	private DataSet getTaskDataSet(List<QFilter> taskQFilterList, List<QFilter> stateQFilterList, String taskFields, String statusFields) {
		DataSet taskHistoryListDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_taskhistory", taskFields, taskQFilterList.toArray(new QFilter[]{}), null);
		// distinct collapses repeated state '2' records of one job, so the left join adds at most
		// one row per task and the counts are not inflated.
		DataSet taskStateDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "task_statechangehis", statusFields, stateQFilterList.toArray(new QFilter[]{}), null).distinct();
		// The output columns are the task fields followed by jobid and newjobstate, which later
		// filters and aggregates read by name.
		return taskHistoryListDataSet.leftJoin(taskStateDataSet).on("id", "jobid").select((String[]) ArrayUtils.addAll(taskFields.split(","),statusFields.split(","))).finish();
	}

}
