/*
 * Shows the list data as a point-and-line chart through the shared chart base class. It widens the
 * right margin to 10%, flips the x-axis category order with inverse, and builds a line series with
 * 6-pixel points and a thin line on top of the base series colour and hidden labels.
 */
package kd.ssc.task.mobile.template;

import java.util.List;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;

public class PointLineChartListTemplatePlugin extends ChartListTemplatePlugin {


    @Override
    protected void setChartMargin(Chart chart) {
        chart.setMargin(Position.left, "5%");
        chart.setMargin(Position.top, "15%");
        chart.setMargin(Position.right, "10%");
        chart.setMargin(Position.bottom, "6%");
    }

    @Override
    protected Axis setXAxis(Chart chart, String xName, List<ItemModel> resultList) {
        Axis axis = super.setXAxis(chart, xName, resultList);
        // 将其横向翻转
        axis.setPropValue("inverse", Boolean.TRUE);
        return axis;
    }

    @Override
    protected Series createSeries(Chart chart, ListDataModel data) {
        LineSeries series = chart.createLineSeries(data.getSeriesName());
        setSeriesProp(series, data);
        series.setPropValue("symbolSize", 6);
        // 线的样式
        series.setPropValue("lineStyle", M.map().kv("normal", map -> map.kv("width", 1).kv("color", "#276FF5")));
        return series;
    }
}
