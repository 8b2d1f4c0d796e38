// Stand-in for the host platform: a bar series.
package kd.bos.form.chart;

public class BarSeries extends Series {
    BarSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }
}
