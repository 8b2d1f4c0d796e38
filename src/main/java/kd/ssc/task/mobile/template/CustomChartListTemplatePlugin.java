/*
 * Adds a group-by dropdown and a title label to the bar chart list, and wraps long category names
 * into short stacked lines. initView fills the dropdown from the data process's group nodes and
 * selects the last group-by. A change to the dropdown writes the new choice over that last
 * group-by, stores the transfer data and reloads. On the x axis, disposeXaxisValue inserts "##"
 * markers and the axis formatter turns them into line breaks.
 */
package kd.ssc.task.mobile.template;

import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.template.data.GNode;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.utils.InvokeUtil;

/**
 * 有下拉字段选择的图表列表
 */
public class CustomChartListTemplatePlugin extends ChartListTemplatePlugin {

    protected static final String CTRL_LABELAPTITLE = "labelaptitle";

    protected static final String CTRL_COMBOFIELD = "combofield";

    @Override
    protected void initView(TransferData transferData) {
        List<String> groupbys = transferData.getGroupbys();
        ITemplateDataProcess process = InvokeUtil.getInstance(transferData.getDataProcessClassName());
        // The data process class is created from its name in the transfer data, and the node for
        // the transfer key supplies the selectable groupings.
        List<GNode> gNodes = process.getGroupNode(transferData.getKey())
                .selectSwichList(groupbys);
        List<ComboItem> comboItems = gNodes.stream().map(gNode1 -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(gNode1.getGroupName()));
            comboItem.setValue(gNode1.getGroupby());
            return comboItem;
        }).collect(Collectors.toList());
        if (comboItems.size() > 0) {
            ComboEdit combo = getControl(CTRL_COMBOFIELD);
            combo.setComboItems(comboItems);
            // Expects groupbys to be non-empty; the last entry is the one the dropdown controls.
            getModel().setValue(CTRL_COMBOFIELD, groupbys.get(groupbys.size() - 1));
            getView().updateView(CTRL_COMBOFIELD);
        } else {
            // Without any groupings the dropdown is hidden, and the group-by list keeps its
            // current last value.
            getView().setVisible(Boolean.FALSE, CTRL_COMBOFIELD);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        //下拉选择
        if (CTRL_COMBOFIELD.equals(propertyName)) {
            Object value = getModel().getValue(CTRL_COMBOFIELD);
            TransferData transferData = getTransferData();
            // Only the last group-by is replaced, so earlier levels of grouping stay fixed while
            // the user switches the final one.
            transferData.getGroupbys().set(transferData.getGroupbys().size() - 1, String.valueOf(value));
            saveTransferData(transferData);
            loadData(transferData);
        }
    }

    @Override
    protected void setChart(ListDataModel data) {
        Label labelAPTitle = getView().getControl(CTRL_LABELAPTITLE);
        labelAPTitle.setText(data.getChartTitle());
        super.setChart(data);
    }

    @Override
    protected Axis setXAxis(Chart chart, String xName, List<ItemModel> resultList) {
        Axis axis = super.setXAxis(chart, xName, resultList);
        // This replaces the base axisLabel map entirely, so the base -30 rotation is dropped; the
        // formatter splits each label on "##" and rejoins the parts with newlines.
        axis.setPropValue("axisLabel", M.map().kv("interval", 0).kv("color", "#999999").kv("formatter", " function(value){ " +
                "return value.split('##').join(\"\\n\");" +
                " }"));
        // x轴标签formatter
        chart.addFuncPath(M.arraylist("xAxis", 0, "axisLabel", "formatter"));
        return axis;
    }

    @Override
    protected Object disposeXaxisValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        // Null or empty names become an empty label; other names get "##" markers that the axis
        // formatter splits on.
        return joinLines(value);
    }

    @Override
    protected Series createSeries(Chart chart, ListDataModel data) {
        BarSeries series = chart.createBarSeries(data.getSeriesName());
        setSeriesProp(series, data);
        // 设置宽度
        series.setBarWidth("18");
        return series;
    }


    /**
     * Breaks text into chunks of three characters joined by "##". Text longer than 9 characters is
     * cut to its first 8 and ends with "...". For example, "ABCDEFG" becomes "ABC##DEF##G",
     * "ABCDEFGHI" becomes "ABC##DEF##GHI", and an 11-character name becomes "ABC##DEF##GH...".
     * Text of 3 characters or fewer is returned unchanged.
     */
    private String joinLines(String text) {
        int col = 3;//每行几个
        int length = text.length();
        boolean toolong = false;
        if (length > 9) {
            text = text.substring(0, 8);
            toolong = true;
            length = text.length();
        }
        if (length > col) {
            // The line count rounds up, so 7 characters give ceil(7/3) = 3 lines, and the last
            // chunk is cut at length.
            int lines = (int) Math.ceil(text.length() * 1.0 / col);//行数
            StringJoiner stringJoiner = new StringJoiner("##");
            for (int i = 0; i < lines; i++) {
                stringJoiner.add(text.substring(col * i, Math.min(col * (i + 1), length)));
            }
            if (toolong) {//太长
                return stringJoiner.toString() + "...";
            } else {
                return stringJoiner.toString();
            }
        } else {
            return text;
        }
    }

}
