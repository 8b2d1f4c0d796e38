/*
 * Draws the card that shows which quality check points account for failed checks in the selected
 * date range. On creation, and again through dateRangeChange, it asks
 * SscQualityProportionDataHelper for counts per point. When there are no checked tasks, or none
 * that failed, it shows a message instead. Otherwise setPanelData computes each point's percent
 * and the total, draws a ring chart with at most four slices and fills the matching legend labels.
 * The detail button opens the detail page with the center, user group and range text.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplateSingleDateSpanPlugin;
import kd.ssc.task.mobile.formplugin.quality.dto.QualityPointCountResult;
import kd.ssc.task.mobile.formplugin.quality.dto.QualityPointCountResultData;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.FormatUtils;

/**
 * @description: 质检点不合格占比卡片 插件
 */
public class SscQualityProportionCardPlugin extends SscCardTemplateSingleDateSpanPlugin {
    // 饼图颜色（前3个质检点及"其他"）
    private static final String[] COLORS_PIECHARTS = {"#276FF5", "#26C9C3", "#95DE64", "#FFC53D"};
    // 卡片按钮: 查看详情
    private static final String CTRL_BTN_QPROPORTION_DETAIL = "btn_qproportion_detail";
    // 卡片饼图--质检点不合格占比
    private static final String CTRL_CHART_PIE_QUALITY_PROPOR = "piechartap_quality_propor";

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);

        args.put("title", CardEnum.QualityProportionCard.getCaption());
        String content = ResManager.loadKDString( "点击查看质检点不合格占比",
                "SscQualityProportionCardPlugin_0", "ssc-task-mobile");
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CTRL_BTN_QPROPORTION_DETAIL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The initial load goes through the same path as a range change, using the range currently
        // held by the card.
        this.dateRangeChange(this.getDateRange());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String optKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(CTRL_BTN_QPROPORTION_DETAIL, optKey)) {
            this.btnDetail();
        }
    }

    /**
     * 详情页面--点击跳转
     */
    private void btnDetail(){
        Long sscid = this.getSscid();
        Long usergroup = this.getUsergroup();
        // The ids are passed as strings, together with the range text.
        SscQualityProportionDetailPlugin.jumpMeBy(this.getView(), sscid.toString(), usergroup.toString(), this.getDateRangeStr());
    }

    @Override
    protected void dateRangeChange(DateRangePO dateRange) {
        Long sscid = this.getSscid();
        Long usergroup = this.getUsergroup();

        QualityPointCountResultData data = SscQualityProportionDataHelper.getData(sscid, usergroup
                , dateRange.getStartDate(), dateRange.getEndDate());

        // Two no-data cases are told apart: no completed checks at all, or checks of which none
        // failed. Both cases clear the list and set the data tag to 0.
        if(data.getCountQuality() == 0) {
            String text = ResManager.loadKDString("未发现已完成的质检任务。",
                    "SscQualityProportionCardPlugin_3", "ssc-task-mobile");
            this.setNoDataView(text);

            this.setPropDataTag(0);
            this.setPanelList(new ArrayList<>());
            return;
        } // if

        if(data.getCountUnQuality() == 0) {
            String text = ResManager.loadKDString("未发现质检不合格任务，请确认质检工作进度。",
                    "SscQualityProportionCardPlugin_4", "ssc-task-mobile");
            this.setNoDataView(text);

            this.setPropDataTag(0);
            this.setPanelList(new ArrayList<>());
            return;
        } // if

        // The chart and legend are filled only when at least one task failed. Results arrive
        // sorted by failure count, highest first.
        this.setPanelData(data.getResults());
        this.setPanelList(data.getResults());
    }

    protected void setPanelList(List<QualityPointCountResult> results) {

    }

    private void setPanelData(List<QualityPointCountResult> results) {
        PieChart pieChart = this.initPieChart();

        // This call must run before createLegend. It writes each result's percent, which the
        // legend reads, and returns the total shown at the chart centre.
        int sum = SscQualityProportionDataHelper.calculateQualityPointCountResult(results);
        this.createSeries(pieChart, results, sum);

        this.createLegend(results);
        this.getView().updateView();
    }

    private PieChart initPieChart(){
        PieChart pieChart = this.getControl(CTRL_CHART_PIE_QUALITY_PROPOR);

        pieChart.clearData();
        pieChart.setShowTooltip(false);
        pieChart.setShowLegend(false);

        return pieChart;
    }

    private void createSeries(PieChart pieChart, List<QualityPointCountResult> results, int sum) {
        PieSeries series = pieChart.createPieSeries(CardEnum.QualityProportionCard.getCaption());

        List<Object> data = new ArrayList<>();
        // Only the first three points get their own slice, in the order given. For example, counts
        // 5,4,3,2,1 give slices 5, 4 and 3, plus a '其他' slice of 2+1 = 3.
        int n = Math.min(results.size(), 3);
        for(int i = 0; i < n; i++){
            QualityPointCountResult result = results.get(i);
            int finalI = i;
            data.add(M.map()
                    .kv("name", result.getPointname())
                    .kv("value", result.getPointtimes())
                    .kv("itemStyle", map -> {
                        map.kv("normal",M.map("color", COLORS_PIECHARTS[finalI % 4]));
                    })
            );
        }
        if(results.size() > 3){
            int percentElse = 0;
            for (int i = 3; i < results.size(); i++) {
                percentElse += results.get(i).getPointtimes();
            }
            String text = ResManager.loadKDString( "其他",
                    "SscQualityProportionCardPlugin_2", "ssc-task-mobile");
            data.add(M.map()
                    .kv("name", text)
                    .kv("value", percentElse)
                    .kv("itemStyle", M.map("normal", M.map("color", COLORS_PIECHARTS[3])))
            );
        } // if(results.size() > 3)
        series.setPropValue("data", data);

        String text = ResManager.loadKDString( "总数",
                "SscQualityProportionCardPlugin_1", "ssc-task-mobile");
        series.setPropValue("label", M.map()
                .kv("normal", map -> {
                    // The formatter is script text in which the doubled backslash leaves a \n
                    // escape. The centre therefore shows '总数' above the sum, styled by the rich
                    // entries a and b.
                    map.kv("formatter", "[ '{a|"+ text + "}', '{b|" + sum + "}' ].join('\\n')")
                            .kv("rich", map1 -> {
                                map1.kv("a", map2 -> map2.kv("color", "#212121")
                                        .kv("fontSize", "12")
                                ).kv("b", map2 -> map2.kv("color", "#276FF5")
                                        .kv("fontSize", "24"))
                            ;})
                            .kv("position", "center")
                    ;})
                .kv("show", Boolean.TRUE)
        );
        series.setPropValue("avoidLabelOverlap", Boolean.FALSE);
        series.setPropValue("silent", Boolean.FALSE);

        // This marks label.normal.formatter as a function path, so the string above is handled as
        // script rather than shown as plain text.
        series.addFuncPath(M.arraylist("label", "normal", "formatter"));

        // An inner radius of 48% and an outer radius of 80% draw a ring, leaving room for the
        // centred total.
        series.setRadius("48%", "80%");
        series.setPropValue("center", new Object[]{"50%", "50%"});
    }

    private void createLegend(List<QualityPointCountResult> results) {
        int allTimes = 0;
        // The data tag here receives the number of failing points, not just 0 or 1.
        this.setPropDataTag(results.size());

        // Labels pieitemqplabeln0–2 and pieitemqplabelv0–2 take the name and percent of the top
        // three points, and index 3 is used for '其他'.
        int n = Math.min(results.size(), 3);
        for (int i = 0; i < n; i++) {
            QualityPointCountResult result = results.get(i);
            ((Label)this.getControl("pieitemqplabeln" + i)).setText(result.getPointname());
            ((Label)this.getControl("pieitemqplabelv" + i)).setText(FormatUtils.format1dot(result.getPercent()) + "%");
            allTimes += result.getPointtimes();
        }
        if(results.size() > 3){
            int elseTimes = 0;
            for (int i = 3; i < results.size(); i++) {
                elseTimes += results.get(i).getPointtimes();
            }

            // allTimes ends as the sum over all results, the same total that
            // calculateQualityPointCountResult used. With counts 5,4,3,2,1 it is 15, so '其他' shows
            // 3*100/15, that is 20.
            allTimes += elseTimes;
            ((Label)this.getControl("pieitemqplabeln3")).setText(
                    ResManager.loadKDString( "其他",
                            "SscQualityProportionCardPlugin_2", "ssc-task-mobile"));
            BigDecimal elsePercent = CommonUtils.divide(elseTimes * 100, allTimes, 1);
            ((Label)this.getControl("pieitemqplabelv3")).setText(elsePercent + "%");
        } // if (results.size() > 3)
    }
}
