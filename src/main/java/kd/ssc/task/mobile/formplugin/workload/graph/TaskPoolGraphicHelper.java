/*
 * Draws a task-pool card as a four-column waterfall bar chart (period start, added, completed,
 * period end or current) and sets a status image and label from the last column. initTaskPoolGraph
 * is the entry point: it counts tasks through QueryServiceHelper and builds a four-value list,
 * then hands that same list to the axis, series and status methods before pushing the chart to the
 * client. Each column except the first rests on a transparent stacked helper bar, so the visible
 * bars float at the running total. The warning threshold is read from page caches or a user
 * parameter by getWarningValue, which both the status check and the chart's warning line call.
 */
package kd.ssc.task.mobile.formplugin.workload.graph;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.workload.constant.SecureStatusEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

/**
 * @description: 任务池卡片相关图表的生成
 */

public class TaskPoolGraphicHelper {
    /**
     * Entry point for the card. It reads view custom parameters and page caches and writes the
     * chart, the image and label controls and possibly the CACHE_SHARE_VALUE page cache entry.
     */
    public static void initTaskPoolGraph(IFormView view, DateSpanPO dateSpanPO) {
        BarChart taskPoolChart = (BarChart) view.getControl("task_pool_chart");
        // Clearing first keeps series and axes from earlier calls from piling up, since every
        // setter below adds new items to the chart.
        taskPoolChart.clearData();
        // Counts are queried before any chart setup because both setSeries and
        // updateSecureStatusLabel read the same four-item list of start, added, completed and end
        // counts.
        List<Integer> seriesDataList = getSeriesDataByDate(view, dateSpanPO);
        setToolTip(taskPoolChart);
        setGrid(taskPoolChart);
        setXAxis(taskPoolChart, dateSpanPO);
        setYAxis(taskPoolChart);
        setSeries(taskPoolChart, view, seriesDataList);
        updateSecureStatusLabel(view, seriesDataList);
        // Nothing reaches the client until the chart control is refreshed, so this must stay the
        // last step.
        view.updateView("task_pool_chart");
    }

    private static void updateSecureStatusLabel(IFormView view, List<Integer> seriesDataList) {
        SecureStatusEnum secureStatus = getSecureStatusFlag(view, seriesDataList);
        // The unset status shows no image, so the image control is hidden. The label text is set in
        // every case.
        if(secureStatus == SecureStatusEnum.UNSET) {
            view.setVisible(Boolean.FALSE, new String[]{"imageap"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"imageap"});
            Image imageap = (Image) view.getControl("imageap");
            imageap.setUrl(secureStatus.getPicPath());
        }
        Label label = (Label) view.getControl("status_label");
        label.setText(secureStatus.getText());
    }

    private static SecureStatusEnum getSecureStatusFlag(IFormView view, List<Integer> seriesDataList) {
        // Index 3 is the end-of-period count (the live pool size when the period reaches today),
        // so the status describes the stock at the end of the shown period, not at its start.
        Integer currentStock = seriesDataList.get(3);
        Integer warningValue = getWarningValue(view);
        if(warningValue == -1) {
            return SecureStatusEnum.UNSET;
        } else {
            // The ratio is floored at one decimal place, so the bands follow the exact ratio.
            // 89 of 100 gives 0.8 (normal), 95 of 100 gives 0.9 (warning), and 100 of 100 gives
            // 1.0 (dangerous). The divisor is never zero because getWarningValue returns -1
            // instead of 0.
            BigDecimal percent = (new BigDecimal(currentStock)).divide(new BigDecimal(warningValue), 1, RoundingMode.FLOOR);
            if(percent.compareTo(new BigDecimal("0.9")) < 0) {
                return SecureStatusEnum.NORMAL;
            } else {
                return percent.compareTo(new BigDecimal("1")) >= 0 ? SecureStatusEnum.DANGEROUS : SecureStatusEnum.WARNING;
            }
        }
    }

    /**
     * Sets up an axis-triggered tooltip with a wide, faint shadow pointer over the hovered column.
     */
    private static void setToolTip(BarChart taskPoolChart) {
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "rgba(128,128,128,0.2)");
        lineStyleMap.put("width", 150);
        Map<String, Object> axisPointerMap = new HashMap<>();
        axisPointerMap.put("type", "shadow");
        axisPointerMap.put("lineStyle", lineStyleMap);
        taskPoolChart.addTooltip("trigger", "axis");
        taskPoolChart.addTooltip("axisPointer", axisPointerMap);
        // The formatter shows the last series, the count, which setSeries creates after the two
        // helpers (params[1] would be the transparent warning line).
        taskPoolChart.addTooltip("formatter", "function(params){var tar=params[params.length-1]; return tar.name + '<br/>' + tar.seriesName+' : ' + tar.value;}");
        List<Object> formatterPathList = new ArrayList<>();
        formatterPathList.add("tooltip");
        formatterPathList.add("formatter");
        // Registering the path tooltip.formatter makes the chart treat the formatter string as a
        // JavaScript function instead of plain text.
        taskPoolChart.addFuncPath(formatterPathList);
    }

    private static void setGrid(BarChart taskPoolChart) {
        taskPoolChart.setMargin(Position.left, "3%");
        taskPoolChart.setMargin(Position.top, "12%");
        taskPoolChart.setMargin(Position.right, "12%");
        taskPoolChart.setMargin(Position.bottom, "3%");
    }

    /**
     * Builds a category axis with four labels in the order of the series list, all sharing one
     * grey text style. The axis line is kept, but its ticks and split lines are hidden.
     */
    private static void setXAxis(BarChart taskPoolChart, DateSpanPO dateSpanPO) {
        Map<String, Object> splitLineMap = new HashMap<>();
        splitLineMap.put("show", Boolean.FALSE);
        Map<String, Object> axisTickMap = new HashMap<>();
        axisTickMap.put("show", Boolean.FALSE);
        Map<String, Object> LineStyleMap = new HashMap<>();
        LineStyleMap.put("color", "#E8E8E8");
        LineStyleMap.put("width", 1);
        Map<String, Object> axisLineMap = new HashMap<>();
        axisLineMap.put("lineStyle", LineStyleMap);
        Map<String, Object> textStyleMap = new HashMap<>();
        textStyleMap.put("fontSize", 12);
        textStyleMap.put("color", "#999");
        Map<String, Object> dataMap1 = new HashMap<>();
        dataMap1.put("value", ResManager.loadKDString("期初", "TaskPoolGraphicHelper_8", "ssc-task-mobile", new Object[0]));
        dataMap1.put("textStyle", textStyleMap);
        Map<String, Object> dataMap2 = new HashMap<>();
        dataMap2.put("value", ResManager.loadKDString("新增", "TaskPoolGraphicHelper_9", "ssc-task-mobile", new Object[0]));
        dataMap2.put("textStyle", textStyleMap);
        Map<String, Object> dataMap3 = new HashMap<>();
        dataMap3.put("value", ResManager.loadKDString("完成", "TaskPoolGraphicHelper_10", "ssc-task-mobile", new Object[0]));
        dataMap3.put("textStyle", textStyleMap);
        Map<String, Object> dataMap4 = new HashMap<>();
        dataMap4.put("value", getEndXLabel(dateSpanPO));
        dataMap4.put("textStyle", textStyleMap);
        List<Map<String, Object>> dataList = new ArrayList<>();
        dataList.add(dataMap1);
        dataList.add(dataMap2);
        dataList.add(dataMap3);
        dataList.add(dataMap4);
        Axis xAxis = taskPoolChart.createXAxis("");
        xAxis.setPropValue("type", "category");
        xAxis.setPropValue("splitLine", splitLineMap);
        xAxis.setPropValue("axisTick", axisTickMap);
        xAxis.setPropValue("axisLine", axisLineMap);
        xAxis.setPropValue("data", dataList);
    }

    /**
     * A period that ended before today gets the period-end label. A null end date, or one that is
     * today or later, gets the current label, because then the last column is the live pool size.
     */
    private static String getEndXLabel(DateSpanPO dateSpanPO) {
        LocalDate endLocalDate = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        if(endLocalDate != null && endLocalDate.compareTo(LocalDate.now()) < 0) {
            return ResManager.loadKDString("期末", "TaskPoolGraphicHelper_11", "ssc-task-mobile", new Object[0]);
        } else {
            return ResManager.loadKDString("当前", "TaskPoolGraphicHelper_12", "ssc-task-mobile", new Object[0]);
        }
    }

    /**
     * Value axis named after the count, with a floor of 0, dashed grid lines and no axis line or
     * ticks.
     */
    private static void setYAxis(BarChart taskPoolChart) {
        Map<String, Object> nameTextStyleMap = new HashMap<>();
        nameTextStyleMap.put("color", "#999");
        nameTextStyleMap.put("fontSize", 12);
        nameTextStyleMap.put("align", "left");
        Map<String, Object> axisLineMap = new HashMap<>();
        axisLineMap.put("show", Boolean.FALSE);
        Map<String, Object> axisLabelMap = new HashMap<>();
        axisLabelMap.put("color", "#999");
        axisLabelMap.put("fontSize", 12);
        Map<String, Object> axisTickMap = new HashMap<>();
        axisTickMap.put("show", Boolean.FALSE);
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("type", "dashed");
        lineStyleMap.put("color", "#e8e8e8");
        Map<String, Object> splitLineMap = new HashMap<>();
        splitLineMap.put("lineStyle", lineStyleMap);
        Axis yAxis = taskPoolChart.createYAxis(ResManager.loadKDString("数量", "TaskPoolGraphicHelper_1", "ssc-task-mobile", new Object[0]), AxisType.value);
        // The floor of 0 stays even if a derived count turns out negative.
        yAxis.setPropValue("min", 0);
        yAxis.setPropValue("nameLocation", "end");
        yAxis.setPropValue("nameTextStyle", nameTextStyleMap);
        yAxis.setPropValue("axisLine", axisLineMap);
        yAxis.setPropValue("axisLabel", axisLabelMap);
        yAxis.setPropValue("axisTick", axisTickMap);
        yAxis.setPropValue("splitLine", splitLineMap);
    }

    /**
     * The helper series must be created before the count series: the tooltip formatter takes the
     * last series of the hovered column as the count.
     */
    private static void setSeries(BarChart taskPoolChart, IFormView view, List<Integer> seriesDataList) {
        fillAuxSeries(taskPoolChart, seriesDataList, view);
        fillNumberSeries(taskPoolChart, seriesDataList);
    }

    /**
     * Works backwards from the live pool size. The end count is the live count, or for a past
     * period the live count rolled back to the end date. The start count is then end plus
     * completed minus added within the span.
     */
    private static List<Integer> getSeriesDataByDate(IFormView view, DateSpanPO dateSpanPO) {
        LocalDate localDateSpanOfStart = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate localDateSpanOfEnd = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        // -1 is used when no sharecenter parameter is set. A value that is not a number makes
        // parseLong throw.
        Long sscId = -1L;
        if(StringUtils.isNotBlank((String)view.getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String)view.getFormShowParameter().getCustomParam("sharecenter"));
        }

        String userGroupId = (String)view.getFormShowParameter().getCustomParam("usergroup");
        Integer currentCount = getCurrentCount(sscId, userGroupId);
        Integer decreaseCount;
        // For a period ending before today, tasks completed after the end date are added back and
        // tasks received after it are taken off. Example: live 50, with 10 completed and 4
        // received from the day after the end through today, gives 50 + 10 - 4 = 56 at the period
        // end.
        if(localDateSpanOfEnd != null && localDateSpanOfEnd.compareTo(LocalDate.now()) < 0) {
            decreaseCount = getDecreaseCount(sscId, userGroupId, localDateSpanOfEnd.plusDays(1L), LocalDate.now());
            int increaseCount = getIncreaseCount(sscId, userGroupId, localDateSpanOfEnd.plusDays(1L), LocalDate.now());
            currentCount = currentCount + decreaseCount - increaseCount;
        }

        // The value is written only if absent, so it keeps the end count from the first call on
        // this page even when a later call uses another span.
        if(view.getPageCache().get("CACHE_SHARE_VALUE") == null) {
            view.getPageCache().put("CACHE_SHARE_VALUE", currentCount + "");
        }

        decreaseCount = getDecreaseCount(sscId, userGroupId, localDateSpanOfStart, localDateSpanOfEnd);
        Integer increaseCount = getIncreaseCount(sscId, userGroupId, localDateSpanOfStart, localDateSpanOfEnd);
        // Example: end count 50, with 30 completed and 20 received in the span, gives a start of
        // 50 + 30 - 20 = 60.
        Integer initialCount = currentCount + decreaseCount - increaseCount;
        // The order start, added, completed, end is fixed. fillAuxSeries, fillNumberSeries, the
        // x-axis labels and getSecureStatusFlag all index into this list by position.
        return Arrays.asList(new Integer[]{initialCount, increaseCount, decreaseCount, currentCount});
    }

    /**
     * Tasks received in the window are counted twice over. Those still in the pool (pooltype 1)
     * come from task_task, and every matching row of task_taskhistory is added on top, with no
     * pool filter there. Tasks that match the quality-check filter value are left out of both.
     */
    private static Integer getIncreaseCount(Long sscId, String userGroupId, LocalDate start, LocalDate end) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter statusFilter = new QFilter("pooltype", "=", "1");
        QFilter createtimeFilter = DateSpanCommonUtils.timeSection("receivetime", start, end);
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // The task DataSet is opened before the outer try, so its finally closes it even if
        // opening the history DataSet fails.
        DataSet dataSetTask = QueryServiceHelper.queryDataSet("ssc", "task_task", "id", new QFilter[]{userFilter, createtimeFilter, statusFilter, notQuaCheckTask}, (String)null);
        Throwable taskError = null;

        Integer count;
        try {
            DataSet dataSetTaskHis = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id", new QFilter[]{userFilter, createtimeFilter, notQuaCheckTask}, (String)null);
            Throwable historyError = null;

            try {
                int taskCount = dataSetTask.count("id", false);
                int hisCount = dataSetTaskHis.count("id", false);
                count = taskCount + hisCount;
            } catch (Throwable historyException) {
                historyError = historyException;
                throw historyException;
            } finally {
                if(dataSetTaskHis != null) {
                    if(historyError != null) {
                        try {
                            dataSetTaskHis.close();
                        } catch (Throwable closeException) {
                            historyError.addSuppressed(closeException);
                        }
                    } else {
                        dataSetTaskHis.close();
                    }
                }

            }
        } catch (Throwable taskException) {
            taskError = taskException;
            throw taskException;
        } finally {
            if(dataSetTask != null) {
                if(taskError != null) {
                    try {
                        dataSetTask.close();
                    } catch (Throwable closeException) {
                        taskError.addSuppressed(closeException);
                    }
                } else {
                    dataSetTask.close();
                }
            }

        }

        return count;
    }

    /**
     * Completed tasks are counted only from task_taskhistory, by completetime falling in the
     * window, using the same organisation and quality-check filters as the other counts.
     */
    private static Integer getDecreaseCount(Long sscId, String userGroupId, LocalDate start, LocalDate end) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter completetimeFilter = DateSpanCommonUtils.timeSection("completetime", start, end);
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id", new QFilter[]{userFilter, completetimeFilter, notQuaCheckTask}, (String)null);
        Throwable error = null;

        Integer count;
        try {
            count = dataSet.count("id", false);
        } catch (Throwable exception) {
            error = exception;
            throw exception;
        } finally {
            if(dataSet != null) {
                if(error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeException) {
                        error.addSuppressed(closeException);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return count;
    }

    /**
     * The live pool size is every pool task (pooltype 1) in task_task matching the organisation
     * filter, with no time filter.
     */
    private static Integer getCurrentCount(Long sscId, String userGroupId) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter statusFilter = new QFilter("pooltype", "=", "1");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ssc", "task_task", "id", new QFilter[]{userFilter, statusFilter, notQuaCheckTask}, (String)null);
        Throwable error = null;

        Integer count;
        try {
            count = dataSet.count("id", false);
        } catch (Throwable exception) {
            error = exception;
            throw exception;
        } finally {
            if(dataSet != null) {
                if(error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeException) {
                        error.addSuppressed(closeException);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return count;
    }

    /**
     * Always filters on sscid, even when it is -1. The user-group condition is added only for a
     * group id that is not null, empty or "-1". A non-numeric group id makes Long.valueOf throw.
     */
    private static QFilter userFilter(Long sscId, String userGroupId) {
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        if(userGroupId != null && !"".equals(userGroupId) && !"-1".equals(userGroupId)) {
            return userFilter.and("usergroup.id", "=", Long.valueOf(userGroupId));
        }

        return userFilter;
    }

    /**
     * Adds two invisible helper series. The first is the transparent stacked base that lifts each
     * visible bar to its running total and also carries the dashed warning line. The second is a
     * colourless line series that holds the warning value as its one data point.
     */
    private static void fillAuxSeries(BarChart taskPoolChart, List<Integer> seriesDatas, IFormView view) {
        // Both border and fill are fully transparent. The same style is used for emphasis too, so
        // hovering does not reveal the base bars.
        Map<String, Object> normalMap1 = new HashMap<>();
        normalMap1.put("barBorderColor", "rgba(0,0,0,0)");
        normalMap1.put("color", "rgba(0,0,0,0)");
        Map<String, Object> itemStyleMap = new HashMap<>();
        itemStyleMap.put("normal", normalMap1);
        Map<String, Object> emphasisMap = new HashMap<>();
        emphasisMap.put("itemStyle", itemStyleMap);
        Map<String, Object> normalMap2 = new HashMap<>();
        normalMap2.put("type", "dashed");
        normalMap2.put("color", "rgba(255,153,28,1)");
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("normal", normalMap2);
        Map<String, Object> normalMap3 = new HashMap<>();
        normalMap3.put("position", "end");
        Map<String, Object> labelMap = new HashMap<>();
        labelMap.put("normal", normalMap3);
        Map<String, Object> markLineDataMap = new HashMap<>();
        // The dashed line is drawn at the warning value, with its label at the line's end.
        markLineDataMap.put("yAxis", getWarningValue(view));
        markLineDataMap.put("symbol", "none");
        List<Map<String, Object>> markLineDataList = new ArrayList<>();
        markLineDataList.add(markLineDataMap);
        Map<String, Object> markLineMap = new HashMap<>();
        markLineMap.put("lineStyle", lineStyleMap);
        markLineMap.put("label", labelMap);
        markLineMap.put("data", markLineDataList);
        markLineMap.put("silent", "true");
        List<Object> dataList = new ArrayList<>();
        // Base heights for start 60, added 20, completed 30: [0, 60, 50, 0]. The start and end
        // columns rest on the axis, the added bar floats from 60 to 80, and the completed bar
        // floats from 50 to 80.
        dataList.add(0);
        dataList.add(seriesDatas.get(0));
        dataList.add(seriesDatas.get(0) + seriesDatas.get(1) - seriesDatas.get(2));
        dataList.add(0);
        BarSeries barSeries = taskPoolChart.createBarSeries(ResManager.loadKDString("辅助", "TaskPoolGraphicHelper_5", "ssc-task-mobile", new Object[0]));
        // This stack name matches the one in fillNumberSeries; without it the visible bars would
        // not sit on top of these bases.
        barSeries.setPropValue("stack", ResManager.loadKDString("总量", "TaskPoolGraphicHelper_2", "ssc-task-mobile", new Object[0]));
        barSeries.setPropValue("barWidth", "30");
        barSeries.setPropValue("itemStyle", itemStyleMap);
        barSeries.setPropValue("emphasis", emphasisMap);
        barSeries.setPropValue("markLine", markLineMap);
        barSeries.setPropValue("data", dataList);
        Integer warningValue = getWarningValue(view);
        LineSeries lineSeries = taskPoolChart.createLineSeries(ResManager.loadKDString("透明预警辅助", "TaskPoolGraphicHelper_13", "ssc-task-mobile", new Object[0]));
        lineSeries.setPropValue("symbol", "none");
        lineSeries.setLineColor("rgba(255,255,255,0)");
        // Nothing visible is drawn here, but the warning value is still passed to the chart as
        // data of its own series.
        lineSeries.setPropValue("data", M.arraylist(warningValue));
    }

    /**
     * Adds the visible count bars, stacked on the bases, with value labels on top, a colour per
     * column and dashed connector lines between neighbouring column tops.
     */
    private static void fillNumberSeries(BarChart taskPoolChart, List<Integer> seriesDatas) {
        Map<String, Object> normalMap1 = new HashMap<>();
        normalMap1.put("show", Boolean.TRUE);
        normalMap1.put("position", "top");
        normalMap1.put("fontSize", 12);
        Map<String, Object> labelMap = new HashMap<>();
        labelMap.put("normal", normalMap1);
        Map<String, Object> itemStyleNormalMap = new HashMap<>();
        // The colour is picked by column index: blue for start and end, yellow for added, green
        // for completed. The list has four entries to match the four columns.
        itemStyleNormalMap.put("color", "(params)=>{let colors=[\'#276FF5\',\'#FDC200\',\'#1BA854\',\'#276FF5\']; return colors[params.dataIndex];}");
        Map<String, Object> itemStyleMap = new HashMap<>();
        itemStyleMap.put("normal", itemStyleNormalMap);
        Map<String, Object> normalMap2 = new HashMap<>();
        normalMap2.put("type", "dashed");
        normalMap2.put("color", "#666666");
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("normal", normalMap2);
        // Each connector is a pair of [column, height] points. Start 60 to the added column at 60;
        // added-bar top 80 to the completed column at 80; completed base 50 to the end column at
        // 50.
        List<Object> coordList1 = new ArrayList<>();
        coordList1.add(0);
        coordList1.add(seriesDatas.get(0));
        List<Object> coordList2 = new ArrayList<>();
        coordList2.add(1);
        coordList2.add(seriesDatas.get(0));
        Map<String, Object> markLineDataMap1 = new HashMap<>();
        markLineDataMap1.put("symbol", "none");
        markLineDataMap1.put("silent", "true");
        markLineDataMap1.put("coord", coordList1);
        Map<String, Object> markLineDataMap2 = new HashMap<>();
        markLineDataMap2.put("symbol", "none");
        markLineDataMap2.put("coord", coordList2);
        markLineDataMap2.put("silent", "true");
        List<Object> coordList3 = new ArrayList<>();
        coordList3.add(1);
        coordList3.add(seriesDatas.get(0) + seriesDatas.get(1));
        List<Object> coordList4 = new ArrayList<>();
        coordList4.add(2);
        coordList4.add(seriesDatas.get(0) + seriesDatas.get(1));
        Map<String, Object> markLineDataMap3 = new HashMap<>();
        markLineDataMap3.put("symbol", "none");
        markLineDataMap3.put("coord", coordList3);
        markLineDataMap3.put("silent", "true");
        Map<String, Object> markLineDataMap4 = new HashMap<>();
        markLineDataMap4.put("symbol", "none");
        markLineDataMap4.put("coord", coordList4);
        markLineDataMap4.put("silent", "true");
        List<Object> coordList5 = new ArrayList<>();
        coordList5.add(2);
        // This height equals the end count only because the start was derived as end + completed -
        // added, so the connector meets the top of the last bar.
        coordList5.add(seriesDatas.get(0) + seriesDatas.get(1) - seriesDatas.get(2));
        List<Object> coordList6 = new ArrayList<>();
        coordList6.add(3);
        coordList6.add(seriesDatas.get(0) + seriesDatas.get(1) - seriesDatas.get(2));
        Map<String, Object> markLineDataMap5 = new HashMap<>();
        markLineDataMap5.put("symbol", "none");
        markLineDataMap5.put("coord", coordList5);
        Map<String, Object> markLineDataMap6 = new HashMap<>();
        markLineDataMap6.put("symbol", "none");
        markLineDataMap6.put("coord", coordList6);
        List<Object> markLineDataList = new ArrayList<>();
        // Each inner list is one line segment from its first point to its second, giving three
        // connectors in total.
        markLineDataList.add(Arrays.asList(new Map[]{markLineDataMap1, markLineDataMap2}));
        markLineDataList.add(Arrays.asList(new Map[]{markLineDataMap3, markLineDataMap4}));
        markLineDataList.add(Arrays.asList(new Map[]{markLineDataMap5, markLineDataMap6}));
        Map<String, Object> markLineMap = new HashMap<>();
        markLineMap.put("symbol", "circle");
        markLineMap.put("symbolSize", 5);
        markLineMap.put("lineStyle", lineStyleMap);
        markLineMap.put("data", markLineDataList);
        BarSeries barSeries = taskPoolChart.createBarSeries(ResManager.loadKDString("数量", "TaskPoolGraphicHelper_1", "ssc-task-mobile", new Object[0]));
        barSeries.setPropValue("stack", ResManager.loadKDString("总量", "TaskPoolGraphicHelper_2", "ssc-task-mobile", new Object[0]));
        barSeries.setPropValue("barWidth", "30");
        barSeries.setPropValue("label", labelMap);
        barSeries.setPropValue("itemStyle", itemStyleMap);
        barSeries.setPropValue("markLine", markLineMap);
        // The raw four counts are used as bar heights; the stacking puts them on top of the helper
        // bases.
        barSeries.setPropValue("data", seriesDatas);
        List<Object> formatterPathList = new ArrayList<>();
        formatterPathList.add("itemStyle");
        formatterPathList.add("normal");
        formatterPathList.add("color");
        // Registering itemStyle.normal.color makes the chart run the colour string as a function
        // instead of using it as a literal colour.
        barSeries.addFuncPath(formatterPathList);
    }

    /**
     * Key for the threshold in the user parameters: a fixed prefix, then the sharecenter and
     * usergroup parameters as given, joined by "#". A missing parameter shows up as "null" in the
     * key.
     */
    private static String getWarningKey(IFormView view) {
        return "scc_taskpool_card_m#" + view.getFormShowParameter().getCustomParam("sharecenter") + "#" + view.getFormShowParameter().getCustomParam("usergroup");
    }

    /**
     * Looks in three places and stops at the first that is not blank. First the warning_key cache
     * of the task-pool card page, found through the parent's page cache, then this view's own page
     * cache, then the stored user parameter.
     */
    private static Integer getWarningValue(IFormView view) {
        String warningStr = null;
        IFormView parentView = view.getParentView();
        if(parentView != null) {
            // The parent page cache maps the card key to the page id of the task-pool card, and
            // the card's view is looked up by that id.
            IFormView taskPoolView = parentView.getView(parentView.getPageCache().get("ssc_subject_card_m#" + CardEnum.TaskPoolCard.getFormId()));
            if(taskPoolView != null) {
                warningStr = taskPoolView.getPageCache().get("warning_key");
            }
        }

        if(StringUtils.isBlank(warningStr)) {
            warningStr = view.getPageCache().get("warning_key");
        }

        if(StringUtils.isBlank(warningStr)) {
            warningStr = UserParameterHelper.getKeyValue(getWarningKey(view));
        }

        String warningValueStr = null;
        if(warningStr != null) {
            // Only the text before the first "#" is the threshold. Example: "120#abc" gives "120".
            warningValueStr = warningStr.split("#")[0];
        }

        // A missing, blank or zero threshold becomes -1, which callers treat as unset. This is
        // also why getSecureStatusFlag never divides by zero. A non-integer value makes parseInt
        // throw.
        return !StringUtils.isBlank(warningValueStr) && Integer.parseInt(warningValueStr) != 0?Integer.parseInt(warningValueStr):-1;
    }
}
