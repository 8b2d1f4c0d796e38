// Stand-in for the host platform: a chart control of kind BarChart.
package kd.bos.form.chart;

public class BarChart extends Chart {
}
