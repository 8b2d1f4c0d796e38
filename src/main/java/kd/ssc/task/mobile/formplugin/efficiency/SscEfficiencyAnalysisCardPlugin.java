/*
 * Drives a mobile card that charts completed-task volume and per-person efficiency for a
 * shared-service centre over the last six months or seven days. After data binding, and again
 * whenever the range radio changes, loadEfficiencyData queries completed task history, buckets it
 * by period and returns labels plus one EfficiencyModel per bucket, or null when nothing was
 * found. createTendChart then draws a bar and a line series on two y axes. The load step must run
 * first because it sets xAxisItemNum, which sizes the chart arrays. The first load also caches the
 * latest period's efficiency for the share text, and clicks open a detail form or an explanatory
 * message.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 *
 * Description: 共享中心效能分析卡
 *
 */
public class SscEfficiencyAnalysisCardPlugin extends SscCardTemplatePlugin {

    /**
     * Bucket count of the current range, 6 for months or 7 for days; rewritten on every load and
     * read by createTendChart to size its arrays.
     */
    private int xAxisItemNum;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Switching the range redraws with firstLoad false, so the share value cached on the first
        // load is kept.
        if ("radiogroupfield".equals(e.getProperty().getName())) {
            refreshEfficiencyTend(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are handled in click: detailbtn opens the group distribution form, effictips
        // shows a definition of per-person efficiency.
        this.addClickListeners("detailbtn", "effictips");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("detailbtn".equals(key)) {
            jumpToGroupEfficiencyPage();
        } else if ("effictips".equals(key)) {
            String title = ResManager.loadKDString("人均效能","SscEfficiencyAnalysisCardPlugin_9", "ssc-task-mobile", new Object[0]);
            String msg = ResManager.loadKDString("平均每人已完成的任务量，其中任务量由任务乘以任务量系数得出。","SscEfficiencyAnalysisCardPlugin_6", "ssc-task-mobile", new Object[0]);
            this.showMessage(title, msg);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The centre ID arrives as a string custom parameter; checking it here keeps
        // loadEfficiencyData from failing in Long.parseLong on a missing value.
        String sscIdStr = (String)this.getView().getFormShowParameter().getCustomParam("sharecenter");
        if (sscIdStr == null) {
            // sscid是必填参数
            throw new KDBizException(ResManager.loadKDString("未指定共享中心。","SscEfficiencyAnalysisCardPlugin_0", "ssc-task-mobile", new Object[0]));
        }
        refreshEfficiencyTend(true);
    }

    /**
     * Loading must come before drawing because it sets xAxisItemNum; a null result leaves the
     * chart untouched.
     */
    private void refreshEfficiencyTend(boolean firstLoad) {
        Object[] xAxisAndItems = this.loadEfficiencyData(firstLoad);
        this.createTendChart(xAxisAndItems);
    }

    /**
     * 如果返回null，则表明无需设置图表数据
     *
     * @param firstLoad 是否是第一次加载卡片
     * @return 横坐标标签数组与每项效能数据
     */
    private Object[] loadEfficiencyData(boolean firstLoad) {
        // afterBindData has already rejected a null value; a non-numeric string would throw
        // NumberFormatException here.
        Long sscId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"));
        // 按月(month)或按天
        String dateRange = (String)this.getModel().getValue("radiogroupfield");
        String[] xAxisDateArray;
        String[] dataKeyArray;
        SimpleDateFormat dateFormat;
        Date beginQueryDate;
        Date endQueryDate;
        // Any value other than month, including null, falls back to the seven-day range.
        if ("month".equals(dateRange)) {
            // 过去6个月，每个月第一天
            this.xAxisItemNum = 6;
            xAxisDateArray = new String[this.xAxisItemNum];
            dataKeyArray = new String[this.xAxisItemNum];
            dateFormat = new SimpleDateFormat("M");
            // Example: in August this starts on 1 March, and the end below is 1 September, so the
            // half-open range covers March through August.
            LocalDate firstDayOfPrevious5Month = LocalDate.now().minusMonths(5L).with(TemporalAdjusters.firstDayOfMonth());
            beginQueryDate = CommonUtils.localDate2Date(firstDayOfPrevious5Month);

            endQueryDate = CommonUtils.localDate2Date(LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).plusDays(1L));
            // 横坐标的项目里面的日期标签
            for (int i = 0; i < this.xAxisItemNum; ++i) {
                LocalDate date = firstDayOfPrevious5Month.plusMonths(i);
                // Labels are locale month names, while the key is the month number without
                // padding, such as 3. completetime is formatted the same way when grouping, so
                // keys and groups line up, and six consecutive months never repeat a number.
                xAxisDateArray[i] = date.getMonth().getDisplayName(TextStyle.SHORT, Lang.get().getLocale());
                dataKeyArray[i] = dateFormat.format(CommonUtils.localDate2Date(date));
            }
        } else {
            // 过去7天
            this.xAxisItemNum = 7;
            xAxisDateArray = new String[this.xAxisItemNum];
            dataKeyArray = new String[this.xAxisItemNum];
            dateFormat = new SimpleDateFormat("d");
            LocalDate previous6Day = LocalDate.now().minusDays(6L);
            beginQueryDate = CommonUtils.localDate2Date(previous6Day);
            // The end is the start of tomorrow, so today's tasks fall inside the half-open range.
            endQueryDate = CommonUtils.localDate2Date(LocalDate.now().plusDays(1L));
            // 横坐标的项目里面的日期标签
            for (int i = 0; i < this.xAxisItemNum; ++i) {
                // Day-of-month keys match the d pattern used for grouping, e.g. 9 rather than 09;
                // seven consecutive days never share a day number.
                String date = previous6Day.plusDays(i).getDayOfMonth() + "";
                xAxisDateArray[i] = date;
                dataKeyArray[i] = date;
            }
        }
        // 共享中心、班组过滤条件
        QFilter userFilter = SscEfficiencyAnalysisCardPlugin.userFilter(sscId, (String)this.getView().getFormShowParameter().getCustomParam("usergroup"));
        // Only history rows of pool type 2 that are outside the quality-check sample library and
        // completed within the range are counted.
        QFilter filters = userFilter.and("pooltype", "=", "2").and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK).and("completetime", ">=", beginQueryDate).and("completetime", "<", endQueryDate);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id,personid,usergroup.id,coefficient,completetime", filters.toArray());
        IFormView view = this.getView();
        // The chart area, detail button and popover icon show only when there is data; otherwise a
        // placeholder with range-specific text replaces them.
        if (!tasks.isEmpty()) {
            view.setVisible(Boolean.TRUE, new String[]{"contentflexcore", "detailbtn", "cc_icon_popover"});
            view.setVisible(Boolean.FALSE, new String[]{"defaultflex"});
        } else {
            // 展示无数据占位信息
            view.setVisible(Boolean.FALSE, new String[]{"contentflexcore", "detailbtn", "cc_icon_popover"});
            view.setVisible(Boolean.TRUE, new String[]{"defaultflex"});
            String text = "month".equals(dateRange) ? ResManager.loadKDString("过去6个月暂无已完成的任务","SscEfficiencyAnalysisCardPlugin_10", "ssc-task-mobile", new Object[0]) : ResManager.loadKDString("过去7天暂无已完成的任务","SscEfficiencyAnalysisCardPlugin_11", "ssc-task-mobile", new Object[0]);
            ((Label)view.getControl("defaultlabel")).setText(text);
            // Returning null skips the drawing, the error panel refresh and the share cache.
            return null;
        }
        // 每个横坐标项的数据
        ArrayList<EfficiencyModel> items = new ArrayList<EfficiencyModel>(this.xAxisItemNum);
        // 保留一位小数的零
        BigDecimal zero = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        // 错误条数
        BigDecimal errorCount = BigDecimal.ZERO;
        // 每天的任务列表
        Map<String, List<DynamicObject>> taskGroupByCompleteDate = tasks.stream().collect(Collectors.groupingBy(t1 -> dateFormat.format(t1.getDate("completetime"))));
        // 每天的效能
        for (int i = 0; i < this.xAxisItemNum; ++i) {
            // A key absent from the map means no task finished in that period.
            List<DynamicObject> ts = taskGroupByCompleteDate.get(dataKeyArray[i]);
            if (ts != null && ts.size() > 0) {
                BigDecimal taskCount = zero;
                for(DynamicObject t : ts) {
                    BigDecimal curTask = t.getBigDecimal("coefficient");
                    // Example: coefficients 1.5, 0 and 2.0 count as 1.5, 1 and 2.0, giving 4.5
                    // with one error recorded.
                    if (curTask.compareTo(zero) <= 0) {
                        // 计算任务量时，如果任务量系数不大于0，则默认为1
                        curTask = BigDecimal.ONE;
                        errorCount = errorCount.add(BigDecimal.ONE);
                    }
                    taskCount = taskCount.add(curTask);
                }
                // 人数
                Map<Long, List<DynamicObject>> taskGroupByPerson = ts.stream().collect(Collectors.groupingBy(e -> e.getLong("personid")));
                // Head count is the number of distinct personid values in the bucket; it is at
                // least 1 because the bucket is non-empty, so the division never sees zero.
                int peopleCount = taskGroupByPerson.size();
                // Example: 4.5 from tasks of persons A, A and B is 4.5 divided by 2, which is 2.25
                // and rounds HALF_UP to 2.3.
                BigDecimal efficiency = taskCount.divide(new BigDecimal(peopleCount), 1, RoundingMode.HALF_UP);
                items.add(new EfficiencyModel(taskCount.setScale(1, RoundingMode.HALF_UP), efficiency, peopleCount));
            } else {
                // 当天没有任务
                items.add(new EfficiencyModel(zero, zero, 0));
            }
        }
        // Shows or hides the warning using the total of zero or negative coefficients across all
        // buckets.
        this.refreshErrorCountFP(errorCount);
        // The last item is the current month or today, whichever range was selected at first load;
        // fillSscCardShareParam reads the cached text.
        if (firstLoad) {
            // 本月人均效能数据在分享的时候展示，缓存一下
            this.getPageCache().put("CACHE_SHARE_VALUE", items.get(this.xAxisItemNum - 1).getEfficiency().toString());
        }
        // Index 0 holds the label array and index 1 the item list; createTendChart casts them back
        // in that order.
        return new Object[]{xAxisDateArray, items};
    }

    private void createTendChart(Object[] xAxisAndItems) {
        if (xAxisAndItems == null) {
            return;
        }
        // 加载图表控件
        CustomChart tendChart = (CustomChart)this.getControl("efficiencytendchart");
        // Clears earlier data before the series are rebuilt on each redraw.
        tendChart.clearData();

        // 显示图例
        tendChart.setShowLegend(true);
        // 图例居左
        tendChart.setLegendPropValue("left", "0%");
        // 鼠标点击后，图例不消失
        tendChart.setLegendPropValue("selectedMode", false);
        // 当鼠标移入的时候，显示提示框
        tendChart.setShowTooltip(true);
        // 提示框效果
        tendChart.addTooltip("trigger", "axis");
        // 设置折线数据中的外部数据到formatter中
        String taskStr = ResManager.loadKDString("完成任务量：","SscEfficiencyAnalysisCardPlugin_3","ssc-task-mobile");
        String peopleStr = ResManager.loadKDString("处理人数：","SscEfficiencyAnalysisCardPlugin_5","ssc-task-mobile");
        String efficStr = ResManager.loadKDString("人均效能：","SscEfficiencyAnalysisCardPlugin_4","ssc-task-mobile");
        // The formatter reads value, p and e from the first series item, so every bar item built
        // below must carry those three keys.
        tendChart.addTooltip("formatter", "function(i) {var d = i[0].data;return '" + taskStr + "' + d.value.toFixed(1) + '<br />" + peopleStr + "' + d.p + '<br />" + efficStr + "' +  d.e.toFixed(1);}");
        List<Object> toolTipFuncPath = new ArrayList<Object>();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        // The path names where the formatter sits in the chart options; the two y axis formatters
        // are registered the same way with indices 0 and 1.
        tendChart.addFuncPath(toolTipFuncPath);
        // 图形位置
        tendChart.setMargin(Position.left, "4%");
        tendChart.setMargin(Position.right, "4%");

        // 柱形图
        String taskSeriesName = ResManager.loadKDString("完成任务量", "SscEfficiencyAnalysisCardPlugin_8", "ssc-task-mobile");
        // Axes are matched by creation order: the bar uses yAxisIndex 0, the task axis created
        // first, and the line uses index 1, the efficiency axis.
        BarSeries barSeries = tendChart.createBarSeries(taskSeriesName);
        // 使用第一个y轴
        barSeries.setPropValue("yAxisIndex", 0);
        // 柱形图宽度
        barSeries.setPropValue("barWidth", 18);
        barSeries.setPropValue("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", "#276FF5")));
        barSeries.setPropValue("label", Collections.singletonMap("show", false));
        String efficSeriesName = ResManager.loadKDString("人均效能", "SscEfficiencyAnalysisCardPlugin_9", "ssc-task-mobile");
        // 折线图
        LineSeries lineSeries = tendChart.createLineSeries(efficSeriesName);
        // 使用第二个y轴
        lineSeries.setPropValue("yAxisIndex", 1);
        lineSeries.setPropValue("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", "#38E47A")));
        // Both arrays are sized by xAxisItemNum, which equals the number of items returned by the
        // load step.
        HashMap[] barData = new HashMap[this.xAxisItemNum];
        Number[] lineData = new Number[this.xAxisItemNum];
        // 任务量最大值
        BigDecimal maxTask = BigDecimal.ZERO;
        // 人均效能最大值
        BigDecimal maxEfficiency = BigDecimal.ZERO;
        ArrayList<EfficiencyModel> items = (ArrayList<EfficiencyModel>)xAxisAndItems[1];
        for (int i = 0; i < items.size(); ++i) {
            EfficiencyModel model = items.get(i);
            BigDecimal curEfficiency = model.getEfficiency();
            BigDecimal curTask = model.getTaskOfDate();
            HashMap<String, Object> barItem = new HashMap<String, Object>();
            // Bars hold the whole record so the tooltip can show head count and efficiency next to
            // the volume, while the line needs only the efficiency.
            barItem.put("value", curTask);
            barItem.put("e", curEfficiency);
            barItem.put("p", model.getPeopleCount());
            barData[i] = barItem;
            lineData[i] = curEfficiency;
            // Both maxima start at zero, so when every period is zero both axes get max 0 and
            // interval 0.0.
            if (curTask.compareTo(maxTask) > 0) {
                maxTask = curTask;
            }
            if (curEfficiency.compareTo(maxEfficiency) > 0) {
                maxEfficiency = curEfficiency;
            }
        }
        barSeries.setPropValue("data", barData);
        lineSeries.setPropValue("data", lineData);
        // x轴
        Axis xAxis = tendChart.createXAxis(null, AxisType.category);
        // 不显示x轴刻度
        xAxis.setPropValue("axisTick", Collections.singletonMap("show", false));
        // 不显示x轴线
        xAxis.setPropValue("axisLine", Collections.singletonMap("show", false));
        // x轴标签颜色
        xAxis.setPropValue("axisLabel", Collections.singletonMap("color", "#999999"));
        // Labels follow the same order as the bar and line data, oldest period first.
        xAxis.setPropValue("data", xAxisAndItems[0]);
        // y轴均分4份
        BigDecimal splitNum = new BigDecimal("4");
        // y轴1 - 任务量
        Axis yAxis1 = tendChart.createYAxis(taskSeriesName, AxisType.value);
        // 不显示y轴刻度
        yAxis1.setPropValue("axisTick", Collections.singletonMap("show", false));
        // 不显示刻度轴线
        yAxis1.setPropValue("axisLine", Collections.singletonMap("show", false));
        // y轴标签颜色
        yAxis1.setPropValue("axisLabel", Collections.singletonMap("color", "#999999"));
        // 不显示分割线
        yAxis1.setPropValue("splitLine", Collections.singletonMap("show", false));
        BigDecimal fitMaxTask = EfficiencyHelper.calcFitMaxValue(maxTask);
        yAxis1.setPropValue("max", fitMaxTask);
        // Example: a peak of 23.4 gives a max of 30 and an interval of 7.5, so four equal bands.
        yAxis1.setPropValue("interval", fitMaxTask.divide(splitNum, 1, RoundingMode.HALF_UP));
        // This axisLabel map repeats the colour and adds a formatter that shows one decimal place.
        yAxis1.setPropValue("axisLabel", M.map("color", "#999999").kv("formatter", "function(v, i) {return v.toFixed(1)}"));
        List<Object> yAxisLabelFuncPath0 = new ArrayList<Object>();
        yAxisLabelFuncPath0.add("yAxis");
        yAxisLabelFuncPath0.add("0");
        yAxisLabelFuncPath0.add("axisLabel");
        yAxisLabelFuncPath0.add("formatter");
        tendChart.addFuncPath(yAxisLabelFuncPath0);
        // y轴2 - 人均效能
        Axis yAxis2 = tendChart.createYAxis(efficSeriesName, AxisType.value);
        // 不显示y轴刻度
        yAxis2.setPropValue("axisTick", Collections.singletonMap("show", false));
        // 不显示刻度轴线
        yAxis2.setPropValue("axisLine", Collections.singletonMap("show", false));
        // y轴标签颜色
        yAxis2.setPropValue("axisLabel", Collections.singletonMap("color", "#999999"));
        // Only the efficiency axis draws split lines, and they are dotted, so the grid comes from
        // one axis.
        yAxis2.setPropValue("splitLine", Collections.singletonMap("lineStyle", Collections.singletonMap("type", "dotted")));
        BigDecimal fitMaxEfficiency = EfficiencyHelper.calcFitMaxValue(maxEfficiency);
        yAxis2.setPropValue("max", fitMaxEfficiency);
        // Example: a peak efficiency of 2.3 rounds up to 10, giving an interval of 2.5.
        yAxis2.setPropValue("interval", fitMaxEfficiency.divide(splitNum, 1, RoundingMode.HALF_UP));
        yAxis2.setPropValue("axisLabel", M.map("color", "#999999").kv("formatter", "function(v, i) {return v.toFixed(1)}"));
        List<Object> yAxisLabelFuncPath1 = new ArrayList<Object>();
        yAxisLabelFuncPath1.add("yAxis");
        yAxisLabelFuncPath1.add("1");
        yAxisLabelFuncPath1.add("axisLabel");
        yAxisLabelFuncPath1.add("formatter");
        tendChart.addFuncPath(yAxisLabelFuncPath1);

        tendChart.refresh();
    }

    /**
     * Restricts by centre, and also by user group unless the group parameter is null, empty or -1,
     * which all mean the whole centre; a non-numeric group string throws in Long.valueOf.
     */
    private static QFilter userFilter(Long sscid, String usergroup) {
        QFilter userFilter = new QFilter("sscid", "=", sscid);
        if (usergroup != null && !"".equals(usergroup) && !"-1".equals(usergroup)) {
            return userFilter.and("usergroup.id", "=", Long.valueOf(usergroup));
        }
        return userFilter;
    }

    /**
     * Opens the group distribution form as a floating page and passes on the same centre and group
     * parameters, so it shows the same scope.
     */
    private void jumpToGroupEfficiencyPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_effic_group_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(ResManager.loadKDString("人均效能分布","SscEfficiencyAnalysisCardPlugin_1", "ssc-task-mobile", new Object[0]));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("sharecenter", formShowParameter.getCustomParam("sharecenter"));
        parameter.setCustomParam("usergroup", formShowParameter.getCustomParam("usergroup"));
        this.getView().showForm(parameter);
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.EfficiencyTrendCard.getCaption());
        // Holds the value cached on first load. It is absent if that load found no tasks in the
        // six months, so this month's efficiency is 0.0.
        String shareValue = this.getPageCache().get("CACHE_SHARE_VALUE");
        // Example: a cached 2.3 yields the efficiency label followed by 2.3; content and
        // cellContent get the same string.
        String content = String.format(ResManager.loadKDString("本月人均效能：%s","SscEfficiencyAnalysisCardPlugin_2", "ssc-task-mobile", new Object[0]), shareValue == null ? "0.0" : shareValue);
        args.put("content", content);
        args.put("cellContent", content);
    }

    private void showMessage(String title, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>(5);
        // Sent as a showConfirm client action with the default confirm type and the None button
        // option.
        map.put("confirmType", ConfirmTypes.Default.getValue());
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("msg", msg);
        map.put("title", title);
        ((AbstractFormView)this.getView()).getClientProxy().addAction("showConfirm", map);
    }

    private void refreshErrorCountFP(BigDecimal errorCount) {
        // The panel is hidden again when a later load counts no errors, so it reflects the latest
        // load that found tasks.
        if (errorCount.compareTo(BigDecimal.ZERO) > 0) {
            String label = ResManager.loadKDString("%s条任务获取任务量系数失败，默认为标准系数1.00。", "SscEfficiencyAnalysisCardPlugin_12", "ssc-task-mobile");
            ((Label)this.getControl("errorcountlabel")).setText(String.format(label, errorCount));
            this.getView().setVisible(Boolean.TRUE, new String[]{"errorcountfp"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"errorcountfp"});
        }
    }

}
