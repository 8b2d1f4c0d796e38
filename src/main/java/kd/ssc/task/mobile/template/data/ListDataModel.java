/*
 * Carries the items of a list or chart together with chart settings: a display limit, a series
 * name, a title, axis names, and formatter and tip strings. It also holds the groupby field the
 * items were grouped by and a haveMore flag. The class only stores these values; none of the shown
 * code acts on them.
 */
package kd.ssc.task.mobile.template.data;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description task模板数据模型
 **/
public class ListDataModel extends DataModel {

    /**
     * Starts as an empty list, so getDatas does not return null unless setDatas(null) is called.
     */
    private List<ItemModel> datas = new ArrayList<>();

    /**
     * 数据分组依据
     */
    private String groupby;
    /**
     * Deprecated and kept alongside groupby; it is set and read separately.
     */
    @Deprecated
    private String groupid;

    private int haveMore;

    /**
     * Defaults to 5 when not set. The shown code stores the value but does not apply it anywhere.
     */
    private int chartLimit = 5;
    private String seriesName;
    private String chartTitle;
    private String xName;
    private String yName;
    private String yAxisLineFormatter;

    private String labelText;
    private String labelFormatter;


    private String tooltipFormatter;
    private String noDataTip;


    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getLabelFormatter() {
        return labelFormatter;
    }

    public void setLabelFormatter(String labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public int getChartLimit() {
        return chartLimit;
    }

    public void setChartLimit(int chartLimit) {
        this.chartLimit = chartLimit;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    /**
     * The lowercase x after get makes JavaBeans introspection derive the property name xName.
     * Renaming the method to getXName would derive XName instead.
     */
    public String getxName() {
        return xName;
    }

    public void setxName(String xName) {
        this.xName = xName;
    }

    /**
     * Same naming rule as getxName: this method maps to the property yName.
     */
    public String getyName() {
        return yName;
    }

    public void setyName(String yName) {
        this.yName = yName;
    }

    /**
     * Follows the same rule: this method maps to the property yAxisLineFormatter.
     */
    public String getyAxisLineFormatter() {
        return yAxisLineFormatter;
    }

    public void setyAxisLineFormatter(String yAxisLineFormatter) {
        this.yAxisLineFormatter = yAxisLineFormatter;
    }

    public List<ItemModel> getDatas() {
        return datas;
    }

    public void setDatas(List<ItemModel> datas) {
        this.datas = datas;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    @Deprecated
    public String getGroupid() {
        return groupid;
    }

    @Deprecated
    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public int getHaveMore() {
        return haveMore;
    }

    public void setHaveMore(int haveMore) {
        this.haveMore = haveMore;
    }

    public String getTooltipFormatter() {
        return tooltipFormatter;
    }

    public void setTooltipFormatter(String tooltipFormatter) {
        this.tooltipFormatter = tooltipFormatter;
    }

    public String getNoDataTip() {
        return noDataTip;
    }

    public void setNoDataTip(String noDataTip) {
        this.noDataTip = noDataTip;
    }
}
