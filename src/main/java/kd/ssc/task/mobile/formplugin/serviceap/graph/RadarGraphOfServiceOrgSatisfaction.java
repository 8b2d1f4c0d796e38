/*
 * Builds an ECharts-style radar chart that compares one chosen service organization with an
 * average across five task metrics: received task count, batch-return rate, return-scan rate,
 * overdue rate and average handling time. initRadarGraph drives the flow. getSeriesData queries
 * the metric lists keyed "average", "org" and "boundary", and it also toggles the content and
 * default panels. The chart option map is then filled with axis limits, tooltip and series, and
 * pushed to the client control. Unless only the graph is being refreshed, the suggestion panel is
 * filled from the same lists, and it makes its own history and ranking queries.
 */
package kd.ssc.task.mobile.formplugin.serviceap.graph;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.formplugin.serviceap.datahelper.SscServiceOrgSatisfactionDataHelper;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

/**
 * Stateless helper: all state lives in the form view, its model value "compare_org", its page
 * cache flags and the "sharecenter" custom parameter.
 */
public class RadarGraphOfServiceOrgSatisfaction {

    private static final Log log = LogFactory.getLog(RadarGraphOfServiceOrgSatisfaction.class);

    /**
     * 雷达图初始化
     */
    public static void initRadarGraph(IFormView view, DateSpanPO dateSpanPO,boolean onlyUpdateGraph) {
        // Gathers data first, so no chart option is built or sent when there is nothing to
        // compare.
        Map<String, Object> radarChartMap = new HashMap<>();
        Map<String, List<BigDecimal>> seriesDataListMap = getSeriesData(view, dateSpanPO);
        // An empty map means either no organization received tasks in the span or no comparison
        // organization is selected; getSeriesData has already switched the view to the default
        // panel, so the existing chart data is left untouched.
        if (CollectionUtils.isEmpty(seriesDataListMap)) {
            return;
        }
        // Both cartesian axes are hidden because only the radar coordinate system is drawn.
        radarChartMap.put("grid", M.map().kv("top", "5%").kv("right", "5%"));
        radarChartMap.put("xAxis",M.map().kv("show",Boolean.FALSE));
        radarChartMap.put("yAxis",M.map().kv("show",Boolean.FALSE));
        // Every later step writes a different key into the same option map, so their order does
        // not matter; the series value arrays and indicators share the same five-slot order.
        setToolTip(radarChartMap);
        setRadarAxis(radarChartMap, seriesDataListMap);
        setSeries(radarChartMap, view, seriesDataListMap);

        // Records the path tooltip → formatter under "functions"; the formatter value set by
        // setToolTip is JavaScript source held in a Java string.
        List<Object> functionPaths = new ArrayList<Object>();
        functionPaths.add(M.arraylist("tooltip", "formatter"));
        radarChartMap.put("functions", functionPaths);
        // Callers pass true when only the chart should be redrawn, which skips the extra history
        // and ranking queries behind the suggestion panel.
        if(!onlyUpdateGraph){
            showAdvanceSuggestionPanel(view,seriesDataListMap,dateSpanPO);
        }

        // The option map is sent as the "data" property of the "satisfaction_radar_chart" control,
        // replacing what was shown before.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty("satisfaction_radar_chart", "data", radarChartMap);
    }

    /**
     * Chooses one of three panel states: no received tasks, received tasks but no handled history
     * in the span, or the full suggestion panel.
     */
    private static void showAdvanceSuggestionPanel(IFormView view, Map<String, List<BigDecimal>> seriesDataListMap, DateSpanPO dateSpanPO) {
        // The "org" entry is present whenever this is reached, because getSeriesData returns
        // either an empty map (and initRadarGraph stops) or a map holding all three keys.
        List<BigDecimal> specifiedOrgSeriesDataList = seriesDataListMap.get("org");
        BigDecimal ReceiveTaskCount = specifiedOrgSeriesDataList.get(0);
        // compareTo is used instead of equals so that zero with any scale, such as 0.0, still
        // counts as zero.
        if(ReceiveTaskCount.compareTo(BigDecimal.ZERO)==0){
            view.setVisible(Boolean.FALSE, new String[]{"suggestion_panel_detail"});
            view.setVisible(Boolean.TRUE, new String[]{"empty_panel"});
            Label emptyLabel = view.getControl("empty_text");
            emptyLabel.setText(ResManager.loadKDString("当前组织未接收到任务，请确认是否已开展工作。", "RadarGraphOfServiceOrgSatisfaction_0", "ssc-task-mobile"));
        } else {
            // Only runs when tasks were received, so the second message covers organizations that
            // received work but have no history rows in the span.
            if(hisTaskOfCurrentOrgIsEmpty(view, dateSpanPO)){
                view.setVisible(Boolean.FALSE, new String[]{"suggestion_panel_detail"});
                view.setVisible(Boolean.TRUE, new String[]{"empty_panel"});
                Label emptyLabel = view.getControl("empty_text");
                emptyLabel.setText(ResManager.loadKDString("当前组织尚未开始处理任务，请确认是否已开始工作。", "RadarGraphOfServiceOrgSatisfaction_1", "ssc-task-mobile"));
            } else {
                // Visibility of the two panels is always set as a pair, so stale state from a
                // previous date span cannot leave both shown.
                view.setVisible(Boolean.TRUE, new String[]{"suggestion_panel_detail"});
                view.setVisible(Boolean.FALSE, new String[]{"empty_panel"});
                updateAdvanceSuggestionPanel(view, seriesDataListMap, dateSpanPO);
            }
        }
    }

    /**
     * Returns true when task_taskhistory has no row matching the comparison organization, the
     * shared-service centre, a receive time inside the span and the non-quality-check sample flag.
     */
    private static boolean hisTaskOfCurrentOrgIsEmpty(IFormView view, DateSpanPO dateSpanPO) {
        // 当前组织的处理任务
        DynamicObject compareOrg = (DynamicObject) view.getModel().getValue("compare_org");
        long orgId = compareOrg.getLong("id");
        QFilter orgIdFilter = new QFilter("orgid", "=", orgId);
        QFilter userFilter = new QFilter("sscid", "=", getSscId(view));
        QFilter receiveTimeFilter = DateSpanCommonUtils.timeSection("receivetime", dateSpanPO.getStartDateSpan(), dateSpanPO.getEndDateSpan());
        // Excludes quality-check sample tasks so that only normal processing history decides the
        // empty state.
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

        // try-with-resources closes the DataSet even when counting throws.
        try (DataSet dataSetTaskHis = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id", new QFilter[]{
                orgIdFilter,
                userFilter,
                receiveTimeFilter,
                notQuaCheckTask
        }, null)) {
            // Any matching id makes the count non-zero and the method return false.
            return dataSetTaskHis.count("id",true)==0;
        }
    }


    /**
     * Sets each radar indicator's "max" from the boundary list; the indicator order must match the
     * order of the values in setSeries and getAverageSeriesDataByOrgType.
     */
    private static void setRadarAxis(Map<String, Object> radarChartMap,Map<String, List<BigDecimal>> seriesDataListMap ) {
        // Indices 0..4 are read directly below, so the boundary list must hold five entries, which
        // getBoundarySeriesData produces from the five-entry metric lists.
        List<BigDecimal> boundary = seriesDataListMap.get("boundary");
        radarChartMap.put("radar", M.map().kv("radius", "80%").kv("center", M.arraylist("50%", "53%")).
                kv("axisLine", M.map().kv("lineStyle", (map) -> (map.kv("color", "#e5e5e5")))).
                kv("splitLine", M.map().kv("lineStyle", (map) -> (map.kv("color", "#e5e5e5")))).
                kv("splitArea", M.map().kv("show", Boolean.FALSE)).
                kv("axisLabel",M.map().kv("show",Boolean.FALSE)).
                kv("splitNumber", 4).
                kv("indicator", M.arraylist(
                        M.map().kv("name", ResManager.loadKDString("接受任务量","RadarGraphOfServiceOrgSatisfaction_2","ssc-task-mobile")).kv("max",boundary.get(0)).kv("color", "#999"),
                        M.map().kv("name", ResManager.loadKDString("批退率","RadarGraphOfServiceOrgSatisfaction_3","ssc-task-mobile")).kv("max",boundary.get(1)).kv("color", "#999"),
                        M.map().kv("name", ResManager.loadKDString("退扫率","RadarGraphOfServiceOrgSatisfaction_6","ssc-task-mobile")).kv("max",boundary.get(2)).kv("color", "#999"),
                        M.map().kv("name", ResManager.loadKDString("任务超期率","RadarGraphOfServiceOrgSatisfaction_5","ssc-task-mobile")).kv("max",boundary.get(3)).kv("color", "#999"),
                        M.map().kv("name", ResManager.loadKDString("平均处理时长","RadarGraphOfServiceOrgSatisfaction_4","ssc-task-mobile")).kv("max",boundary.get(4)).kv("color", "#999"))));

    }


    /**
     * The tooltip lists the metrics in a display order that differs from the data order: value[0]
     * is the count, value[4] the handling time, and value[1..3] are the three rates.
     */
    private static void setToolTip(Map<String, Object> radarChartMap) {
        // String.format fills %1$s..%5$s with the localized labels by position, and each %%
        // becomes a literal percent sign after the three rate values; toFixed(1) rounds each value
        // to one decimal on the client.
        radarChartMap.put("tooltip", M.map().kv("formatter", String.format("function(params)" +
                "{" + "return params.name " +
                "     + '</br>' + '%1$s : ' + params.value[0].toFixed(1) " +
                "      + '</br>' + '%2$s : ' + params.value[4].toFixed(1) " +
                "      + '</br>' + '%3$s : ' + params.value[1].toFixed(1) + '%%' " +
                "      + '</br>' + '%4$s : ' + params.value[2].toFixed(1) + '%%' " +
                "      + '</br>' + '%5$s : ' + params.value[3].toFixed(1) + '%%';" +
                "}",
                ResManager.loadKDString("接收任务量","RadarGraphOfServiceOrgSatisfaction_23","ssc-task-mobile"),
                ResManager.loadKDString("平均处理时长","RadarGraphOfServiceOrgSatisfaction_4","ssc-task-mobile"),
                ResManager.loadKDString("批退率","RadarGraphOfServiceOrgSatisfaction_3","ssc-task-mobile"),
                ResManager.loadKDString("退扫率","RadarGraphOfServiceOrgSatisfaction_6","ssc-task-mobile"),
                ResManager.loadKDString("任务超期率","RadarGraphOfServiceOrgSatisfaction_5","ssc-task-mobile")
        )).
                kv("show", Boolean.TRUE).
                kv("trigger", "item"));
    }

    /**
     * Each series is shown only when its page cache flag equals "1"; any other value, including an
     * absent key, draws that series as five zeros.
     */
    private static void setSeries(Map<String, Object> radarChartMap, IFormView view, Map<String, List<BigDecimal>> seriesDataListMap) {
        BigDecimal[] averageRadarData;
        // The cache is read on every call, so toggling the flag and calling with onlyUpdateGraph
        // true redraws without the suggestion queries.
        if("1".equals(view.getPageCache().get("average_domain_on_off"))){
            List<BigDecimal> average = seriesDataListMap.get("average");
            averageRadarData = average.toArray(new BigDecimal[0]);
        } else {
            // Five zeros keep the value array the same length as the indicator list, collapsing
            // the polygon to the centre rather than removing the legend entry.
            averageRadarData = new BigDecimal[]{new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0")};
        }

        BigDecimal[] orgRadarData ;
        // Same toggle rule for the comparison organization's series, keyed by "org_domain_on_off".
        if("1".equals(view.getPageCache().get("org_domain_on_off"))){
            List<BigDecimal> orgSeries = seriesDataListMap.get("org");
            orgRadarData = orgSeries.toArray(new BigDecimal[0]);
        } else {
            orgRadarData = new BigDecimal[]{new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0"), new BigDecimal("0.0")};
        }
        // One radar series carries two data items, the average in green and the selected
        // organization in blue, named by the organization's "name" field.
        radarChartMap.put("series", M.arraylist(
                M.map().kv("type", "radar").kv("symbolSize", 3).
                        kv("areaStyle", M.map().kv("normal", (map) -> (map.kv("opacity", 0.3)))).
                        kv("data", M.arraylist(
                                M.map().kv("name", ResManager.loadKDString("均值","RadarGraphOfServiceOrgSatisfaction_12","ssc-task-mobile")).kv("value", averageRadarData).kv("itemStyle", M.map().kv("normal",M.map().kv("color","#73D13D"))),
                                M.map().kv("name", ((DynamicObject)view.getModel().getValue("compare_org")).getString("name")).kv("value", orgRadarData).kv("itemStyle",M.map().kv("normal",M.map().kv("color","#40A9FF")))
                        ))
        ));
    }


    /**
     * Returns a map with "average", "org" and "boundary" lists, or an empty map when there is
     * nothing to compare.
     */
    private static Map<String, List<BigDecimal>> getSeriesData(IFormView view, DateSpanPO dateSpanPO) {
        Map<String, List<BigDecimal>> seriesListMap = new HashMap<>();
        // 均值
        List<BigDecimal> averageSeriesDataList = getAverageSeriesDataByOrgType(view, -2L, dateSpanPO);
        // The average list is queried with the fixed id -2L before the emptiness checks below, so
        // its queries run even when an empty map is returned.
        seriesListMap.put("average",averageSeriesDataList);

        // The ranking list is used here only for its emptiness; updateAdvanceSuggestionPanel
        // queries it again for the rank.
        List<Map.Entry<Long, BigDecimal>> orderedRecTaskCountEntry = SscServiceOrgSatisfactionDataHelper.orderedRecTaskCountEntry(getSscId(view), dateSpanPO);
        log.info("初始化图例时当前时间范围的任务组织:" + orderedRecTaskCountEntry.size() + " --- " + orderedRecTaskCountEntry);
        // With no organization in the span, the main content is hidden, the default panel is shown
        // and the page cache flag "advance_suggestion_panel" is set to "0".
        if (CollectionUtils.isEmpty(orderedRecTaskCountEntry)){
            view.setVisible(Boolean.FALSE,new String[]{"contentflexcore"});
            view.setVisible(Boolean.TRUE,new String[]{"defaultflex"});
            view.getPageCache().put("advance_suggestion_panel","0");
            return new HashMap<>();
        }else {
            view.setVisible(Boolean.TRUE,new String[]{"contentflexcore"});
            view.setVisible(Boolean.FALSE,new String[]{"defaultflex"});
        }

        // 比较组织
        Object value = view.getModel().getValue("compare_org");
        // A missing comparison organization takes the same empty path as an empty ranking list.
        if(value == null){
            view.setVisible(Boolean.FALSE,new String[]{"contentflexcore"});
            view.setVisible(Boolean.TRUE,new String[]{"defaultflex"});
            view.getPageCache().put("advance_suggestion_panel","0");
            return new HashMap<>();
        }
        DynamicObject compareOrg = (DynamicObject) value;
        long orgId = compareOrg.getLong("id");
        // Reuses the same five-metric query with a real organization id, so both lists share one
        // index order.
        List<BigDecimal> specifiedOrgSeriesDataList = getAverageSeriesDataByOrgType(view, orgId, dateSpanPO);
        seriesListMap.put("org",specifiedOrgSeriesDataList);

        // Boundaries depend on both lists, so they are computed only after the organization list
        // exists.
        List<BigDecimal> boundarySeriesDataList = getBoundarySeriesData(averageSeriesDataList, specifiedOrgSeriesDataList);
        seriesListMap.put("boundary",boundarySeriesDataList);

        return seriesListMap;
    }

    /**
     * Builds the five metrics in fixed order: 0 received count, 1 batch-return rate, 2 return-scan
     * rate, 3 overdue rate, 4 average handling time. Other methods read these positions directly.
     */
    private static List<BigDecimal> getAverageSeriesDataByOrgType(IFormView view, Long orgId, DateSpanPO dateSpanPO) {
        // Each metric is a separate helper query with the same centre id, organization id and date
        // span.
        ArrayList<BigDecimal> averageDataList = new ArrayList<>();
        Long sscId = getSscId(view);
        BigDecimal ReceiveTaskCount = SscServiceOrgSatisfactionDataHelper.getReceiveTaskCount(sscId, orgId, dateSpanPO);
        averageDataList.add(ReceiveTaskCount);
        BigDecimal batchReturnPercent = SscServiceOrgSatisfactionDataHelper.getBatchReturnPercent(sscId, orgId, dateSpanPO);
        averageDataList.add(batchReturnPercent);
        BigDecimal returnScanPercent = SscServiceOrgSatisfactionDataHelper.getReturnScanPercent(sscId, orgId, dateSpanPO);
        averageDataList.add(returnScanPercent);
        BigDecimal overdueTaskPercent = SscServiceOrgSatisfactionDataHelper.getOverdueTaskPercent(sscId, orgId, dateSpanPO);
        averageDataList.add(overdueTaskPercent);
        BigDecimal averageAuditTime = SscServiceOrgSatisfactionDataHelper.getAverageAuditTime(sscId, orgId, dateSpanPO);
        averageDataList.add(averageAuditTime);
        return averageDataList;
    }

    /**
     * 拿到各指标的边界值
     * 边界值只做展示使用，没有实际的业务意义
     */
    private static List<BigDecimal> getBoundarySeriesData(List<BigDecimal> averageSeriesDataList, List<BigDecimal> specifiedOrgSeriesDataList) {
        // Assumes the organization list is at least as long as the average list; both come from
        // getAverageSeriesDataByOrgType and have five entries.
        List<BigDecimal> boundarySeriesDataList = new ArrayList<>();
        for (int i = 0; i < averageSeriesDataList.size(); i++) {
            BigDecimal averageValue = averageSeriesDataList.get(i);
            BigDecimal orgValue = specifiedOrgSeriesDataList.get(i);
            // Takes the larger of the two values so that neither polygon goes past its axis.
            BigDecimal max =  averageValue.compareTo(orgValue) >= 0 ? averageValue : orgValue;
            // A zero maximum becomes 1.0 so the axis still has a positive range; for example, both
            // overdue rates at 0 give a max of 1.0.
            if(max.compareTo(BigDecimal.ZERO)==0){
                boundarySeriesDataList.add(new BigDecimal("1.0"));
            } else {
                // Indices 1..3 are percentages, so 20% headroom is capped at 100; for example,
                // average 40 and org 90 give 90 × 1.2 = 108, stored as 100.0.
                if( i == 1 || i == 2 || i == 3){
                    BigDecimal fullPercent = new BigDecimal("100.0");
                    BigDecimal maxPercent = max.multiply(new BigDecimal("1.2"));
                    boundarySeriesDataList.add(maxPercent.compareTo(fullPercent)>=0?fullPercent:maxPercent);
                } else {
                    // The count and handling time get 20% headroom with no cap; for example,
                    // average 50 and org 30 give 60.0.
                    boundarySeriesDataList.add(max.multiply(new BigDecimal("1.2")));
                }
            }
        }
        return boundarySeriesDataList;
    }

    /**
     * Fills five suggestion rows, each from a comparison of the organization's value with the
     * average at the same index.
     */
    private static void updateAdvanceSuggestionPanel(IFormView view, Map<String, List<BigDecimal>> seriesDataListMap, DateSpanPO dateSpanPO) {
        List<BigDecimal> averageList = seriesDataListMap.get("average");
        List<BigDecimal> orgList = seriesDataListMap.get("org");
        // Runs the ranking query a second time with the same centre and span; the rank is the
        // organization's position in the list in the order the helper returns it.
        List<Map.Entry<Long, BigDecimal>> orderedRecTaskCountEntry = SscServiceOrgSatisfactionDataHelper.orderedRecTaskCountEntry(getSscId(view), dateSpanPO);
        //prepare suggest 1
        BigDecimal receiveTaskCount = orgList.get(0);
        // Only the counts are kept for lookup; the organization ids in the entry keys are not
        // used.
        List<BigDecimal> recTaskCountList = orderedRecTaskCountEntry.stream().map(Map.Entry::getValue).collect(Collectors.toList());
        // indexOf matches by value, so organizations with equal counts share the first matching
        // position.
        int taskIndex = recTaskCountList.indexOf(receiveTaskCount);

        Label label_suggest1_1 = view.getControl("label_suggest1_1");
        Label label_suggest1_2 = view.getControl("label_suggest1_2");
        // The displayed rank is one-based; if the count is not found, indexOf gives -1 and the
        // text shows rank 0.
        label_suggest1_1.setText(String.format(ResManager.loadKDString("接收任务量排名第%s","RadarGraphOfServiceOrgSatisfaction_13","ssc-task-mobile"), taskIndex + 1));
        // Positions 0 to 4, the first five in the list, count as main service objects; a -1 index
        // also takes this branch.
        if (taskIndex <= 4){
            label_suggest1_2.setText(ResManager.loadKDString("为主要服务对象","RadarGraphOfServiceOrgSatisfaction_14","ssc-task-mobile"));
        }else {
            label_suggest1_2.setText(ResManager.loadKDString("不是主要服务对象","RadarGraphOfServiceOrgSatisfaction_15","ssc-task-mobile"));
        }


        //prepare suggest 2
        BigDecimal averageAuditTime = averageList.get(4);
        // Index 4 is the average handling time in both lists.
        BigDecimal orgAuditTime = orgList.get(4);
        Label label_suggest2_1 = view.getControl("label_suggest2_1");
        Label label_suggest2_2 = view.getControl("label_suggest2_2");
        Label label_suggest2_3 = view.getControl("label_suggest2_3");
        label_suggest2_1.setText(ResManager.loadKDString("平均处理时长","RadarGraphOfServiceOrgSatisfaction_4","ssc-task-mobile"));
        // A value equal to the average takes the "higher than average" branch, and the same holds
        // for the three rate rows below.
        if (orgAuditTime.compareTo(averageAuditTime)>=0){
            label_suggest2_2.setText(ResManager.loadKDString("高于平均值","RadarGraphOfServiceOrgSatisfaction_17","ssc-task-mobile"));
            label_suggest2_3.setText(ResManager.loadKDString("建议对审核人员进行宣贯，提高处理效率。","RadarGraphOfServiceOrgSatisfaction_18","ssc-task-mobile"));
        }else {
            label_suggest2_2.setText(ResManager.loadKDString("低于平均值","RadarGraphOfServiceOrgSatisfaction_19","ssc-task-mobile"));
            // The advice text is cleared in the lower branch so text from an earlier span does not
            // remain.
            label_suggest2_3.setText("");
        }

        //prepare suggest 3
        BigDecimal averageBatchReturnPercent = averageList.get(1);
        BigDecimal orgBatchReturnPercent = orgList.get(1);
        Label label_suggest3_1 = view.getControl("label_suggest3_1");
        Label label_suggest3_2 = view.getControl("label_suggest3_2");
        Label label_suggest3_3 = view.getControl("label_suggest3_3");
        label_suggest3_1.setText(ResManager.loadKDString("批退率","RadarGraphOfServiceOrgSatisfaction_3","ssc-task-mobile"));
        // Index 1 is the batch-return rate; a higher rate adds the advice on submission training
        // for the organization.
        if (orgBatchReturnPercent.compareTo(averageBatchReturnPercent)>=0){
            label_suggest3_2.setText(ResManager.loadKDString("高于平均值","RadarGraphOfServiceOrgSatisfaction_17","ssc-task-mobile"));
            label_suggest3_3.setText(ResManager.loadKDString("建议加强对该组织的提单培训，以降低批退率。","RadarGraphOfServiceOrgSatisfaction_20","ssc-task-mobile"));
        }else {
            label_suggest3_2.setText(ResManager.loadKDString("低于平均值","RadarGraphOfServiceOrgSatisfaction_19","ssc-task-mobile"));
            label_suggest3_3.setText("");
        }
        // prepare suggest 4
        BigDecimal averageReturnScanPercent = averageList.get(2);
        BigDecimal orgReturnScanPercent = orgList.get(2);
        Label label_suggest4_1 = view.getControl("label_suggest4_1");
        Label label_suggest4_2 = view.getControl("label_suggest4_2");
        Label label_suggest4_3 = view.getControl("label_suggest4_3");
        label_suggest4_1.setText(ResManager.loadKDString("退扫率","RadarGraphOfServiceOrgSatisfaction_6","ssc-task-mobile"));
        // Index 2 is the return-scan rate, compared by the same equal-counts-as-higher rule.
        if (orgReturnScanPercent.compareTo(averageReturnScanPercent)>=0){
            label_suggest4_2.setText(ResManager.loadKDString("高于平均值","RadarGraphOfServiceOrgSatisfaction_17","ssc-task-mobile"));
            label_suggest4_3.setText(ResManager.loadKDString("建议加强报销制度培训。","RadarGraphOfServiceOrgSatisfaction_21","ssc-task-mobile"));
        }else {
            label_suggest4_2.setText(ResManager.loadKDString("低于平均值","RadarGraphOfServiceOrgSatisfaction_19","ssc-task-mobile"));
            label_suggest4_3.setText("");
        }

        // prepare suggest 5
        BigDecimal averageOverdueTaskPercent = averageList.get(3);
        BigDecimal orgOverdueTaskPercent = orgList.get(3);
        Label label_suggest5_1 = view.getControl("label_suggest5_1");
        Label label_suggest5_2 = view.getControl("label_suggest5_2");
        Label label_suggest5_3 = view.getControl("label_suggest5_3");
        label_suggest5_1.setText(ResManager.loadKDString("超期率","RadarGraphOfServiceOrgSatisfaction_22","ssc-task-mobile"));
        // Index 3 is the overdue rate; its advice reuses the same resource key as the
        // handling-time row.
        if (orgOverdueTaskPercent.compareTo(averageOverdueTaskPercent)>=0){
            label_suggest5_2.setText(ResManager.loadKDString("高于平均值","RadarGraphOfServiceOrgSatisfaction_17","ssc-task-mobile"));
            label_suggest5_3.setText(ResManager.loadKDString("建议对审核人员进行宣贯，提高处理效率。","RadarGraphOfServiceOrgSatisfaction_18","ssc-task-mobile"));
        }else {
            label_suggest5_2.setText(ResManager.loadKDString("低于平均值","RadarGraphOfServiceOrgSatisfaction_19","ssc-task-mobile"));
            label_suggest5_3.setText("");
        }
    }

    /**
     * Reads the shared-service centre id from the form's "sharecenter" custom parameter; every
     * query in this class filters by it.
     */
    public static Long getSscId(IFormView view) {
        Object sharecenter = view.getFormShowParameter().getCustomParam("sharecenter");
        // Returns null when the parameter is absent, and that null is passed on unchanged to the
        // helper queries and filters.
        if(sharecenter == null){
            return null;
        }
        // Goes through String.valueOf so numeric and string parameters both parse; a non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(String.valueOf(sharecenter));
    }



}
