/*
 * Draws a pie chart and a legend of label pairs from a ListDataModel. The first three items each
 * get their own slice and legend row. Any items after those are added up into one "other" slice,
 * and its legend row shows that sum as a percentage of the total of all values. Tooltip and the
 * built-in legend are turned off, so the Label controls act as the legend.
 */
package kd.ssc.task.mobile.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;

public class PieChartListTemplatePlugin extends AbstractListTemplatePlugin {

    protected static final String CTRL_CHART_AP = "piechartap";

    /**
     * The first three colours go to the leading items in order, and the fourth is kept for the
     * combined "other" slice.
     */
    protected static final String[] COLORS_PIECHARTS = {"#276FF5", "#26C9C3", "#95DE64", "#FFC53D"};


    @Override
    protected void setChart(ListDataModel data) {
        Chart pieChart = initChart();
        createSeries(pieChart, data);
        createLegend(data.getDatas());
        pieChart.refresh();
    }


    protected Chart initChart() {
        Chart chart = getControl(CTRL_CHART_AP);
        chart.clearData();
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        return chart;
    }

    protected void createSeries(Chart pieChart, ListDataModel dataModel) {
        PieSeries series = pieChart.createPieSeries("piechart");
        ArrayList<Object> data = new ArrayList<>();
        List<ItemModel> result = dataModel.getDatas();
        // Caps individual slices at three; a list with three items or fewer gives no "other"
        // slice.
        int n = Math.min(result.size(), 3);
        for (int i = 0; i < n; i++) {
            ItemModel itemModel = result.get(i);
            int finalI = i;
            data.add(M.map().kv("name", itemModel.getItemname()).kv("value", itemModel.getValue())
                    .kv("itemStyle", map -> map.kv("normal", M.map("color", COLORS_PIECHARTS[finalI % COLORS_PIECHARTS.length]))));
        }
        if (result.size() > 3) {// 收集其他项合并  length > 3
            // 收集其他项
            BigDecimal totalValue = BigDecimal.ZERO;
            for (int i = 3; i < result.size(); i++) {
                // Values from the fourth item on are summed, so for values 5, 3, 2, 6, 4 the
                // slices are 5, 3, 2 and other = 10.
                totalValue = totalValue.add(result.get(i).getValue());
            }
            String text = ResManager.loadKDString("其他", "PieChartListTemplatePlugin_0", "ssc-task-mobile");
            data.add(M.map().kv("name", text).kv("value", totalValue)
                    .kv("itemStyle", M.map("normal", M.map("color", COLORS_PIECHARTS[3]))));
        }
        series.setPropValue("data", data);
        // A label is added only when label text is set; it uses rich text styles a and b and sits
        // at the centre of the pie.
        if (StringUtils.isNotBlank(dataModel.getLabelText())) {
            series.setPropValue("label", M.map().kv("normal", map -> map.kv("formatter", dataModel.getLabelText())
                    .kv("rich", map1 -> map1.kv("a", map2 -> map2.kv("color", "#212121").kv("fontSize", "12"))
                            .kv("b", map2 -> map2.kv("color", "#276FF5").kv("fontSize", "24")))
                    .kv("position", "center")).kv("show", Boolean.TRUE));
        }
        series.setPropValue("avoidLabelOverlap", Boolean.FALSE);//图形重叠
        series.setPropValue("silent", Boolean.FALSE);// 鼠标悬停事件是否交互
        series.addFuncPath(M.arraylist("label", "normal", "formatter"));// formatter
        // 区域的大小
        series.setRadius("48%", "80%");// 饼图大小
        // 圆的中心点
        series.setPropValue("center", new Object[]{"50%", "50%"});// 圆心
    }


    protected void createLegend(List<ItemModel> datas) {
        BigDecimal allNumber = BigDecimal.ZERO;
        // Legend controls are found by index, "pieitemqplabeln0"..2 for names and
        // "pieitemqplabelv0"..2 for values, so the form needs those exact keys.
        int n = Math.min(datas.size(), 3); // 最多显示3个
        for (int i = 0; i < n; i++) {
            ItemModel data = datas.get(i);
            //名称
            Label labelItem = getControl("pieitemqplabeln" + i);
            labelItem.setText(data.getItemname());
            //数值
            Label labelValue = getControl("pieitemqplabelv" + i);
            // The first three rows show the item's own value text, while the "other" row below
            // shows a percentage.
            labelValue.setText(data.getItemvalue());
            allNumber = allNumber.add(data.getValue());
        }
        if (datas.size() > 3) { // 收集其他项
            BigDecimal totalValue = BigDecimal.ZERO;
            for (int i = 3; i < datas.size(); i++) {
                totalValue = totalValue.add(datas.get(i).getValue());
            }
            allNumber = allNumber.add(totalValue);
            // 总数为0时占比按0处理
            BigDecimal elsePercent = allNumber.signum() == 0 ? BigDecimal.ZERO
                    : totalValue.multiply(new BigDecimal("100")).divide(allNumber, 1, RoundingMode.HALF_UP);
            Label labelName = getControl("pieitemqplabeln3");
            labelName.setText(ResManager.loadKDString("其他", "PieChartListTemplatePlugin_0", "ssc-task-mobile"));
            Label labelValue = getControl("pieitemqplabelv3");
            labelValue.setText(elsePercent + "%");
        }
    }
}
