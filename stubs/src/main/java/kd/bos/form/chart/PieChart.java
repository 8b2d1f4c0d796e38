// Stand-in for the host platform: a chart control of kind PieChart.
package kd.bos.form.chart;

public class PieChart extends Chart {
}
