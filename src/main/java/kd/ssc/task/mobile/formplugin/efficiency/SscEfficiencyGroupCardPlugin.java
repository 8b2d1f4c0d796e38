/*
 * Draws a mobile card that plots, for a chosen date span, each user group's per-person workload
 * against its on-time rate as a scatter chart. After data binding, cards that are not shared first
 * check a specific view permission, and every card then needs the "sharecenter" custom parameter
 * before loading. loadEfficiencyDataOfGroup queries the groups the user may see and the processed
 * task history, aggregates them per group and returns sorted models. createScatterChart turns that
 * list into a chart configuration pushed to the client. Results for non-custom spans are kept in
 * the page cache under the span type, so switching spans repeats the same path and may hit the
 * cache.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.TeamLeaderApi;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

/**
 * 共享中心-卡片空间-用户组效能分布
 */
public class SscEfficiencyGroupCardPlugin extends SscDateSpanCardTemplatePlugin {

    /**
     * Fifty point colours chosen by groupSize % 50; because groupSize is incremented before
     * lookup, the first plotted group takes index 1 and index 0 is only reached at the 50th,
     * 100th... group, after which colours repeat.
     */
    private String[] colors = new String[]{"#281198","#CD393B","#5BC071","#AA206C","#FC93D7",
            "#F91121","#EF7F88","#1E49DB","#CDD89C","#8C53BC",
            "#E2CB05","#BD003B","#F1FA61","#5B7664","#03E53C",
            "#94FCDC","#D6DDF2","#D88A09","#AFACA3","#AF452E",
            "#FE39DE","#403A04","#799A8C","#8670B9","#B5D064",
            "#9E2729","#82A311","#C30D02","#029292","#DA489F",
            "#0AA9C6","#7F51F0","#0671F2","#826A09","#319381",
            "#B89F21","#CD6698","#7C19AA","#7844BD","#BF8FAA",
            "#F23394","#400E85","#B60E2E","#E63DF1","#5DDADE",
            "#0818D5","#603563","#E86E35","#C3928E","#A2367C"};

    /**
     * 切换时间范围后刷新效能散点图
     */
    @Override
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {
        // Goes through the page cache first, so switching back to an already loaded non-custom
        // span does not query again.
        refreshEfficiencyScatterChart();
    }

    /**
     * 初始化时间默认选择“本月”
     */
    @Override
    protected Map<String, String> setDefaultDateType() {
        HashMap<String, String> dateTypeMap = new HashMap<>();
        // The key must be the date span panel's id, the same id passed to getDateSpanPO and used
        // in the start_/end_ page cache keys.
        dateTypeMap.put("date_span_panel", DateSpanEnum.CURRENT_MONTH.getNumber());
        return dateTypeMap;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never receives events from the detail button.
        addClickListeners("detailbtn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("detailbtn".equals(key)) {
            // 跳转到用户组效能分析页面
            jumpToGroupEfficiencyDetailPage();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 非分享卡片时校验用户组效能分析查看权限
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A missing or non-"true" value counts as not shared, so the check runs; shared cards skip
        // it entirely.
        if(!"true".equals(formShowParameter.getCustomParam("CARD_IS_SHARE"))) {
            long userId = RequestContext.get().getCurrUserId();
            String appId = AppMetadataCache.getAppInfo("ssc").getId();
            String entityNum = "ssc_index_m";
            String permItemId = "1QK0=48VR690";// 用户组效能分布
            // On failure the method returns before the share center check and chart load, leaving
            // only the placeholder label visible, including the filter panel hidden.
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
            if (!hasPerm) {
                IFormView view = getView();
                // 不显示其他控件，只展示空页面
                view.setVisible(Boolean.FALSE, "contentflexcore", "flexfilter", "detailbtn", "cc_icon_popover");
                view.setVisible(Boolean.TRUE, "defaultflex");

                ((Label)view.getControl("defaultlabel")).setText(ResManager.loadKDString("您没有用户组效能分析的查看权限。", "SscEfficiencyGroupCardPlugin_01", "ssc-task-mobile", new Object[0]));
                return;
            }
        }

        // The cast assumes the parameter was stored as a String; a null value aborts binding with
        // a business exception instead of failing later in Long.parseLong.
        String sscIdStr = (String) formShowParameter.getCustomParam("sharecenter");
        if(sscIdStr == null) {
            throw new KDBizException(ResManager.loadKDString("共享中心未指定。", "SscEfficiencyGroupCardPlugin_0", "ssc-task-mobile", new Object[0]));
        }

        refreshEfficiencyScatterChart();
    }

    /**
     *  刷新效能散点图
     */
    private void refreshEfficiencyScatterChart() {
        // The list is null when the user has no visible groups and empty when no group has tasks;
        // createScatterChart handles both by showing the placeholder.
        ArrayList<EfficiencyModel> efficiencyModels = loadEfficiencyDataOfGroup();

        createScatterChart(efficiencyModels);
    }

    /**
     * 加载用户组对应的效能数据
     */
    private ArrayList<EfficiencyModel> loadEfficiencyDataOfGroup() {
        DateSpanPO dateSpanPO = getDateSpanPO();
        String dateSpanType = dateSpanPO.getDateSpanType();
        IPageCache pageCache = this.getPageCache();
        // 使用缓存
        String dataStr = pageCache.get(dateSpanType);
        if(dataStr != null){
            String errorCountStr = pageCache.get(dateSpanType + "errorCount");
            // A missing or empty stored count is read as zero, which hides the warning panel.
            refreshErrorCountFP(StringUtils.isEmpty(errorCountStr)?BigDecimal.ZERO: new BigDecimal(errorCountStr));
            return (ArrayList<EfficiencyModel>) SerializationUtils.fromJsonStringToList(dataStr, EfficiencyModel.class);
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Throws NumberFormatException if the parameter is not a numeric id string.
        Long sscId = Long.parseLong((String) formShowParameter.getCustomParam("sharecenter"));// 共享中心
        long userId = RequestContext.get().getCurrUserId();

        // 获取用户组信息
        QFilter qFilter = new QFilter("createorg", "=", sscId);
        // Administrators see every group created by the share center; others only groups listing
        // them as a member, further limited to entries flagged team leader when team leader mode
        // is on for that share center.
        boolean isAdmin = TeamLeaderApi.isAdminRole(String.valueOf(sscId), userId, "HXLFBW8ZGNH");  //是否是管理员
        if (!isAdmin) {
            qFilter.and("task_usergroup.entryentity.userfield", "=", userId);
            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
                qFilter.and("task_usergroup.entryentity.teamleader","=", Boolean.TRUE);
            }
        }
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,number,name", new QFilter[]{qFilter});
        if(groups.size() == 0){
            // Returning here skips refreshErrorCountFP and caching, so the warning panel keeps its
            // previous visibility and the span is queried again next time.
            return null;// 当前用户没有任何用户组
        }

        // 获取已处理的任务历史
        QFilter dateFilter = DateSpanCommonUtils.timeSection("completetime", dateSpanPO.getStartDateSpan(), dateSpanPO.getEndDateSpan());
        // Only tasks of this share center with pool type "2", not in the quality sample library,
        // and completed inside the span's start and end dates.
        QFilter filters = new QFilter("sscid", "=", sscId)
                .and("pooltype", "=", "2")// 已处理
                .and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK)
                .and(dateFilter);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id,personid,usergroup.id,coefficient,expirestate", filters.toArray());
        // 用户组组任务信息
        Map<Long, List<DynamicObject>> taskGroupByUserGroup = tasks.stream().collect(Collectors.groupingBy(e -> e.getLong("usergroup.id")));

        ArrayList<EfficiencyModel> entryList = new ArrayList<>(10);
        BigDecimal efficiencyOfOneGroup;
        // 任务量系数不大于0的任务个数
        BigDecimal errorCount = BigDecimal.ZERO;

        // 设置用户组散点图中散点的颜色
        int groupSize = 0;
        for (DynamicObject group : groups) {
            List<DynamicObject> taskOfOneGroup = taskGroupByUserGroup.get(group.getLong("id"));
            // Groups without processed tasks get no point and do not advance groupSize, so they
            // take no colour.
            if(taskOfOneGroup == null){
                continue;// 该用户组的人员没有任何已处理的任务
            }
            groupSize ++;

            BigDecimal taskCount = BigDecimal.ZERO;// 用户组的任务总量
            BigDecimal onTimeTaskCount = BigDecimal.ZERO;// 及时处理的任务总量

            // Every coefficient added is positive (non-positive ones become 1), so taskCount is at
            // least the task count and the rate and efficiency divisions below never divide by
            // zero.
            for (DynamicObject task : taskOfOneGroup) {
                BigDecimal curTask = task.getBigDecimal("coefficient");
                // Example: coefficients 2, 0 and 1.5 give taskCount 2 + 1 + 1.5 = 4.5 and raise
                // errorCount by one; errorCount sums over all groups.
                if(curTask.compareTo(BigDecimal.ZERO) <= 0){
                    //处理coefficient不大于0的情况，按标准系数1计算
                    curTask = BigDecimal.ONE;
                    errorCount = errorCount.add(BigDecimal.ONE);
                }
                taskCount = taskCount.add(curTask);// 用户组某个成员的任务总量累加
                // Only expire state "2" counts as late; any other value, including null, is on
                // time. If the task with 2 were late, onTimeTaskCount is 2.5 and the rate is 250 /
                // 4.5 = 55.6 at one decimal, HALF_UP.
                if(!"2".equals(task.getString("expirestate"))){
                    onTimeTaskCount = onTimeTaskCount.add(curTask);// 用户组某个成员及时处理任务总量累加
                }
            }

            // 及时率
            BigDecimal onTimeRate = onTimeTaskCount.multiply(new BigDecimal("100")).divide(taskCount, 1, RoundingMode.HALF_UP);// 及时率
            //用户组组员个数
            Set<Long> userOfOneGroup = taskOfOneGroup.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))).keySet();
            // People are the distinct personid values among this group's tasks, not the group's
            // full membership, so the count is at least one.
            int peopleCount = userOfOneGroup.size();
            // 效能
            efficiencyOfOneGroup = taskCount.divide(new BigDecimal(peopleCount), 1, RoundingMode.HALF_UP);// 效能
            // Efficiency is workload per person at one decimal, HALF_UP; for 4.5 over 2 people it
            // is 2.25, rounded to 2.3.
            entryList.add(new EfficiencyModel(group.getString("name"), efficiencyOfOneGroup, peopleCount, onTimeRate, colors[groupSize % 50]));
        }
        // The comparator's parameters are swapped (b, a), which makes the sort descending by
        // efficiency.
        entryList.sort((b, a)->a.getEfficiency().compareTo(b.getEfficiency()));// 根据效能降序排序

        // Called after all groups so the message shows the total across groups for this span.
        refreshErrorCountFP(errorCount); //刷新系数为0的任务数量字段提示

        //缓存非自定义日期的效能数据
        if (!DateSpanEnum.CUSTOM.getNumber().equals(dateSpanType)) {
            // The list is stored as JSON and read back with fromJsonStringToList, so
            // EfficiencyModel must survive that round trip; the count is stored as a plain decimal
            // string.
            pageCache.put(dateSpanType, SerializationUtils.toJsonString(entryList));
            pageCache.put(dateSpanType + "errorCount", errorCount.toPlainString());
        }

        return entryList;
    }

    /**
     * 创建散点图
     */
    private void createScatterChart(ArrayList<EfficiencyModel> efficiencyModels) {
        IFormView view = getView();
        // Unlike the permission case, the filter panel stays visible here so the user can pick
        // another span.
        if (efficiencyModels == null || efficiencyModels.isEmpty()) {
            view.setVisible(Boolean.FALSE, "contentflexcore", "detailbtn", "cc_icon_popover", "legendfp");
            view.setVisible(Boolean.TRUE, "defaultflex");
            return;
        }
        view.setVisible(Boolean.TRUE, "contentflexcore", "detailbtn", "cc_icon_popover","legendfp");
        view.setVisible(Boolean.FALSE, "defaultflex");

        // Starting at zero is enough because every efficiency is a positive workload divided by a
        // positive head count.
        BigDecimal maxEfficiency = BigDecimal.ZERO;

        // 创建数据项，即散点的数据
        ArrayList<HashMap<String, Object>> seriesData = new ArrayList<>();
        final int itemCount = efficiencyModels.size();
        for (int i = 0; i < itemCount; ++i) {
            EfficiencyModel e = efficiencyModels.get(i);
            BigDecimal curEfficiency = e.getEfficiency();
            HashMap<String, Object> itemMap = new HashMap<>();
            // The value pair is [x = on-time rate, y = efficiency]; "g" and "e" are extra fields
            // read by the tooltip formatter below.
            itemMap.put("value", new BigDecimal[]{e.getOnTimeRate(), curEfficiency});
            itemMap.put("g", e.getGroupName());
            itemMap.put("e", e.getEfficiency());
            // Per-point colour, nested under itemStyle.normal as the chart option expects.
            itemMap.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", e.getColor())));
            seriesData.add(itemMap);
            if(curEfficiency.compareTo(maxEfficiency) > 0){
                maxEfficiency = curEfficiency;
            }
        }

        // y轴最大值
        BigDecimal maxValueOfYAxis = EfficiencyHelper.calcFitMaxValue(maxEfficiency);


        HashMap<String, Object> chartData = new HashMap<>();
        // 内边界
        HashMap<String, Object> gridMap = new HashMap<>();
        gridMap.put("top", "12%");
        gridMap.put("right", "8%");
        gridMap.put("bottom", "10%");
        chartData.put("grid", gridMap);

        // 提示框
        HashMap<String, Object> tooltipMap = new HashMap<>();
        tooltipMap.put("show", Boolean.TRUE);
        tooltipMap.put("position", "inside");
        tooltipMap.put("trigger", "item");
        String efficStr = ResManager.loadKDString("人均效能：", "SscEfficiencyGroupCardPlugin_8", "ssc-task-mobile", new Object[0]);
        String onTimeRateStr = ResManager.loadKDString("及时率：", "SscEfficiencyGroupCardPlugin_2", "ssc-task-mobile", new Object[0]);
        // A JavaScript function kept as a string; the "functions" entry below lists its path so
        // the client turns it into a function, with the localized labels embedded in its string
        // literals.
        tooltipMap.put("formatter", "function(i) {return i.data.g + '<br />" + efficStr + "' + i.data.e.toFixed(1) + '<br />" + onTimeRateStr + "' + i.data.value[0].toFixed(1) + '%';}");
        chartData.put("tooltip", tooltipMap);

        // x轴，平均处理及时率
        HashMap<String, Object> xAxisMap = new HashMap<>();
        xAxisMap.put("name", ResManager.loadKDString("处理及时率（%）", "SscEfficiencyGroupCardPlugin_3", "ssc-task-mobile", new Object[0]));
        xAxisMap.put("nameLocation", "center");
        xAxisMap.put("nameGap", 24);// 坐标轴名称与轴线之间的距离
        xAxisMap.put("type", "value");
        xAxisMap.put("axisTick", Collections.singletonMap("show", Boolean.FALSE));
        xAxisMap.put("splitLine", Collections.singletonMap("show", Boolean.FALSE));
        HashMap<String, Object> xAxisLineMap = new HashMap<>();
        xAxisLineMap.put("show", Boolean.TRUE);
        xAxisLineMap.put("symbol", new String[]{"none","arrow"});
        xAxisLineMap.put("symbolSize", new int[]{8, 8});
        xAxisLineMap.put("lineStyle", Collections.singletonMap("color", "#999999"));
        xAxisMap.put("axisLine", xAxisLineMap);
        // Ticks every 25 up to the maximum of 100, since the on-time rate is a percentage.
        xAxisMap.put("interval", 25);
        xAxisMap.put("max", 100);// 最大值
        chartData.put("xAxis", new HashMap[]{xAxisMap});

        // y轴，平均处理工作量
        HashMap<String, Object> yAxisMap = new HashMap<>();
        yAxisMap.put("name", ResManager.loadKDString("人均效能", "SscEfficiencyGroupCardPlugin_4", "ssc-task-mobile", new Object[0]));
        yAxisMap.put("nameGap", 22);// 坐标轴名称与轴线之间的距离
        yAxisMap.put("type", "value");
        yAxisMap.put("axisTick", Collections.singletonMap("show", Boolean.FALSE));
        yAxisMap.put("splitLine", Collections.singletonMap("show", Boolean.FALSE));
        HashMap<String, Object> yAxisLineMap = new HashMap<>();
        yAxisLineMap.put("show", Boolean.TRUE);
        yAxisLineMap.put("symbol", new String[]{"none","arrow"});
        yAxisLineMap.put("symbolSize", new int[]{8, 8});
        yAxisLineMap.put("lineStyle", Collections.singletonMap("color", "#999999"));
        yAxisMap.put("axisLine", yAxisLineMap);
        yAxisMap.put("max", maxValueOfYAxis);// 最大值
        // Splits the y range into four ticks at one decimal; for a maximum of 10 the interval is
        // 2.5.
        yAxisMap.put("interval", maxValueOfYAxis.divide(new BigDecimal(4), 1, RoundingMode.HALF_UP));// 刻度大小
        // Another function-as-string, converted on the client through the second path in
        // "functions".
        yAxisMap.put("axisLabel", Collections.singletonMap("formatter", "function(v, i) {return v.toFixed(1)}"));
        chartData.put("yAxis", new HashMap[]{yAxisMap});

        // 数据系列
        HashMap<String, Object> seriesMap = new HashMap<>();
        seriesMap.put("type", "scatter");
        seriesMap.put("data", seriesData);

        // 背景区域
        HashMap<String, Object> markAreaMap = new HashMap<>();
        markAreaMap.put("silent", Boolean.TRUE);
        markAreaMap.put("itemStyle", Collections.singletonMap("normal", Collections.singletonMap("color", "#CDFEFC")));
        HashMap<String, Object> beginPoint = new HashMap<>();
        // The shaded background area is anchored at the average of both axes.
        beginPoint.put("xAxis", "average");
        beginPoint.put("yAxis", "average");
        HashMap<String, Object> endPoint = new HashMap<>();
        markAreaMap.put("data", new Object[]{
                new Object[]{
                        beginPoint,
                        endPoint
                }
        });
        seriesMap.put("markArea", markAreaMap);


        //参考线（水平线和垂直线）,类型：平均值
        HashMap<String, Object> markLineMap = new HashMap<>();
        markLineMap.put("silent", Boolean.TRUE);
        markLineMap.put("symbol", "none");
        markLineMap.put("precision", 1);
        markLineMap.put("tooltip", Collections.singletonMap("show", Boolean.FALSE));

        HashMap<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("type", "dashed");
        lineStyleMap.put("normal", Collections.singletonMap("color", "#999999"));
        markLineMap.put("lineStyle", lineStyleMap);
        HashMap<String, Object> markLineDataMap1 = new HashMap<>();
        // Both reference lines use type average: this one uses the default value dimension, while
        // the next sets valueIndex 0 so its average is taken over the x values, the on-time rates.
        markLineDataMap1.put("type", "average");
        HashMap<String, Object> markLineDataMap2 = new HashMap<>();
        markLineDataMap2.put("type", "average");
        markLineDataMap2.put("valueIndex", 0);
        markLineMap.put("data", new HashMap[]{markLineDataMap1, markLineDataMap2});
        seriesMap.put("markLine", markLineMap);

        //格式化函数(配置中的函数)转换
        List<Object> toolTipFuncPath = new ArrayList<>();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        List<Object> yAxisLabelFuncPath = new ArrayList<>();
        yAxisLabelFuncPath.add("yAxis");
        yAxisLabelFuncPath.add(0);
        yAxisLabelFuncPath.add("axisLabel");
        yAxisLabelFuncPath.add("formatter");
        // Each list is a key path into chartData, with 0 indexing the yAxis array, pointing at a
        // string the client must convert to a function; the paths must match the map layout built
        // above.
        chartData.put("functions", new Object[]{toolTipFuncPath, yAxisLabelFuncPath});

        chartData.put("series", new HashMap[]{seriesMap});

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        try {
            // Pauses the request thread for 300 ms before sending; an interrupt is swallowed and
            // the data is still sent.
            Thread.sleep(300);
        } catch (InterruptedException ignore) {}
        // Replaces the whole data property of the chart control, so each refresh rebuilds the full
        // option rather than patching it.
        clientViewProxy.setFieldProperty("efficiencyscatterchart", "data", chartData);
    }

    private void refreshErrorCountFP(BigDecimal errorCount){
        // Only a positive count shows the panel; for a count of 3 the %s placeholder becomes "3"
        // in the localized message.
        if(errorCount.compareTo(BigDecimal.ZERO) > 0){
            ((Label)getControl("errorcountlabel")).setText(String.format(ResManager.loadKDString("%s条任务获取任务量系数失败，默认为标准系数1.00。", "SscEfficiencyGroupCardPlugin_7", "ssc-task-mobile", new Object[0]), errorCount));
            getView().setVisible(Boolean.TRUE, "errorcountfp");
        }else {
            getView().setVisible(Boolean.FALSE, "errorcountfp");
        }
    }

    /**
     * 跳转到用户组效能明细页面。
     */
    private void jumpToGroupEfficiencyDetailPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        // The detail form opens floating and receives the same share center and user group
        // parameters this card received, passed through unchanged even when absent.
        parameter.setFormId("ssc_effic_analysis_g_d_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(ResManager.loadKDString("用户组效能分析", "SscEfficiencyGroupCardPlugin_5", "ssc-task-mobile", new Object[0]));

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        parameter.setCustomParam("sharecenter", formShowParameter.getCustomParam("sharecenter"));// 共享中心
        parameter.setCustomParam("usergroup", formShowParameter.getCustomParam("usergroup"));// 人员组

        // Reads the span state by the panel id, the same id set up in setDefaultDateType.
        DateSpanPO dateSpanPO = getDateSpanPO("date_span_panel");
        String dateSpanType = dateSpanPO.getDateSpanType();
        parameter.setCustomParam("dateSpanType", dateSpanType);

        // For a custom span the raw start and end strings are copied from the page cache; for
        // other types only the type number is passed.
        if (DateSpanEnum.CUSTOM.getNumber().equals(dateSpanType)) {
            // 自定义日期，以字符串方式传递
            IPageCache pageCache = getPageCache();
            parameter.setCustomParam("startDate", pageCache.get("start_date_span_panel"));
            parameter.setCustomParam("endDate", pageCache.get("end_date_span_panel"));
        }

        getView().showForm(parameter);
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        // Shared cards show the card caption from CardEnum as title and the same localized link
        // text in both content and cellContent.
        args.put("title", CardEnum.EfficiencyGroupCard.getCaption());// 标题
        // 单元格跳转超链接
        String content = ResManager.loadKDString("点击查看详情", "SscEfficiencyGroupCardPlugin_6", "ssc-task-mobile", new Object[0]);
        args.put("content", content);
        args.put("cellContent", content);
    }
}
