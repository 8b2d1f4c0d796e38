// Stand-in for the host platform: a line series.
package kd.bos.form.chart;

public class LineSeries extends Series {
    LineSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }
}
