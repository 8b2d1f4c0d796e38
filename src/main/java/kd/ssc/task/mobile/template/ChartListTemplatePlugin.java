/*
 * Builds a category-and-value chart for a list template from a ListDataModel, the shared base for
 * the bar and line variants. setChart keeps at most the chart limit of items, then styles margins,
 * legend, tooltip and both axes, asks the subclass for its series through createSeries, and fills
 * that series with the item values before refreshing. Subclasses can override single steps such as
 * margins, axis styling or x-label text while keeping this order.
 */
package kd.ssc.task.mobile.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;

public abstract class ChartListTemplatePlugin extends AbstractListTemplatePlugin {
    protected static final String CTRL_CHART_AP = "echartap";

    protected abstract Series createSeries(Chart chart, ListDataModel data);

    @Override
    protected void setChart(ListDataModel data) {
        // Both the x-axis categories and the series values come from this same trimmed list, so
        // value i always lines up with category i.
        List<ItemModel> models = data.getDatas().stream().limit(data.getChartLimit()).collect(Collectors.toList());
        // When no item has a value, including when the list is empty, the data tag is set to 1 and
        // no chart is built.
        if (allEmpty(models)) {
            setPropDataTag(1);
            return;
        }
        Chart chart = getChart();
        setChartMargin(chart);
        setLegend(chart, data);
        setTooltip(chart, data.getTooltipFormatter());
        setXAxis(chart, data.getxName(), models);
        setYAxis(chart, data.getyName(), data.getyAxisLineFormatter(), models);
        Series series = createSeries(chart, data);
        List<BigDecimal> list = models.stream().map(ItemModel::getValue).collect(Collectors.toList());
        series.setPropValue("data", list);
        chart.refresh();
    }

    protected boolean allEmpty(List<ItemModel> models) {
        for (ItemModel model : models) {
            if (model.getValue() != null) {//只要有一个不为空
                return false;
            }
        }
        return true;
    }


    protected Chart getChart() {
        // Clearing first keeps series and axes from an earlier load from piling up on the same
        // control.
        Chart chart = getControl(CTRL_CHART_AP);
        chart.clearData();
        return chart;
    }

    /**
     * 设置边距
     *
     * @param chart 图
     */
    protected void setChartMargin(Chart chart) {
        chart.setMargin(Position.left, "5%");
        chart.setMargin(Position.top, "15%");
        chart.setMargin(Position.right, "6%");
        chart.setMargin(Position.bottom, "6%");
    }

    /**
     * 设置图例
     *
     * @param chart 图
     * @param data  图数据
     */
    protected void setLegend(Chart chart, ListDataModel data) {
        chart.setShowLegend(false);
        chart.setLegendPropValue("selectedMode", Boolean.FALSE);
    }

    /**
     * 设置tootip
     *
     * @param chart            图
     * @param tooltipFormatter 格式化表达式
     */
    protected void setTooltip(Chart chart, String tooltipFormatter) {
        // A null formatter turns tooltips off entirely rather than showing them with default text.
        if (tooltipFormatter == null) {
            chart.setShowTooltip(false);
        } else {
            chart.setShowTooltip(true);
            chart.addTooltip("trigger", "axis");
            chart.addTooltip("formatter", tooltipFormatter);
            // Registers the tooltip formatter path through addFuncPath, the same call used for
            // every formatter in these chart files.
            chart.addFuncPath(M.arraylist("tooltip", "formatter"));
        }
    }

    /**
     * 图设置x轴
     *
     * @param chart      图
     * @param xName      标题
     * @param resultList 数据行
     */
    protected Axis setXAxis(Chart chart, String xName, List<ItemModel> resultList) {
        Axis axis = chart.createXAxis(xName, AxisType.category);
        // x轴刻度值输出，并倾斜-30角度
        axis.setPropValue("axisLabel", M.map().kv("interval", 0).kv("rotate", -30).kv("color", "#999999"));
        axis.setPropValue("axisTick", M.map("show", Boolean.FALSE));
        axis.setPropValue("axisLine", M.map().kv("show", Boolean.FALSE)
                .kv("lineStyle", map -> map.kv("color", "#999").kv("width", 1)));
        // Each category label passes through disposeXaxisValue, so subclasses can reshape the text
        // without rebuilding the axis.
        List<Map<String, Object>> collect = resultList.stream().map(result -> M.map()
                .kv("value", disposeXaxisValue(result.getItemname())).kv("textStyle", M.map("fontSize", 12)))
                .collect(Collectors.toList());
        axis.setPropValue("data", collect);
        return axis;
    }

    protected Object disposeXaxisValue(String value) {
        return value;
    }

    /**
     * Returns a fixed axis top only for small data: null values count as 0 and an empty list
     * counts as 1, which gives null. For values 0.1 and 0.3 the maximum is 0.3, so the result is
     * 0.4; anything above 0.4 returns null and the axis scales itself.
     */
    protected BigDecimal getFixMaxValue(List<ItemModel> resultList) {
        double maxV = resultList.stream().mapToDouble(value -> value.getValue() == null ? 0.0 : value.getValue().doubleValue())
                .max().orElse(1d);
        if (maxV <= 0.4) {
            return new BigDecimal("0.4");
        }
        return null;
    }

    /**
     * 图设置y轴
     *
     * @param chart              图
     * @param yName              标题
     * @param yAxisLineFormatter y轴表達式
     * @param resultList         数据行
     */
    protected Axis setYAxis(Chart chart, String yName, String yAxisLineFormatter, List<ItemModel> resultList) {
        Axis yAxis = chart.createYAxis(yName, AxisType.value);
        BigDecimal fixMaxValue = getFixMaxValue(resultList);
        if (fixMaxValue != null) {
            yAxis.setPropValue("max", fixMaxValue);
            // With the fixed top of 0.4, the interval is 0.4 / 4 = 0.1 at one decimal, giving four
            // grid steps.
            yAxis.setPropValue("interval", fixMaxValue.divide(new BigDecimal(4), 1, RoundingMode.HALF_UP));
        }
        yAxis.setPropValue("nameLocation", "end");
        yAxis.setPropValue("nameTextStyle", M.map().kv("color", "#999").kv("fontSize", 12).kv("align", "left")
                .list("padding", 0, 0, 0, -10));
        yAxis.setPropValue("type", "value");
        yAxis.setPropValue("axisLabel", M.map().kv("color", "#999").kv("fontSize", 12).kv("formatter", yAxisLineFormatter));
        // The path uses index 0, so this formatter applies only to the first y axis created on the
        // chart.
        chart.addFuncPath(M.arraylist("yAxis", 0, "axisLabel", "formatter"));
        yAxis.setPropValue("splitLine", M.map().kv("lineStyle", map -> map.kv("type", "dashed").kv("color", "#e8e8e8")));
        yAxis.setPropValue("axisLine", M.map("show", Boolean.FALSE));
        yAxis.setPropValue("axisTick", M.map("show", Boolean.FALSE));
        return yAxis;
    }

    /**
     * Shared series styling that subclasses call from createSeries: a single item colour and
     * hidden labels.
     */
    protected void setSeriesProp(Series series, ListDataModel cardAffairs) {
        series.setPropValue("itemStyle", M.map().kv("normal", map -> map.kv("color", "rgba(10,154,255,1)")));
        series.setPropValue("label", M.map().kv("normal", map -> map.kv("show", Boolean.FALSE)));
    }
}
