/*
 * Draws a task stock trend line chart on a mobile form. It queries current pool tasks and task
 * history for the share center and an optional user group, and takes the stock now as its starting
 * value. It then walks back period by period, 6 months or 7 days depending on the radio choice,
 * adding tasks completed in each period and subtracting those received in it. Labels and counts
 * are reversed into chronological order and feed the category x axis and the main series. That
 * series carries a mark line at the warning value, read from a card's page cache or from user
 * parameters, and an invisible second series holds the same value. initTaskStockTrendGraph is the
 * entry point and needs a chart control keyed "taskstock_trend".
 */
package kd.ssc.task.mobile.formplugin.workload.graph;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 * 任务存量趋势图辅助类
 */
public class TaskStockTrendGraphicHelper {
    // month or day
    private static final String MONTH = "month";
    /**
     * These are the two period kinds for getSeriesDataByDate; only MONTH is tested for, so any
     * other value behaves like DAY.
     */
    private static final String DAY = "day";

    /**
     * 初始化任务池存量趋势
     */
    public static void initTaskStockTrendGraph(IFormView view) {
        // The same control key is passed to updateView at the end.
        PointLineChart taskPoolChart = view.getControl("taskstock_trend");
        // Existing data is cleared before the axes and series are created again.
        taskPoolChart.clearData();
        // 获取数据
        Map<String, Object> seriesDataMap = getSeriesData(view);
        // 设置tooltip
        setToolTip(taskPoolChart);
        // 设置图例
        setLegend(taskPoolChart);
        // 设置网格
        setGrid(taskPoolChart);
        // 设置x轴
        setXAxis(taskPoolChart, seriesDataMap);
        // 设置y轴
        setYAxis(taskPoolChart);
        // 给图形赋值
        setSeries(taskPoolChart, view, seriesDataMap);
        // Pushes the rebuilt control to the client once every setting is made.
        view.updateView("taskstock_trend");
    }

    private static void setSeries(PointLineChart taskPoolChart, IFormView view, Map<String, Object> seriesDataMap) {
        fillTrendSeries(taskPoolChart, view, seriesDataMap);

    }

    /**
     * Creates two series: the visible stock line with a dashed mark line at the warning value, and
     * a transparent helper series whose only data point is the warning value.
     */
    private static void fillTrendSeries(PointLineChart taskPoolChart, IFormView view, Map<String, Object> seriesDataMap) {
        // 线条样式
        Map<String, Object> normalMap1 = new HashMap<>();
        // 线宽
        normalMap1.put("width", 1);
        // 线条颜色
        normalMap1.put("color", "#276FF5");
        // 线条样式
        Map<String, Object> lineStyleMap1 = new HashMap<>();
        lineStyleMap1.put("normal", normalMap1);

        // 标签样式
        Map<String, Object> normalMap2 = new HashMap<>();
        // 标签显示
        normalMap2.put("show", true);
        // 位置
        normalMap2.put("position", "top");
        // 标签字体大小
        normalMap2.put("fontSize", 14);
        // 标签颜色
        normalMap2.put("color", "#276FF5");
        // 标签样式
        Map<String, Object> labelMap1 = new HashMap<>();
        labelMap1.put("normal", normalMap2);

        // item样式
        Map<String, Object> itemNormalMap = new HashMap<>();
        itemNormalMap.put("color", "#276FF5");
        Map<String, Object> itemStyleMap = new HashMap<>();
        itemStyleMap.put("normal", itemNormalMap);

        // 线条样式-虚线
        Map<String, Object> normalMap3 = new HashMap<>();
        normalMap3.put("type", "dashed");
        normalMap3.put("color", "rgba(255,153,28,1)");
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("normal", normalMap3);

        // 标线样式
        Map<String, Object> normalMap4 = new HashMap<>();
        normalMap4.put("position", "end");
        normalMap4.put("distance", 3);
        Map<String, Object> labelMap2 = new HashMap<>();
        labelMap2.put("normal", normalMap4);

        // 标线数据
        Map<String, Object> markLineDataMap = new HashMap<>();
        // When no warning value is set this is -1, below the y-axis minimum of 0, so the mark line
        // falls outside the plotted range.
        markLineDataMap.put("yAxis", getWarningValue(view));
        markLineDataMap.put("size", 24);
        markLineDataMap.put("symbol", "none");
        List<Map<String, Object>> markLineDataList = new ArrayList<>();
        markLineDataList.add(markLineDataMap);

        // 标线
        Map<String, Object> markLineMap = new HashMap<>();
        markLineMap.put("lineStyle", lineStyleMap);
        markLineMap.put("label", labelMap2);
        markLineMap.put("data", markLineDataList);

        // -------------------------------------------------------------------
        // 第一条线-存量趋势
        LineSeries lineSeries = taskPoolChart.createLineSeries(ResManager.loadKDString("存量趋势",
                "TaskStockTrendGraphicHelper_5", "ssc-task-mobile"));
        lineSeries.setPropValue("symbolSize", 6);
        lineSeries.setPropValue("lineStyle", lineStyleMap1);
        lineSeries.setPropValue("itemStyle", itemStyleMap);
        lineSeries.setPropValue("label", labelMap1);
        lineSeries.setPropValue("markLine", markLineMap);
        // The counts are in chronological order and line up by index with the XName labels from
        // the same map.
        lineSeries.setPropValue("data", seriesDataMap.get("YValue"));
        // -------------------------------------------------------------------
        // 第二条线-透明预警辅助线
        Integer warningValue = getWarningValue(view);
        LineSeries warningLineSeries = taskPoolChart.createLineSeries(ResManager.loadKDString("透明预警辅助",
                "TaskStockTrendGraphicHelper_8", "ssc-task-mobile"));
        // 去掉小圆点
        warningLineSeries.setPropValue("symbol", "none");
        // A fully transparent colour hides the helper line.
        warningLineSeries.setLineColor("rgba(255,255,255,0)");
        // Its single point is the warning value, so that value takes part in the chart data like
        // any other series value.
        warningLineSeries.setPropValue("data", M.arraylist(warningValue));
    }

    private static void setYAxis(PointLineChart chart) {
        Axis yAxis = chart.createYAxis(
                ResManager.loadKDString("任务存量", "TaskStockTrendGraphicHelper_7", "ssc-task-mobile"), AxisType.value);
        // Fixing the minimum at 0 keeps the unset warning value of -1 off the plot.
        yAxis.setPropValue("min", 0);
        yAxis.setPropValue("nameLocation", "end");
        yAxis.setPropValue("nameTextStyle", M.map()
                .kv("color", "#999")
                .kv("fontSize", 12)
                .kv("padding", M.arraylist(0, 0, 15, 0))
                .kv("align", "left")
                );
        yAxis.setPropValue("axisLine", M.map("show", Boolean.FALSE));
        yAxis.setPropValue("splitLine", M.map().kv("lineStyle", M.map().kv("type", "dashed")
                .kv("color", "rgba(232,232,232,1)")
        ));
        yAxis.setPropValue("axisTick", M.map("show", Boolean.FALSE));
        yAxis.setPropValue("axisLabel", M.map().kv("color", "#999").kv("fontSize", 12));
    }



    /**
     * Reads XName as a list of strings and turns each label into an item with a shared text style;
     * boundaryGap places each point in the middle of its category band.
     */
    private static void setXAxis(PointLineChart chart, Map<String, Object> seriesDataMap) {
        List<String> xNames = (List<String>) seriesDataMap.get("XName");
        //dataAxis数据
        Map<String, Object> textStyleMap = new HashMap<>();
        textStyleMap.put("fontSize", 12);
        List<Map<String, Object>> dataList = new ArrayList<>(xNames.size());
        for (String xName : xNames) {
            dataList.add(M.map().kv("value", xName).kv("textStyle", textStyleMap));
        }
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setPropValue("boundaryGap", Boolean.TRUE);
        xAxis.setPropValue("data", dataList);
        xAxis.setPropValue("axisLine", M.map().kv("lineStyle", map
                -> map.kv("color", "#E5E5E5").kv("width", 1)
        ));
        xAxis.setPropValue("axisLabel", M.map().kv("color", "#999").kv("fontSize", 12));

    }

    private static void setGrid(PointLineChart taskPoolChart) {
        taskPoolChart.setMargin(Position.left, "5%");
        taskPoolChart.setMargin(Position.top, "18%");
        taskPoolChart.setMargin(Position.right, "12%");
        taskPoolChart.setMargin(Position.bottom, "3%");
    }

    /**
     * The legend uses fixed labels; selectedMode false stops series from being toggled by tapping
     * the legend.
     */
    private static void setLegend(PointLineChart taskPoolChart) {
        List<String> dataList = new ArrayList<>();
        String trendLabel = ResManager.loadKDString("存量趋势", "TaskStockTrendGraphicHelper_5", "ssc-task-mobile");
        String warningLabel = ResManager.loadKDString("存量预警", "TaskStockTrendGraphicHelper_6", "ssc-task-mobile");
        dataList.add(trendLabel);
        dataList.add(warningLabel);
        taskPoolChart.setLegendPropValue("data", dataList);
        taskPoolChart.setLegendPropValue("selectedMode", false);
    }

    private static void setToolTip(PointLineChart taskPoolChart) {
        // 设置tooltip
        taskPoolChart.addTooltip("trigger", "axis");
    }

    /**
     * 获取各数据集合，同时也获取了Y轴
     */
    private static Map<String, Object> getSeriesData(IFormView view) {
        // Radio value "1" gives the last 6 months and "2" the last 7 days; any other value gives
        // an empty map with neither XName nor YValue.
        String timeType = (String) view.getModel().getValue("radiogroupfield");
        switch (timeType) {
            case "1":
                return getSeriesDataByDate(view, 6, MONTH);
            case "2":
                return getSeriesDataByDate(view, 7, DAY);
            default:
                return new HashMap<>();
        }
    }

    /**
     * Derives past stock from the current stock instead of reading stored snapshots. The current
     * stock counts pool tasks received before tomorrow. For each earlier period, tasks completed
     * in it are added back and tasks received in it, from both pool and history, are taken away.
     * Each value is the stock at the end of its labelled period. For example, in day mode 10 pool
     * tasks now, 3 completed today and 5 received today give 10 + 3 - 5 = 8 for yesterday.
     */
    private static Map<String, Object> getSeriesDataByDate(IFormView view, int count, String DateType) {
        Map<String, Object> seriesDataMap = new HashMap<>();
        List<String> seriesDataXName = new ArrayList<>();
        List<Integer> seriesData = new ArrayList<>(count);
        // Both queries share the share-center filter and the optional user-group filter.
        QFilter userFilter = userFilter(getSscId(view), getGroupId(view));
        // Only current tasks with pooltype "1" count toward the stock; history rows are not
        // limited by pool type.
        QFilter statusFilterOfProcessing = new QFilter("pooltype", "=", "1");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // 当前所有在处理中的任务-任务池中来的
        ORM orm = ORM.create();
        // Each result set is queried once and then filtered in memory for every period. copy() is
        // taken before each filter so the original can be filtered again, and both sets are closed
        // after the loop.
        DataSet preTaskDataSet = orm.queryDataSet("kd.ssc.task.mobile.formplugin.workload.graph.TaskStockTrendGraphicHelper",
                "task_task", "id,receivetime",
                new QFilter[]{userFilter, statusFilterOfProcessing, notQuaCheckTask}, null);

        // 任务历史中的-计算复杂在外部筛选
        DataSet preHistoryTaskDataSet = orm.queryDataSet("kd.ssc.task.mobile.formplugin.workload.graph.TaskStockTrendGraphicHelper",
                "task_taskhistory", "id,receivetime,completetime",
                new QFilter[]{userFilter, notQuaCheckTask}, null);
        // 处理当前时间过的情况--做减法
        LocalDate startLocalDateOfCurrentPeriod;
        // The current period starts on the first of this month for MONTH, or on today for DAY. It
        // ends at the start of tomorrow, so the half-open range covers all of today.
        if (StringUtils.equals(DateType, MONTH)) {
            startLocalDateOfCurrentPeriod = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        } else {
            startLocalDateOfCurrentPeriod = LocalDate.now();
        }
        LocalDate endLocalDateOfCurrentPeriod = LocalDate.now().plusDays(1);
        // 任务池所有处理中派发来的任务
        Map<String, Object> paramMap1 = new HashMap<>();
        paramMap1.put("time", CommonUtils.localDate2Date(endLocalDateOfCurrentPeriod));
        // Tasks with a receive time from tomorrow on are left out of the current stock.
        int currentCount = preTaskDataSet.copy().filter("receivetime < time", paramMap1)
                .count("id", false);
        // 添加数据
        seriesData.add(currentCount);
        if (StringUtils.equals(DateType, MONTH)) {
            // Month labels use the short month name in the current language; day labels are only
            // the day of the month, such as "7".
            seriesDataXName.add(startLocalDateOfCurrentPeriod.getMonth().getDisplayName(TextStyle.SHORT, Lang.get().getLocale()));
        } else {
            seriesDataXName.add(startLocalDateOfCurrentPeriod.getDayOfMonth() + "");
        }

        // 由当期存量逐期倒推之前各期的存量
        for (int i = 1; i < count; i++) {
            Date startDateOfCurrentPeriod = CommonUtils.localDate2Date(startLocalDateOfCurrentPeriod);
            Date endDateOfCurrentPeriod = CommonUtils.localDate2Date(endLocalDateOfCurrentPeriod);

            // 在这个时间内完成的数据
            Map<String, Object> paramMap2 = new HashMap<>();
            paramMap2.put("time1", startDateOfCurrentPeriod);
            paramMap2.put("time2", endDateOfCurrentPeriod);
            // Tasks completed within the period were in stock before it, so they are added back.
            int decreaseCount = preHistoryTaskDataSet.copy()
                    .filter("time1 <= completetime and completetime < time2", paramMap2)
                    .count("id", false);

            // 在这个时间内接收的数据
            Map<String, Object> paramMap3 = new HashMap<>();
            paramMap3.put("time1", startDateOfCurrentPeriod);
            paramMap3.put("time2", endDateOfCurrentPeriod);
            Map<String, Object> paramMap4 = new HashMap<>();
            paramMap4.put("time1", startDateOfCurrentPeriod);
            paramMap4.put("time2", endDateOfCurrentPeriod);
            // Tasks received within the period were not in stock before it; both still-open pool
            // tasks and history tasks are counted.
            int increaseCount = preTaskDataSet.copy()
                    .filter("time1 <= receivetime and receivetime < time2", paramMap3)
                    .count("id", false)
                    + preHistoryTaskDataSet.copy()
                    .filter("time1 <= receivetime and receivetime < time2", paramMap4)
                    .count("id", false);

            // 任务池+历史 - count的差值
            currentCount = currentCount + decreaseCount - increaseCount;
            // The next, earlier period ends where this one started, so periods neither overlap nor
            // leave gaps; in day mode [today, tomorrow) is followed by [yesterday, today).
            endLocalDateOfCurrentPeriod = startLocalDateOfCurrentPeriod;
            if (StringUtils.equals(DateType, MONTH)) {
                // Period i starts on the first day of the month i months back.
                startLocalDateOfCurrentPeriod = LocalDate.now().minusMonths(i).with(TemporalAdjusters.firstDayOfMonth());
            } else {
                startLocalDateOfCurrentPeriod = LocalDate.now().minusDays(i);
            }
            // 添加数据
            seriesData.add(currentCount);
            if (StringUtils.equals(DateType, MONTH)) {
                seriesDataXName.add(startLocalDateOfCurrentPeriod.getMonth().getDisplayName(TextStyle.SHORT, Lang.get().getLocale()));
            } else {
                seriesDataXName.add(startLocalDateOfCurrentPeriod.getDayOfMonth() + "");
            }
        }
        preTaskDataSet.close();
        preHistoryTaskDataSet.close();
        // Values were collected newest first; reversing both lists puts the oldest period at index
        // 0 and keeps labels and values aligned.
        Collections.reverse(seriesDataXName);
        Collections.reverse(seriesData);
        seriesDataMap.put("XName", seriesDataXName);
        seriesDataMap.put("YValue", seriesData);
        return seriesDataMap;
    }

    /**
     * 获取sscid
     */
    private static Long getSscId(IFormView view) {
        // Without a sharecenter parameter the filter compares sscid with -1.
        Long sscId = -1L;
        if (StringUtils.isNotBlank((String) view.getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
    }

    /**
     * 获取用户组id
     */
    private static String getGroupId(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("usergroup");
    }

    /**
     * 拼接初级条件
     */
    private static QFilter userFilter(Long sscId, String userGroupId) {
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        // A blank or "-1" user group means no group restriction.
        if (!StringUtils.isBlank(userGroupId) && !"-1".equals(userGroupId)) {
            return userFilter.and("usergroup.id", "=", Long.parseLong(userGroupId));
        }
        return userFilter;
    }

    /**
     * 获取预警值
     */
    private static Integer getWarningValue(IFormView view) {
        // Looks for the warning string in this order: the task pool card's page cache under the
        // subject-card parent, then under the index parent, then the user parameter stored under
        // getWarningKey.
        String warningStr = null;
        IFormView parentView = view.getParentView();

        if (parentView != null) {
            warningStr = getWarningStrFromParentViewCache(parentView, "ssc_subject_card_m",
                    CardEnum.TaskPoolCard.getFormId());
        }

        if (StringUtils.isBlank(warningStr) && parentView != null) {
            warningStr = getWarningStrFromParentViewCache(parentView, "ssc_index_m",
                    CardEnum.TaskPoolCard.getFormId());
        }

        if (StringUtils.isBlank(warningStr)) {
            warningStr = UserParameterHelper.getKeyValue(getWarningKey(view));
        }
        String warningValueStr = null;
        if (warningStr != null) {
            // Only the part before the first "#" is the threshold.
            warningValueStr = warningStr.split("#")[0];
        }

        // A blank or zero threshold becomes -1; for example "0#1" gives -1 and "30#1" gives 30.
        return !StringUtils.isBlank(warningValueStr) && Integer.parseInt(warningValueStr) != 0 ?
                Integer.parseInt(warningValueStr) : -1;
    }

    /**
     * The parent page cache maps "<parentFormId>#<cardFormId>" to the card's page id, and the
     * card's own cache holds the warning string under "warning_key". Returns null when no such
     * card view is found.
     */
    private static String getWarningStrFromParentViewCache(IFormView parentView, String parentViewFormid,
                                                          String cardFormId) {
        IFormView taskPoolView = parentView.getView(parentView.getPageCache()
                .get(parentViewFormid + "#" + cardFormId));

        if (taskPoolView != null) {
            return taskPoolView.getPageCache().get("warning_key");
        }
        return null;
     }

    private static String getWarningKey(IFormView view) {
        // Builds "scc_taskpool_card_m#<sharecenter>#<usergroup>"; string concatenation writes a
        // missing parameter as "null".
        return "scc_taskpool_card_m"
                + "#"
                + view.getFormShowParameter().getCustomParam("sharecenter")
                + "#"
                + view.getFormShowParameter().getCustomParam("usergroup");
    }
}
