// Stand-in for the host platform: a chart; it keeps its series, axes and options and prints each change.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private Axis xAxis;
    private Axis yAxis;

    @Override
    protected void print(String change) {
        super.print(change);
    }

    private void option(String key, Object value) {
        options.put(key, value);
        print(key + "=" + value);
    }

    public void clearData() {
        series.clear();
        options.clear();
        xAxis = null;
        yAxis = null;
        print("cleared");
    }

    public void setMargin(Position position, String margin) {
        option("margin." + position, margin);
    }

    public void setShowLegend(boolean show) {
        option("legend", show);
    }

    public void setLegendPropValue(String key, Object value) {
        option("legend." + key, value);
    }

    public void setShowTooltip(boolean show) {
        option("tooltip", show);
    }

    public void addTooltip(String key, Object value) {
        option("tooltip." + key, value);
    }

    public void addFuncPath(List<Object> path) {
        print("function at " + path);
    }

    public Axis createXAxis(String name) {
        return createXAxis(name, AxisType.category);
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(this, "xAxis");
        print("xAxis " + name + " " + type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(this, "yAxis");
        print("yAxis " + name + " " + type);
        return yAxis;
    }

    private <S extends Series> S add(S one) {
        series.add(one);
        print("series " + one.getName());
        return one;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(this, name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(this, name));
    }

    public PieSeries createPieSeries(String name) {
        return add(new PieSeries(this, name));
    }

    /**
     * This only prints the series count; the platform sends the chart's series, axes and options
     * to the client.
     */
    public void refresh() {
        print("refreshed with " + series.size() + " series");
    }

    public List<Series> getSeries() {
        return series;
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }
}
