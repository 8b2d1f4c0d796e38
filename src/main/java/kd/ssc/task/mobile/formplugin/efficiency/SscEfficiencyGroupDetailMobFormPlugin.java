/*
 * Builds a mobile detail view of per-group task efficiency for one share center over a selected
 * date span. It reads the user groups the current user may see and the completed tasks in the
 * span, then computes for each group a coefficient-weighted efficiency per handler and an on-time
 * rate. Each group is sorted into one of four areas by comparing both figures with the averages
 * across groups. loadEfficiencyDataOfGroup produces a map keyed "0" to "4" and caches it in the
 * page cache per span type. createScatterChart and createRowsOfOneArea both render from that same
 * map, and tab switches and span switches re-run that path for the chosen area.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.ReferenceType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.TeamLeaderApi;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

public class SscEfficiencyGroupDetailMobFormPlugin extends SscDateSpanCardTemplatePlugin implements TabSelectListener {

    /**
     * Passed as the algo key to queryDataSet when active users are counted.
     */
    private static final String ALGO_KEY = SscEfficiencyGroupDetailMobFormPlugin.class.getName();

    public static final String KEY_ENTRY = "entryentity";

    /**
     * Key of the full, unsplit group list in the data map. createScatterChart always plots this
     * list, whichever area is selected.
     */
    public static final String KEY_ALL_DATA = "0";
    /**
     * 第一区
     */
    public static final String KEY_AREA1 = "1";
    /**
     * 第二区
     */
    public static final String KEY_AREA2 = "2";
    /**
     * 第三区
     */
    public static final String KEY_AREA3 = "3";
    /**
     * 第四区
     */
    public static final String KEY_AREA4 = "4";

    /**
     * The palette has 50 entries, indexed by groupSize % 50. The first group with tasks gets index
     * 1, and the 50th wraps to index 0. A group's colour therefore depends on its position among
     * the queried groups that have tasks, not on the group itself.
     */
    private String[] colors = new String[]{"#281198", "#CD393B", "#5BC071", "#AA206C", "#FC93D7",
            "#F91121", "#EF7F88", "#1E49DB", "#CDD89C", "#8C53BC",
            "#E2CB05", "#BD003B", "#F1FA61", "#5B7664", "#03E53C",
            "#94FCDC", "#D6DDF2", "#D88A09", "#AFACA3", "#AF452E",
            "#FE39DE", "#403A04", "#799A8C", "#8670B9", "#B5D064",
            "#9E2729", "#82A311", "#C30D02", "#029292", "#DA489F",
            "#0AA9C6", "#7F51F0", "#0671F2", "#826A09", "#319381",
            "#B89F21", "#CD6698", "#7C19AA", "#7844BD", "#BF8FAA",
            "#F23394", "#400E85", "#B60E2E", "#E63DF1", "#5DDADE",
            "#0818D5", "#603563", "#E86E35", "#C3928E", "#A2367C"};

    /**
     * Registers this plugin on the "tabap" tab container so that tab switches reach tabSelected.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * The last character of the tab key is the area key, so "area3" gives "3". Each switch reloads
     * the data, which comes from the page cache for any span other than a custom one.
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        final String subTabKey = tabSelectEvent.getTabKey();
        this.refreshEfficiencyScatterChart(subTabKey.substring(subTabKey.length() - 1));
    }

    /**
     * Runs after the form binds its data. It fails early without a share center, carries over a
     * custom span passed in by the caller, and then renders area 1.
     */
    @Override
    public void afterBindData(final EventObject e) {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String sscIdStr = (String) formShowParameter.getCustomParam("sharecenter");
        // The share center id is required. loadEfficiencyDataOfGroup parses it as a long.
        if (sscIdStr == null) {
            throw new KDBizException(ResManager.loadKDString("未指定共享中心。", "SscEfficiencyGroupDetailMobFormPlugin_0", "ssc-task-mobile", new Object[0]));
        }
        if (DateSpanEnum.CUSTOM.getNumber()
                .equals(formShowParameter.getCustomParam("dateSpanType"))) {
            // For a custom span, the caller's dates go under the date-span panel cache keys and
            // the label shows them, so that getDateSpanPO resolves the same span. For example, 2
            // and 9 give the text "2 ~ 9" in those formats.
            final String startDate = (String) formShowParameter.getCustomParam("startDate");
            final String endDate = (String) formShowParameter.getCustomParam("endDate");
            final IPageCache pageCache = this.getPageCache();
            pageCache.put("start_date_span_panel", startDate);
            pageCache.put("end_date_span_panel", endDate);
            final Label dateSpanLabel = (Label) this.getView().getControl("date_span_panel_label");
            dateSpanLabel.setText(startDate + " ~ " + endDate);
        }
        // The first render always uses area 1, matching the default "area1" tab.
        this.refreshEfficiencyScatterChart("1");
    }

    /**
     * After the span changes, area 1 is redrawn directly when it is already current. Otherwise
     * this method only activates the "area1" tab and calls no refresh itself.
     */
    @Override
    protected void operationAfterSwitchDateSpan(final DateSpanPO dateSpanPO) {
        final Tab tab = (Tab) this.getView().getControl("tabap");
        if ("area1".equals(tab.getCurrentTab())) {
            this.refreshEfficiencyScatterChart("1");
        } else {
            tab.activeTab("area1");
        }
    }

    /**
     * Maps the "date_span_panel" key to the span type passed by the caller. It falls back to the
     * current month when none was passed.
     */
    @Override
    protected Map<String, String> setDefaultDateType() {
        final String dateSpanType = (String) this.getView().getFormShowParameter()
                .getCustomParam("dateSpanType");
        final HashMap<String, String> defaultDateTypeMap = new HashMap<String, String>();
        defaultDateTypeMap.put("date_span_panel", (dateSpanType != null) ? dateSpanType : DateSpanEnum.CURRENT_MONTH.getNumber());
        return defaultDateTypeMap;
    }

    /**
     * Data is loaded once per refresh and shared by the chart and the entry rows, so both always
     * show the same span.
     */
    private void refreshEfficiencyScatterChart(final String area) {
        final HashMap<String, ArrayList<EfficiencyModel>> dataMap = this.loadEfficiencyDataOfGroup();
        this.createScatterChart(dataMap, area);
        this.createRowsOfOneArea(dataMap, area);
    }

    /**
     * Returns a map from "0" (all groups) and "1" to "4" (areas) to group models, or null when
     * there is nothing to show. A cached map for the span type short-circuits every query; only
     * the error-count panel is refreshed from its separately cached count. The share-center label
     * is set only on a fresh query.
     */
    private HashMap<String, ArrayList<EfficiencyModel>> loadEfficiencyDataOfGroup() {
        final DateSpanPO dateSpanPO = this.getDateSpanPO();
        final HashMap<String, ArrayList<EfficiencyModel>> dataMapFromCache = this.deserializeEfficiencyDataFromCache(dateSpanPO.getDateSpanType());
        if (dataMapFromCache != null) {
            final String errorCountStr = this.getPageCache().get(dateSpanPO.getDateSpanType() + "errorCount");
            this.refreshErrorCountFP(StringUtils.isEmpty(errorCountStr) ? BigDecimal.ZERO : new BigDecimal(errorCountStr));
            return dataMapFromCache;
        }
        final IFormView view = this.getView();
        final FormShowParameter formShowParameter = view.getFormShowParameter();
        // This is the parse that needs the non-null "sharecenter" checked in afterBindData. A
        // non-numeric value throws NumberFormatException here.
        final Long sscId = Long.parseLong((String) formShowParameter.getCustomParam("sharecenter"));
        final long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("createorg", "=", sscId);
        // Admins see every group of the share center. Other users see only groups listing them as
        // a member, and only groups where they are team leader when team-leader mode is open for
        // the center.
        final boolean isAdmin = TeamLeaderApi.isAdminRole(String.valueOf(sscId), userId, "HXLFBW8ZGNH");
        if (!isAdmin) {
            qFilter.and("task_usergroup.entryentity.userfield", "=", userId);
            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
                qFilter.and("task_usergroup.entryentity.teamleader", "=", Boolean.TRUE);
            }
        }
        final DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,number,name", qFilter.toArray());
        // Null means no chart data. createScatterChart then shows the placeholder and hides the
        // error panel, and createRowsOfOneArea clears the rows.
        if (groups.size() == 0) {
            return null;
        }
        final DynamicObject sscName = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", sscId)});
        final Label scclabel = (Label) view.getControl("ssclabel");
        scclabel.setText(sscName.getString("name"));

        // Tasks are history rows of this center with pool type "2", no quality-sampling flag and a
        // complete time inside the span.
        final QFilter dateFilter = DateSpanCommonUtils.timeSection("completetime", dateSpanPO.getStartDateSpan(), dateSpanPO.getEndDateSpan());
        qFilter = new QFilter("sscid", "=", sscId)
                .and("pooltype", "=", "2")
                .and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK).and(dateFilter);

        final DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id,personid,usergroup.id,coefficient,expirestate", qFilter.toArray());
        // Buckets tasks by user group id. Groups returned by the group query that have no bucket
        // are skipped below, and tasks of groups outside that query are ignored.
        final Map<Long, List<DynamicObject>> taskGroupByUserGroup = tasks.stream().collect(Collectors.groupingBy(e -> e.getLong("usergroup.id")));

        final ArrayList<EfficiencyModel> entryList = new ArrayList<EfficiencyModel>(10);

        //汇总的
        BigDecimal totalEfficiency = BigDecimal.ZERO;
        BigDecimal totalOnTimeRate = BigDecimal.ZERO;
        BigDecimal errorCount = BigDecimal.ZERO;

        //有任务数据的分组数量
        int groupSize = 0;
        //查询分组下活跃人员数量
        final Map<Long, Integer> activeUserCountMap = queryUserGroupActiveUser(taskGroupByUserGroup.keySet());
        // groupSize counts only groups that have tasks. It drives both the colour index and the
        // divisor of the averages.
        for (DynamicObject group : groups) {
            long usergroup = group.getLong("id");
            List<DynamicObject> taskOfOneGroup = taskGroupByUserGroup.get(usergroup);
            if (taskOfOneGroup == null) {
                continue;
            }
            groupSize++;
            BigDecimal taskCount = BigDecimal.ZERO;
            BigDecimal onTimeTaskCount = BigDecimal.ZERO;

            for (DynamicObject task : taskOfOneGroup) {
                //处理任务量系数为0和负数的情况
                BigDecimal curTask = task.getBigDecimal("coefficient");
                // A zero or negative coefficient is replaced by 1 and counted in errorCount. So
                // coefficients 0, -2 and 1.5 add 1 + 1 + 1.5 = 3.5 to taskCount and 2 to
                // errorCount.
                if (curTask.compareTo(BigDecimal.ZERO) <= 0) {
                    curTask = BigDecimal.ONE;
                    errorCount = errorCount.add(BigDecimal.ONE);
                }

                taskCount = taskCount.add(curTask);

                // Any expirestate other than "2" counts as on time, and adds its coefficient to
                // the on-time weight.
                if (!"2".equals(task.getString("expirestate"))) {
                    onTimeTaskCount = onTimeTaskCount.add(curTask);
                }
            }
            // On-time rate is weighted by coefficient, kept to one decimal, rounded
            // half up. With coefficients 1, 1.5 and 2, where the 2 is overdue, the result is 2.5
            // * 100 / 4.5 = 55.555…, which becomes 55.6. taskCount is never zero here, because
            // each task adds at least 1.
            BigDecimal onTimeRate = onTimeTaskCount.multiply(new BigDecimal("100")).divide(taskCount, 1, RoundingMode.HALF_UP);

            // Distinct person ids among the group's tasks make the divisor for efficiency. This is
            // not the active-user count passed as the third constructor argument.
            Set<Long> userOfOneGroup = taskOfOneGroup.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))).keySet();
            final int peopleCount = userOfOneGroup.size();
            // Efficiency is weighted task volume per handler, kept to one decimal, rounded half
            // up. For example, 4.5 weighted tasks over 2 handlers gives 2.25, which becomes 2.3.
            final BigDecimal efficiency = taskCount.divide(new BigDecimal(peopleCount), 1, RoundingMode.HALF_UP);
            entryList.add(new EfficiencyModel(group.getString("name"), efficiency,
                    activeUserCountMap.getOrDefault(usergroup, 0),
                    onTimeRate,
                    colors[groupSize % 50]));
            totalEfficiency = totalEfficiency.add(efficiency);
            totalOnTimeRate = totalOnTimeRate.add(onTimeRate);
        }
        // Groups exist but none had tasks in the span. Null is returned before the cache is
        // updated.
        if (groupSize == 0) {
            return null;
        }
        // The error panel and its cached count are updated even for a custom span, whose data map
        // itself is not cached.
        this.refreshErrorCountFP(errorCount);
        this.getPageCache().put(dateSpanPO.getDateSpanType() + "errorCount", errorCount.toPlainString());
        /* 按人均效能逆序排序 */
        entryList.sort((b, a) -> a.getEfficiency().compareTo(b.getEfficiency()));
        final BigDecimal groupCount = new BigDecimal(groupSize);
        // Both averages are plain means of the per-group values, not weighted by task count. For
        // example, rates 80.0 and 55.6 give 67.8.
        final BigDecimal averageOnTimeRate = totalOnTimeRate.divide(groupCount, 1, RoundingMode.HALF_UP);
        final BigDecimal averageEfficiency = totalEfficiency.divide(groupCount, 1, RoundingMode.HALF_UP);
        final int initSize = entryList.size() / 2;
        final ArrayList<EfficiencyModel> firstAreaData = new ArrayList<EfficiencyModel>(initSize);
        final ArrayList<EfficiencyModel> secondAreaData = new ArrayList<EfficiencyModel>(initSize);
        final ArrayList<EfficiencyModel> thirdAreaData = new ArrayList<EfficiencyModel>(initSize);
        final ArrayList<EfficiencyModel> fourthAreaData = new ArrayList<EfficiencyModel>(initSize);
        // entryList has just been sorted by efficiency, highest first, so each area list keeps
        // that order. Area 1 is at or above both averages. Area 2 is above average efficiency with
        // a below-average rate. Area 3 is below on both. Area 4 takes the rest, including a
        // below-average efficiency with an at-or-above-average rate, and an efficiency equal to
        // the average with a below-average rate.
        for (EfficiencyModel e : entryList) {
            final BigDecimal efficiency = e.getEfficiency();
            final BigDecimal onTimeRate = e.getOnTimeRate();
            if (efficiency.compareTo(averageEfficiency) >= 0 && onTimeRate.compareTo(averageOnTimeRate) >= 0) {
                firstAreaData.add(e);
            } else if (efficiency.compareTo(averageEfficiency) > 0 && onTimeRate.compareTo(averageOnTimeRate) < 0) {
                secondAreaData.add(e);
            } else if (efficiency.compareTo(averageEfficiency) < 0 && onTimeRate.compareTo(averageOnTimeRate) < 0) {
                thirdAreaData.add(e);
            } else {
                fourthAreaData.add(e);
            }
        }

        final HashMap<String, ArrayList<EfficiencyModel>> dataMap = new HashMap<String, ArrayList<EfficiencyModel>>();
        dataMap.put("0", entryList);
        dataMap.put("1", firstAreaData);
        dataMap.put("2", secondAreaData);
        dataMap.put("3", thirdAreaData);
        dataMap.put("4", fourthAreaData);

        //自定义时间不缓存
        if (!DateSpanEnum.CUSTOM.getNumber().equals(dateSpanPO.getDateSpanType())) {
            // The map is stored as JSON under the bare span type.
            // deserializeEfficiencyDataFromCache reads it back from that key, so a later refresh
            // of the same span skips every query. A custom span is recomputed on each refresh.
            this.getPageCache().put(dateSpanPO.getDateSpanType(), SerializationUtils.toJsonString(dataMap));
        }
        return dataMap;
    }

    /**
     * Counts user-entry rows with use status true for each given group id. Groups without such
     * rows are absent from the result, and the caller turns that into 0 with getOrDefault.
     */
    private Map<Long, Integer> queryUserGroupActiveUser(Set<Long> usergoups) {
        QFilter qFilter = new QFilter("entryentity.groupid", "in", usergoups)
                .and("entryentity.usestatus", "=", true);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "task_usergroup", "entryentity.groupid,entryentity.userfield", qFilter.toArray(), null);
             DataSet groupedDataSet = dataSet.groupBy(new String[]{"entryentity.groupid"})
                     .count("entryentity.userfield")
                     .finish()) {
            // toMap cannot see duplicate keys, because groupBy gives one row per group id.
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(groupedDataSet, Spliterator.ORDERED), false)
                    .collect(Collectors.toMap(row -> row.getLong("entryentity.groupid"), row -> row.getInteger("entryentity.userfield")));
        }
    }

    /**
     * Builds the ECharts-style option map and pushes it to the "efficiencyscatterchart" control.
     * The selected area only changes the shaded mark area, never which points are plotted.
     */
    private void createScatterChart(final HashMap<String, ArrayList<EfficiencyModel>> dataMap, final String area) {
        final IFormView view = this.getView();
        // An empty or absent data set shows the placeholder flex instead of the chart, legend and
        // error panel.
        if (dataMap == null || dataMap.get("0").isEmpty()) {
            // The error panel is hidden together with the chart. On the data path it is not made
            // visible here, because refreshErrorCountFP already set its visibility during loading.
            view.setVisible(Boolean.FALSE, new String[]{"contentflexcore", "legendfp", "errorcountfp"});
            view.setVisible(Boolean.TRUE, new String[]{"defaultflex"});
        } else {

            final ArrayList<EfficiencyModel> efficiencyModels = dataMap.get("0");

            view.setVisible(Boolean.TRUE, new String[]{"contentflexcore", "legendfp"});
            view.setVisible(Boolean.FALSE, new String[]{"defaultflex"});
            //Y轴最大值
            BigDecimal maxEfficiency = BigDecimal.ZERO;
            final ArrayList<HashMap<String, Object>> seriesData = new ArrayList<HashMap<String, Object>>();
            final int itemCount = efficiencyModels.size();
            for (int i = 0; i < itemCount; ++i) {
                final EfficiencyModel e = efficiencyModels.get(i);
                final BigDecimal curEfficiency = e.getEfficiency();
                final HashMap<String, Object> itemMap = new HashMap<String, Object>();
                // Each point is [on-time rate, efficiency], so x is the rate and y the efficiency.
                // The keys "g" and "e" are read by name in the tooltip formatter below, so
                // renaming them means editing that script too.
                itemMap.put("value", new BigDecimal[]{e.getOnTimeRate(), curEfficiency});
                itemMap.put("g", e.getGroupName());
                itemMap.put("e", e.getEfficiency());
                itemMap.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", e.getColor())));
                seriesData.add(itemMap);
                if (curEfficiency.compareTo(maxEfficiency) > 0) {
                    maxEfficiency = curEfficiency;
                }
            }

            //计算Y轴最大值
            final BigDecimal maxValueOfYAxis = EfficiencyHelper.calcFitMaxValue(maxEfficiency);

            final HashMap<String, Object> chartData = new HashMap<String, Object>();

            //图形尺寸
            final HashMap<String, Object> gridMap = new HashMap<String, Object>();
            gridMap.put("top", "12%");
            gridMap.put("right", "8%");
            gridMap.put("bottom", "10%");
            chartData.put("grid", gridMap);

            //提示样式
            final HashMap<String, Object> tooltipMap = new HashMap<String, Object>();
            tooltipMap.put("show", Boolean.TRUE);
            tooltipMap.put("position", "inside");
            tooltipMap.put("trigger", "item");
            final String efficStr = ResManager.loadKDString("人均效能：", "SscEfficiencyGroupDetailMobFormPlugin_6", "ssc-task-mobile", new Object[0]);
            final String onTimeRateStr = ResManager.loadKDString("及时率：", "SscEfficiencyGroupDetailMobFormPlugin_2", "ssc-task-mobile", new Object[0]);
            // Built as JavaScript source in a string, with localized labels spliced in as
            // literals. The client turns it into a function through the "functions" paths set
            // below.
            tooltipMap.put("formatter", "function(i) {return i.data.g + '<br />"
                    + efficStr + "' + i.data.e.toFixed(1) + '<br />"
                    + onTimeRateStr + "' + i.data.value[0].toFixed(1) + '%';}");
            chartData.put("tooltip", tooltipMap);

            //x轴
            final HashMap<String, Object> xAxisMap = new HashMap<String, Object>();
            xAxisMap.put("name", ResManager.loadKDString("处理及时率（%）", "SscEfficiencyGroupDetailMobFormPlugin_3", "ssc-task-mobile", new Object[0]));
            xAxisMap.put("nameLocation", "center");
            xAxisMap.put("nameGap", 24);
            xAxisMap.put("type", "value");
            xAxisMap.put("axisTick", Collections.singletonMap("show", Boolean.FALSE));
            xAxisMap.put("splitLine", Collections.singletonMap("show", Boolean.FALSE));
            final HashMap<String, Object> xAxisLineMap = new HashMap<String, Object>();
            xAxisLineMap.put("show", Boolean.TRUE);
            xAxisLineMap.put("symbol", new String[]{"none", "arrow"});
            xAxisLineMap.put("symbolSize", new int[]{8, 8});
            xAxisLineMap.put("lineStyle", Collections.singletonMap("color", "#999999"));
            xAxisMap.put("axisLine", xAxisLineMap);
            // The x axis is fixed to 0–100 in steps of 25, because the rate is a percentage.
            xAxisMap.put("interval", 25);
            xAxisMap.put("max", 100);
            chartData.put("xAxis", new HashMap[]{xAxisMap});

            //y轴
            final HashMap<String, Object> yAxisMap = new HashMap<String, Object>();
            yAxisMap.put("name", ResManager.loadKDString("人均效能", "SscEfficiencyGroupDetailMobFormPlugin_4", "ssc-task-mobile", new Object[0]));
            yAxisMap.put("nameGap", 22);
            yAxisMap.put("type", "value");
            yAxisMap.put("axisTick", Collections.singletonMap("show", Boolean.FALSE));
            yAxisMap.put("splitLine", Collections.singletonMap("show", Boolean.FALSE));
            final HashMap<String, Object> yAxisLineMap = new HashMap<String, Object>();
            yAxisLineMap.put("show", Boolean.TRUE);
            yAxisLineMap.put("symbol", new String[]{"none", "arrow"});
            yAxisLineMap.put("symbolSize", new int[]{8, 8});
            yAxisLineMap.put("lineStyle", Collections.singletonMap("color", "#999999"));
            yAxisMap.put("axisLine", yAxisLineMap);
            yAxisMap.put("max", maxValueOfYAxis);
            yAxisMap.put("interval", maxValueOfYAxis.divide(new BigDecimal(4), 1, RoundingMode.HALF_UP));
            yAxisMap.put("axisLabel", Collections.singletonMap("formatter", "function(v, i) {return v.toFixed(1)}"));
            chartData.put("yAxis", new HashMap[]{yAxisMap});

            //散点系列
            final HashMap<String, Object> seriesMap = new HashMap<String, Object>();
            seriesMap.put("type", "scatter");
            seriesMap.put("data", seriesData);
            // 根据选中区域标记对应区域
            seriesMap.put("markArea", this.markAreaBySelectedTag(area, maxValueOfYAxis));

            //辅助线
            final HashMap<String, Object> markLineMap = new HashMap<String, Object>();
            markLineMap.put("silent", Boolean.TRUE);
            markLineMap.put("symbol", "none");
            markLineMap.put("precision", 1);
            markLineMap.put("tooltip", Collections.singletonMap("show", Boolean.FALSE));
            final HashMap<String, Object> lineStyleMap = new HashMap<String, Object>();
            lineStyleMap.put("type", "dashed");
            lineStyleMap.put("normal", Collections.singletonMap("color", "#999999"));
            markLineMap.put("lineStyle", lineStyleMap);
            // Two dashed average lines are drawn. The second sets valueIndex 0, so it averages the
            // on-time rate on the x axis; the first leaves the dimension at the chart default.
            final HashMap<String, Object> markLineDataMap1 = new HashMap<String, Object>();
            markLineDataMap1.put("type", "average");
            final HashMap<String, Object> markLineDataMap2 = new HashMap<String, Object>();
            markLineDataMap2.put("type", "average");
            markLineDataMap2.put("valueIndex", 0);
            markLineMap.put("data", new HashMap[]{markLineDataMap1, markLineDataMap2});
            seriesMap.put("markLine", markLineMap);
            chartData.put("series", new HashMap[]{seriesMap});

            //这是函数路径
            final List<Object> toolTipFuncPath = new ArrayList<Object>();
            toolTipFuncPath.add("tooltip");
            toolTipFuncPath.add("formatter");

            final List<Object> yAxisLabelFuncPath = new ArrayList<Object>();
            yAxisLabelFuncPath.add("yAxis");
            yAxisLabelFuncPath.add(0);
            yAxisLabelFuncPath.add("axisLabel");
            yAxisLabelFuncPath.add("formatter");
            //这里需要注意的是将需要转换function的反向放在这里不然无法找到反序列化的function路径
            chartData.put("functions", new Object[]{toolTipFuncPath, yAxisLabelFuncPath});
            final IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            try {
                // Pauses the request thread for 300 ms before the chart data is pushed to the
                // client.
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
            }
            // Replaces the chart's whole "data" property with the new option map on each refresh.
            clientViewProxy.setFieldProperty("efficiencyscatterchart", "data", chartData);
        }
    }

    /**
     * 根据选中区域标记对应区域
     *
     * @param area          所选区域
     * @param yAxisMaxValue y轴最大值
     * @return 标记区域配置
     */
    private HashMap<String, Object> markAreaBySelectedTag(String area, BigDecimal yAxisMaxValue) {
        // The mark area runs from beginPoint to endPoint, and "average" refers to the same
        // averages that the dashed lines show. Area 1 sets only the begin point at the two
        // averages. Areas 2 to 4 bound x by 0.5, the average or 100, and bound y by 0, the average
        // or the axis top. Any other key, such as "0", leaves both points empty.
        final HashMap<String, Object> beginPoint = new HashMap<String, Object>();
        final HashMap<String, Object> endPoint = new HashMap<String, Object>();
        //第一区
        if (KEY_AREA1.equals(area)) {
            beginPoint.put("xAxis", "average");
            beginPoint.put("yAxis", "average");
        } else if (KEY_AREA2.equals(area)) {
            //第二区
            beginPoint.put("xAxis", 0.5d);
            beginPoint.put("yAxis", "average");
            endPoint.put("xAxis", "average");
            endPoint.put("yAxis", yAxisMaxValue);
        } else if (KEY_AREA3.equals(area)) {
            //第三区域
            beginPoint.put("xAxis", 0.5d);
            beginPoint.put("yAxis", 0);
            endPoint.put("xAxis", "average");
            endPoint.put("yAxis", "average");
        } else if (KEY_AREA4.equals(area)) {
            //第四区
            beginPoint.put("xAxis", "average");
            beginPoint.put("yAxis", 0);
            endPoint.put("xAxis", 100);
            endPoint.put("yAxis", "average");
        }
        final HashMap<String, Object> markAreaMap = new HashMap<String, Object>();
        markAreaMap.put("silent", Boolean.TRUE);
        markAreaMap.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", "#CDFEFC")));
        markAreaMap.put("data", new Object[]{new Object[]{beginPoint, endPoint}});
        return markAreaMap;
    }

    private void createRowsOfOneArea(final HashMap<String, ArrayList<EfficiencyModel>> dataMap, final String area) {
        // With no data the rows of the previous span are cleared and none are added.
        if (dataMap == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        // An area key missing from the map, or an empty list, leaves the entry with no rows after
        // the delete.
        final List<EfficiencyModel> entryOfOneArea = dataMap.get(area);
        final IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        if (entryOfOneArea != null && !entryOfOneArea.isEmpty()) {
            // The rows are filled between beginInit and endInit with setValueFast. updateView then
            // sends the finished entry to the client in one step.
            model.beginInit();
            final int size = entryOfOneArea.size();
            model.batchCreateNewEntryRow("entryentity", size);
            final DynamicObjectCollection efficiencyEntryEntity = model.getEntryEntity("entryentity");
            final DynamicProperty groupName = efficiencyEntryEntity.getDynamicObjectType().getProperty("groupname");
            final DynamicProperty efficiency = efficiencyEntryEntity.getDynamicObjectType().getProperty("efficiency");
            final DynamicProperty peopleCount = efficiencyEntryEntity.getDynamicObjectType().getProperty("peoplecount");
            final DynamicProperty onTimeRate = efficiencyEntryEntity.getDynamicObjectType().getProperty("ontimerate");
            final DynamicProperty color = efficiencyEntryEntity.getDynamicObjectType().getProperty("color");
            for (int i = 0; i < size; ++i) {
                final EfficiencyModel efficiencyModel = entryOfOneArea.get(i);
                final DynamicObject entry = efficiencyEntryEntity.get(i);
                groupName.setValueFast(entry, efficiencyModel.getGroupName());
                efficiency.setValueFast(entry, efficiencyModel.getEfficiency());
                peopleCount.setValueFast(entry, efficiencyModel.getPeopleCount());
                // The rate is stored as text with a percent sign, so 55.6 becomes "55.6%".
                onTimeRate.setValueFast(entry, efficiencyModel.getOnTimeRate() + "%");
                color.setValueFast(entry, efficiencyModel.getColor());
            }
            model.endInit();
            final IFormView view = this.getView();
            view.updateView("entryentity");
        }
    }

    /**
     * Returns null when nothing is cached for the span type, which makes the caller query afresh.
     * Malformed JSON raises a KDBizException instead of falling back to a query.
     */
    private HashMap<String, ArrayList<EfficiencyModel>> deserializeEfficiencyDataFromCache(final String dateRange) {
        final String dataStr = this.getPageCache().get(dateRange);
        if (dataStr != null) {
            final ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
            final TypeFactory typeFactory = objectMapper.getTypeFactory();
            // The map type is built explicitly, so that the lists come back as EfficiencyModel
            // objects and not as plain maps.
            final SimpleType stringType = ReferenceType.constructUnsafe(String.class);
            final CollectionType collectionType = typeFactory.constructCollectionType(ArrayList.class, EfficiencyModel.class);
            final MapType mapType = typeFactory.constructMapType(HashMap.class, stringType, collectionType);
            try {
                return (HashMap<String, ArrayList<EfficiencyModel>>) objectMapper.readValue(dataStr, mapType);
            } catch (JsonProcessingException e) {
                throw new KDBizException("error to deserialize cache efficiency data");
            }
        }
        return null;
    }

    /**
     * Shows the panel only for a positive count, with the count put into the localized message
     * through %s. For example, 3 gives "3…". A zero count, including the one produced from an
     * empty cached string, hides the panel.
     */
    private void refreshErrorCountFP(final BigDecimal errorCount) {
        if (errorCount.compareTo(BigDecimal.ZERO) > 0) {
            final Label errorCountLabel = (Label) this.getControl("errorcountlabel");
            errorCountLabel.setText(String.format(ResManager.loadKDString("%s条任务获取任务量系数失败，默认为标准系数1.00。", "SscEfficiencyGroupDetailMobFormPlugin_5", "ssc-task-mobile", new Object[0]), errorCount));
            this.getView().setVisible(Boolean.TRUE, new String[]{"errorcountfp"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"errorcountfp"});
        }
    }

}
