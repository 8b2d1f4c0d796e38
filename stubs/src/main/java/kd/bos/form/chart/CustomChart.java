// Stand-in for the host platform: a chart control of kind CustomChart.
package kd.bos.form.chart;

public class CustomChart extends Chart {
}
