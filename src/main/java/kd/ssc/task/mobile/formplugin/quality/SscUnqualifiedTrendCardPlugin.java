/*
 * Charts the quality-check unqualified ratio for the last six calendar months on a mobile card.
 * When new data is created, showChart loads six monthly results from
 * SscUnqualifiedTrendDataHelper, caches the current month's ratio text, and builds a point-line
 * chart with axes, a ratio series, an optional dashed warning line and a tip label. The warning
 * value is stored through UserParameterHelper under a key built from form id, centre id and user
 * group. The warning button opens SscWarningValueRatioPlugin, and closedCallBack saves the
 * returned value, logs it and refreshes the view.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.formplugin.warn.SscWarningValueRatioPlugin;
import kd.ssc.task.mobile.formplugin.warn.WarnValueModel;
import kd.ssc.task.mobile.formplugin.warn.WarnkeyModel;
import kd.ssc.task.mobile.utils.CastUtils;
import kd.ssc.task.mobile.utils.OperationLogUtil;

/**    
* @Description: 不合格率趋势卡片
*/
public class SscUnqualifiedTrendCardPlugin extends SscCardTemplatePlugin {

    public static final String FORMID = "ssc_unqualified_trend_m";
    private final static String CTRL_BTN_UTREND_WARNVAL = "btn_utrend_warnval";
    private final static String CTRL_POINTLINECHARTAP_UTREND = "pointlinechartap_utrend";
    /**
     * Label that lists the months without data when only some months lack it.
     */
    private static final String CTRL_LABELAPTIP_UT = "labelaptiput";

    /**
     * Action id that links the dialog opened in btnSetWarningValue to its handling in
     * closedCallBack.
     */
    private static final String ACTIONID_WARNING_VALUE = "ACTIONID_WARNING_VALUE";
    
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CTRL_BTN_UTREND_WARNVAL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The chart is built here, so the card shows its six months as soon as its model is
        // created.
        showChart();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String optKey = control.getKey();
        // Only the warning-value button is handled here; other clicks are left to the parent
        // class.
        if (StringUtils.equals(CTRL_BTN_UTREND_WARNVAL, optKey)) {
            btnSetWarningValue();
        }
    }
    private void btnSetWarningValue() {
        // The stored warning text is parsed so the dialog opens prefilled with the current value
        // and notice.
        String warnningValue = UserParameterHelper.getWarnningValue(getWarningKey().textkey());
        WarnValueModel warningValueModel = WarnValueModel.parse(warnningValue);
        SscWarningValueRatioPlugin.jumpMeBy(this, ACTIONID_WARNING_VALUE, warningValueModel.getWarningValue(), warningValueModel.getWarningNotice());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other callbacks, and a dialog closed without return data, are ignored.
        if (ACTIONID_WARNING_VALUE.equals(actionId) && closedCallBackEvent.getReturnData()!=null) {
            Map<String,String> returnDataMap = CastUtils.cast(closedCallBackEvent.getReturnData());
            // Starts from the stored model and overwrites only value and notice with the dialog's
            // returned keys before saving.
            String warnningValue = UserParameterHelper.getWarnningValue(getWarningKey().textkey());
            WarnValueModel valueModel = WarnValueModel.parse(warnningValue);
            String key_warning_value = returnDataMap.get("key_warning_value");
            valueModel.setWarningValue(key_warning_value);
            valueModel.setWarningNotice(returnDataMap.get("key_warning_notice"));
            // A value outside 0..100 ends the handler without saving, logging or refreshing; for
            // example 120 is dropped while 100 is stored.
            long value = Long.parseLong(valueModel.getWarningValue());
            if(value < 0 || value > 100){
                return;
            }

            UserParameterHelper.saveWarningValue(getWarningKey().textkey(), valueModel.textValue());
            OperationLogUtil.log(ResManager.loadKDString("设置不合格率预警值", "SscUnqualifiedTrendCardPlugin_8", "ssc-task-mobile", new Object[0])
                    , ResManager.loadKDString("设置不合格率预警值成功。", "SscUnqualifiedTrendCardPlugin_9", "ssc-task-mobile", new Object[0]),FORMID);

            refreshAfterResetWarningValue();
        }
    }
    private void refreshAfterResetWarningValue(){
        IFormView view = this.getView();
        // Runs the refresh operation, then sends the view's pending actions to the client.
        view.invokeOperation("refresh");
        this.getView().sendFormAction(view);
    }

    private void showChart() {
        Long sscid = getSscid();
        Long usergroup = getUsergroup();
        // Example: today 15 June gives 15 January, then 1 January; the helper returns January to
        // June, six entries, so index 5 below is the current month.
        LocalDate startDate = LocalDate.now().minusMonths(5).with(TemporalAdjusters.firstDayOfMonth());
        List<UnqualifiedCountResult> results = SscUnqualifiedTrendDataHelper.getData(sscid, usergroup, startDate);

        // 设置分指标传递值
        UnqualifiedCountResult result = results.get(5);
        // Stores the current month's ratio as percent text in the page cache under
        // CACHE_SHARE_VALUE.
        getPageCache().put("CACHE_SHARE_VALUE", result.unqualifiedRatiotextPercent());

        setPanelData(results);
    }

    private void setPanelData(List<UnqualifiedCountResult> results) {
        PointLineChart chart = this.initPointLineChart();
        setXAxis(chart, results);

        // Null when no warning value is stored; then neither the warning series nor the markLine
        // is drawn.
        Integer warningV = getWarningValue();

        // 最大值很小时固定Y轴刻度
        BigDecimal fixMaxValue = getFixMaxValue(results, warningV);
        setYAxis(chart, fixMaxValue);

        // Registers the y-axis label formatter path on the chart.
        chart.addFuncPath(M.arraylist("yAxis", 0, "axisLabel", "formatter"));

        // 折线
        LineSeries series = createSeries(chart, warningV);

        // 预警值
        if (warningV != null && warningV > 0) {
            // Extra series with no symbol and a transparent line that holds only the warning
            // value, so it draws no visible line of its own.
            LineSeries warningLineSeries = chart.createLineSeries("line");
            warningLineSeries.setPropValue("symbol", "none");
            warningLineSeries.setLineColor("rgba(255,255,255,0)");
            warningLineSeries.setPropValue("data", M.arraylist(warningV));
        }

        // Ratio to percent with one decimal, HALF_UP: 0.12345 becomes 12.3; a null ratio stays
        // null so the list keeps one entry per x-axis label.
        List<BigDecimal> list = results.stream().map(result -> {
            BigDecimal bigDecimal = result.unqualifiedRatio();
            if (bigDecimal != null) {
                return bigDecimal.multiply(new BigDecimal("100")).setScale(1, RoundingMode.HALF_UP);
            }
            return null;
        }).collect(Collectors.toList());

        series.setPropValue("data", list);
        setTipPanel(results);
        // Pushes the configured chart to the client.
        this.getView().updateView();
    }

    // 要显示的提示语
    private void setTipPanel(List<UnqualifiedCountResult> results) {
        // Three cases: every month has data, no month has data, or some months lack data.
        List<UnqualifiedCountResult> emptyList = results.stream().filter(result -> result.unqualifiedRatio() == null).collect(Collectors.toList());
        if (emptyList.size() == 0) {
            setPropDataTag(results.size());
        } else if (emptyList.size() == results.size()) {
            // No month has data: the data tag is zero and a no-data view replaces the chart
            // message.
            this.setPropDataTag(0);
            this.setNoDataView(ResManager.loadKDString("过去6个月未发现已完成的质检任务", "SscUnqualifiedTrendCardPlugin_2", "ssc-task-mobile", new Object[0]));
        } else {
            // Some months lack data: the tag counts the months that have it, and the label names
            // the empty months joined with "、", such as "Jan、Mar".
            this.setPropDataTag(results.size() - emptyList.size());

            String xnamejoining = emptyList.stream()
                    .map(UnqualifiedCountResult::getXnames)
                    .collect(Collectors.joining("、"));

            Label label_tip = this.getControl(CTRL_LABELAPTIP_UT);
            label_tip.setText(String.format(ResManager.loadKDString("%s未发现已完成的质检任务。", "SscUnqualifiedTrendCardPlugin_0", "ssc-task-mobile", new Object[0]), xnamejoining));
        }
    }

    private static void setXAxis(PointLineChart chart, List<UnqualifiedCountResult> results) {
        // Category axis with one label per result, in list order, so labels line up with the
        // series values.
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setPropValue("boundaryGap", Boolean.FALSE);
        xAxis.setPropValue("axisLine", M.map().kv("lineStyle", map -> map.kv("color", "#E5E5E5").kv("width", 1)));

        xAxis.setPropValue("axisLabel", M.map().kv("color", "#999").kv("fontSize", 12));

        List<Map<String, Object>> dataList = results.stream()
                .map(result -> M.map()
                        .kv("value", result.getXnames())
                        .kv("textStyle", M.map("fontSize", 12)))
                .collect(Collectors.toList());

        xAxis.setPropValue("data", dataList);
    }

    /**
     * Example: ratios 0.001 and 0.002 become 0.1 and 0.2 percent, max 0.2, no warning value, so
     * 0.4 is returned; a warning value of 5 makes the max 5 and returns null. Null ratios count as
     * 0, and an empty list gives 100, so null.
     */
    protected BigDecimal getFixMaxValue(List<UnqualifiedCountResult> items, Integer warningV) {
        double maxV = items.stream().mapToDouble(value -> {
            BigDecimal bigDecimal = value.unqualifiedRatio();
            if (bigDecimal != null) {
                return bigDecimal.multiply(new BigDecimal("100")).setScale(1, RoundingMode.HALF_UP).doubleValue();
            } else {
                return 0;
            }
        }).max().orElse(100);

        // The warning value counts toward the maximum so the mark line stays inside the fixed
        // range.
        maxV = Math.max(maxV, warningV == null ? 0 : warningV);
        if (maxV <= 0.4) {
            return new BigDecimal("0.4");
        } else {
            return null;
        }
    }

    private void setYAxis(PointLineChart chart, BigDecimal fixMaxValue) {
        Axis yAxis = chart.createYAxis(ResManager.loadKDString("质检不合格率(%)","SscUnqualifiedTrendCardPlugin_4","ssc-task-mobile", new Object[0]), AxisType.value);
        if (fixMaxValue != null) {
            yAxis.setPropValue("max", fixMaxValue);
            // Interval is max divided by 4 at one decimal: 0.4 gives 0.1, so ticks 0, 0.1, 0.2,
            // 0.3, 0.4.
            yAxis.setPropValue("interval", fixMaxValue.divide(new BigDecimal(4), 1, RoundingMode.HALF_UP));
        }

        yAxis.setPropValue("nameLocation", "end");
        yAxis.setPropValue("nameTextStyle", M.map().kv("color", "#999").kv("fontSize", 12).kv("align", "left").list("padding", 0, 0, 0, -10));

        yAxis.setPropValue("axisLine", M.map("show", false));
        yAxis.setPropValue("type", "value");
        yAxis.setPropValue("axisLabel", M.map().kv("color", "#999").kv("fontSize", 12));
        yAxis.setPropValue("splitLine", M.map().kv("lineStyle", map -> map.kv("type", "dashed").kv("color", "#e5e5e5")));
        yAxis.setPropValue("axisTick", M.map("show", false));
    }

    private LineSeries createSeries(PointLineChart chart, Integer warningV) {
        LineSeries series = chart.createLineSeries(ResManager.loadKDString("不合格率", "SscUnqualifiedTrendCardPlugin_5", "ssc-task-mobile", new Object[0]));
        series.setPropValue("symbolSize", 6);
        series.setPropValue("lineStyle", M.map().kv("normal", map -> map.kv("width", 1).kv("color", "#276FF5")));
        series.setPropValue("itemStyle", M.map().kv("normal", map -> map.kv("color", "rgba(10,154,255,1)")));
        series.setPropValue("label", M.map().kv("normal", map -> map
                .kv("show", false)
                .kv("position", "top")
                .kv("fontSize", 12)
                .kv("distance", 20)
                .kv("fontWeight", "12")
                .kv("color", "rgba(10,154,255,1)")));

        // A positive warning value adds a dashed orange mark line at that y value, labelled at its
        // end with text such as "30%".
        if (warningV != null && warningV > 0) {
            String text = warningV + "%";
            series.setPropValue("markLine", M.map()
                    .kv("lineStyle", map -> map
                            .kv("normal", map1 -> map1
                                    .kv("type", "dashed")
                                    .kv("color", "rgba(255,153,28,1)")))
                    .kv("label", map -> map
                            .kv("normal", map1 -> map1
                                    .kv("position", "end")
                                    .kv("formatter", text)))
                    .list("data", M.map()
                            .kv("yAxis", warningV)
                            .kv("symbol", "none"))
                    .kv("silent", "true"));

            // Registers the mark line label formatter path, matching the formatter text set above.
            series.addFuncPath(M.arraylist("markLine", "label", "normal", "formatter"));
        } else {
            // Clears any mark line when no positive warning value exists.
            series.setPropValue("markLine", null);
        }

        return series;
    }

    private Integer getWarningValue() {
        String text = UserParameterHelper.getWarnningValue(getWarningKey().textkey());
        WarnValueModel valueModel = WarnValueModel.parse(text);
        String warningValue = valueModel.getWarningValue();
        // Blank stored value gives null; otherwise the text is parsed as an integer percent.
        return StringUtils.isBlank(warningValue) ? null : Integer.parseInt(warningValue);
    }

    private PointLineChart initPointLineChart() {
        PointLineChart chart = this.getControl(CTRL_POINTLINECHARTAP_UTREND);
        chart.clearData();
        chart.setShowTooltip(true);
        chart.addTooltip("trigger", "axis");
        chart.addTooltip("formatter", "function(item) {if(item[0].value===undefined){return '-'}else{ return item[0].value.toFixed(1)+'%';} }");
        // Registers the tooltip formatter path alongside the function string set above.
        chart.addFuncPath(M.arraylist("tooltip", "formatter"));

        chart.setShowLegend(false);
        chart.setLegendPropValue("selectedMode", Boolean.FALSE);
        chart.setMargin(Position.left, "5%");
        chart.setMargin(Position.top, "12%");
        chart.setMargin(Position.right, "12%");
        chart.setMargin(Position.bottom, "5%");

        return chart;
    }
    private WarnkeyModel getWarningKey(){
        // Key combines form id, centre id and user group, so each centre and group combination has
        // its own stored warning value.
        return new WarnkeyModel(FORMID,getSscid(),getUsergroup());
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.UnqualifiedTrendCard.getCaption());
        // Share content fills the current month ratio into the "本月不合格率：%s" format and is used for
        // both content and cellContent.
        String content = getShareContent(ResManager.loadKDString("本月不合格率：%s", "SscUnqualifiedTrendCardPlugin_7", "ssc-task-mobile", new Object[0]));
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    protected void onlyRead() {
        super.onlyRead();
        // In read-only mode the warning-value button is hidden, so the value cannot be changed
        // from this card.
        this.getView().setVisible(Boolean.FALSE, new String[]{CTRL_BTN_UTREND_WARNVAL});
    }
}
