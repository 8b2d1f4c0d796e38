// Stand-in for the host platform: a chart control of kind PointLineChart.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
}
