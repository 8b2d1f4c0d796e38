/*
 * Builds a mobile card showing how audit-task workload is spread across organizations for the
 * chosen shared-service center, user group and date range. When the form is created or the range
 * changes, dateRangeChange calls getData. getData queries current and historical tasks, sums their
 * workload coefficient per organization, and returns rows sorted largest first. calculatePercent
 * then fills each row's share, and setPanelList gives subclasses a hook. After that, either a
 * no-data view or setPanelData is shown, which draws a ring chart and legend for the top three
 * organizations plus one merged "other" entry. The detail button and the share arguments reuse the
 * current center, group and range.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.chart.M;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplateSingleDateSpanPlugin;
import kd.ssc.task.mobile.formplugin.serviceap.dto.CountDataResult;
import kd.ssc.task.mobile.formplugin.serviceap.dto.CountItemResult;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.FormatUtils;

public class SscServiceOrgDistributeCardPlugin extends SscCardTemplateSingleDateSpanPlugin {
    //按钮明细
    protected static final String CTRL_BTN_DETAIL = "btn_detail";
    //饼图
    protected static final String CTRL_CHART_PIE = "piechartap";
    //饼图颜色
    protected static final String[] COLORS_PIECHARTS = new String[]{"#276FF5", "#26C9C3", "#95DE64","#FFC53D"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the detail button and the vectorap icon are routed to click, where vectorap opens
        // an explanatory tip instead of navigating.
        this.addClickListeners(CTRL_BTN_DETAIL, "vectorap");
    }

    @Override
    protected DateRangePO getDefaultDateRangePO() {
        // The default range is unlimited. getData adds a creation-time filter only for a start or
        // end date that is not null.
        return new DateRangePO(DateSpanEnum.UNLIMIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads and renders data immediately for the initial range, rather than waiting for the
        // first range change.
        this.dateRangeChange(this.getDateRange());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String optKey = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(CTRL_BTN_DETAIL, optKey)) {
            this.btnDetail();
        } else if (StringUtils.equals("vectorap", optKey)) {
            PageUtils.showTip(this.getView(), ResManager.loadKDString("服务组织分布", "SscServiceOrgDistributeCardPlugin_5", "ssc-task-mobile", new Object[0]), ResManager.loadKDString("当前共享中心和用户组，任务创建时间在所选时间范围内的审单任务，通过单据的工作量系数计算得出任务量。", "SscServiceOrgDistributeCardPlugin_6", "ssc-task-mobile", new Object[0]));
        }

    }

    protected PieChart initPieChart() {
        PieChart pieChart = (PieChart)this.getControl("piechartap");
        pieChart.clearData();
        pieChart.setShowTooltip(false);
        pieChart.setShowLegend(false);
        return pieChart;
    }

    /**
     * Empty here, and the detail form overrides it to fill its list rows. It is called before the
     * empty-result check, so it also runs with an empty list.
     */
    protected void setPanelList(List<CountItemResult> results) {

    }

    protected void createSeries(PieChart pieChart, List<CountItemResult> results, String labelText, int sum) {
        PieSeries series = pieChart.createPieSeries(CardEnum.ServiceOrgDistributeCard.getCaption());
        ArrayList<Object> data = new ArrayList<>();
        // Only the first three rows get their own slice, and getData has already sorted them by
        // coefficient descending. For example, with five organizations, rows 0-2 become slices and
        // rows 3-4 are summed into one "other" slice.
        int n = Math.min(results.size(), 3);

        for(int i = 0; i < n; ++i) {
            CountItemResult result = results.get(i);
            // Copied into an effectively final local so the color lambda can capture it.
            int finalI = i;
            data.add(M.map().kv("name", result.getGroupbyName()).kv("value", result.getNumber()).kv("itemStyle", (map) -> {
                return map.kv("normal", M.map("color", COLORS_PIECHARTS[finalI % COLORS_PIECHARTS.length]));
            }));
        }

        if (results.size() > 3) {
            BigDecimal elseNumber = BigDecimal.ZERO;

            for(int i = 3; i < results.size(); ++i) {
                elseNumber = elseNumber.add(results.get(i).getNumber());
            }

            String text = ResManager.loadKDString("其他", "SscServiceOrgDistributeCardPlugin_3", "ssc-task-mobile", new Object[0]);
            data.add(M.map().kv("name", text).kv("value", elseNumber).kv("itemStyle", M.map("normal", M.map("color", COLORS_PIECHARTS[3]))));
        }

        series.setPropValue("data", data);
        // The center label shows labelText above the sum passed in, which setPanelData sets to the
        // organization count, not the workload total. The formatter is built as a script
        // expression that joins two rich-text parts with a newline.
        series.setPropValue("label", M.map().kv("normal", (map) -> {
            return map.kv("formatter", "[ '{a|" + labelText + "}', '{b|" + sum + "}' ].join('\\n')").kv("rich", (map1) -> {
                return map1.kv("a", (map2) -> {
                    return map2.kv("color", "#212121").kv("fontSize", "12").kv("lineHeight", "24");
                }).kv("b", (map2) -> {
                    return map2.kv("color", "#276FF5").kv("fontSize", "24");
                });
            }).kv("position", "center");
        }).kv("show", Boolean.TRUE));
        series.setPropValue("avoidLabelOverlap", Boolean.FALSE);
        series.setPropValue("silent", Boolean.FALSE);
        // Registers label.normal.formatter as a function path on the series, matching the
        // script-expression formatter set above.
        series.addFuncPath(M.arraylist("label", "normal", "formatter"));
        // An inner and outer radius turn the pie into a ring, leaving room for the centered label.
        series.setRadius("48%", "80%");
        series.setPropValue("center", new Object[]{"50%", "50%"});
    }

    /**
     * Each percent is number * 100 / total, rounded half-up to one decimal. For example,
     * coefficients 3 and 1 give a total of 4 and shares of 75.0 and 25.0. getData keeps only
     * coefficients above zero, so the total is positive whenever rows exist, and an empty list
     * skips the loop.
     */
    protected void calculatePercent(List<CountItemResult> results) {
        double sum = results.stream().mapToDouble((value) -> {
            return value.getNumber().doubleValue();
        }).sum();

        for (CountItemResult result : results) {
            result.setPercent(result.getNumber().multiply(new BigDecimal("100")).divide(BigDecimal.valueOf(sum), 1, RoundingMode.HALF_UP));
        }

    }

    protected void createLegend(List<CountItemResult> results) {
        BigDecimal allNumber = BigDecimal.ZERO;
        this.setPropDataTag(results.size());
        int n = Math.min(results.size(), 3);

        int i;
        // The top three legend rows map by index to the labels pieitemqplabeln0-2 and
        // pieitemqplabelv0-2, and reuse the percent already set by calculatePercent.
        for(i = 0; i < n; ++i) {
            CountItemResult result = results.get(i);
            ((Label)this.getControl("pieitemqplabeln" + i)).setText(result.getGroupbyName());
            ((Label)this.getControl("pieitemqplabelv" + i)).setText(FormatUtils.format1dot(result.getPercent()) + "%");
            allNumber = allNumber.add(result.getNumber());
        }

        // The "other" percent is recomputed from summed coefficients over the grand total. For
        // example, coefficients 5, 3, 1, 1 give other = 1 of a total of 10, shown as 10.0%. Unlike
        // the top rows, it is not passed through FormatUtils.
        if (results.size() > 3) {
            BigDecimal elseNumber = BigDecimal.ZERO;

            for(i = 3; i < results.size(); ++i) {
                elseNumber = elseNumber.add(results.get(i).getNumber());
            }

            allNumber = allNumber.add(elseNumber);
            BigDecimal elsePercent = elseNumber.multiply(new BigDecimal("100")).divide(allNumber, 1, RoundingMode.HALF_UP);
            ((Label)this.getControl("pieitemqplabeln3")).setText(ResManager.loadKDString("其他", "SscServiceOrgDistributeCardPlugin_3", "ssc-task-mobile", new Object[0]));
            ((Label)this.getControl("pieitemqplabelv3")).setText(elsePercent + "%");
        }

    }

    /**
     * Opens the detail form for the card's current center and user group, passing the current date
     * range in its string form.
     */
    protected void btnDetail() {
        Long sscid = this.getSscid();
        Long usergroup = this.getUsergroup();
        this.jumpToDetail(sscid, usergroup);
    }

    protected void jumpToDetail(Long sscid, Long usergroup) {
        SscServiceOrgDistributeDetailPlugin.jumpMeBy(this.getView(), sscid.toString(), usergroup.toString(), this.getDateRangeStr());
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.ServiceOrgDistributeCard.getCaption());
        // The same text is used for both the share content and the cell content.
        String content = ResManager.loadKDString("点击查看接收任务的组织分布。", "SscServiceOrgDistributeCardPlugin_0", "ssc-task-mobile", new Object[0]);
        args.put("content", content);
        args.put("cellContent", content);
    }

    protected void setPanelData(CountDataResult data) {
        PieChart pieChart = this.initPieChart();
        String text = ResManager.loadKDString("组织数", "SscServiceOrgDistributeCardPlugin_2", "ssc-task-mobile", new Object[0]);
        // The chart center shows how many organizations there are, so the results size is passed
        // as the sum.
        this.createSeries(pieChart, data.getResults(), text, data.getResults().size());
        this.createLegend(data.getResults());
        this.getView().updateView();
    }

    @Override
    protected void dateRangeChange(DateRangePO dateRange) {
        Long sscid = this.getSscid();
        Long usergroup = this.getUsergroup();
        CountDataResult data = getData(sscid, usergroup, dateRange.getStartDate(), dateRange.getEndDate());
        this.calculatePercent(data.getResults());
        this.setPanelList(data.getResults());
        // An empty result shows a message asking the user to confirm that review work has started.
        // It also sets the data tag to zero and skips chart drawing.
        if (data.getResults().size() == 0) {
            String text = ResManager.loadKDString("未接收到任务，请确认是否已开展审核工作", "SscServiceOrgDistributeCardPlugin_1", "ssc-task-mobile", new Object[0]);
            this.setNoDataView(text);
            this.setPropDataTag(0);
        } else {
            this.setPanelData(data);
        }

    }

    /**
     * The same filters apply to both task tables. The center is always filtered. The user group is
     * filtered unless it is -1. Creation time runs from startDate inclusive to the exclusive bound
     * CommonUtils.nextDate(endDate). Only non-quality-check tasks and positive coefficients are
     * kept.
     */
    public static CountDataResult getData(Long sscid, Long usergroup, Date startDate, Date endDate) {
        CountDataResult dataResult = new CountDataResult();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("sscid", "=", sscid));
        if (!usergroup.equals(-1L)) {
            qFilters.add(new QFilter("usergroup.id", "=", usergroup));
        }

        if (startDate != null) {
            qFilters.add(new QFilter("taskcreatetime", ">=", startDate));
        }

        if (endDate != null) {
            qFilters.add(new QFilter("taskcreatetime", "<", CommonUtils.nextDate(endDate)));
        }

        qFilters.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        qFilters.add(new QFilter("coefficient", ">", 0));
        DataSet dsTask = QueryServiceHelper.queryDataSet(SscServiceOrgDistributeCardPlugin.class.getName(), "task_task", "id,orgid.id,orgid.name,coefficient", qFilters.toArray(new QFilter[0]), (String)null);
        Throwable taskError = null;

        try {
            DataSet dsTaskHis = QueryServiceHelper.queryDataSet(SscServiceOrgDistributeCardPlugin.class.getName(), "task_taskhistory", "id,orgid.id,orgid.name,coefficient", qFilters.toArray(new QFilter[0]), (String)null);
            Throwable taskHisError = null;

            try {
                // 合并当前任务与历史任务，按组织汇总工作量系数
                DataSet union = dsTask.union(dsTaskHis);
                Throwable unionError = null;

                try {
                    // Rows are grouped by organization id and name, with coefficients summed. They
                    // are ordered by that sum descending, with organization id ascending breaking
                    // ties, so the order is deterministic and the top three used by the chart and
                    // legend are the largest.
                    DataSet dsCoefficient = union.groupBy(new String[]{"orgid.id", "orgid.name"}).sum("coefficient").finish().orderBy(new String[]{"coefficient desc", "orgid.id asc"});

                    for (Row row : dsCoefficient) {
                        CountItemResult result = new CountItemResult();
                        result.setGroupby(row.getLong("orgid.id"));
                        result.setGroupbyName(row.getString("orgid.name"));
                        result.setNumber(row.getBigDecimal("coefficient"));
                        dataResult.getResults().add(result);
                    }
                } catch (Throwable unionThrown) {
                    unionError = unionThrown;
                    throw unionThrown;
                } finally {
                    // Each data set is closed in its own finally block, innermost first. If the
                    // body has already failed, an error during close is attached as suppressed, so
                    // the original error is the one rethrown.
                    if (union != null) {
                        if (unionError != null) {
                            try {
                                union.close();
                            } catch (Throwable unionCloseError) {
                                unionError.addSuppressed(unionCloseError);
                            }
                        } else {
                            union.close();
                        }
                    }

                }
            } catch (Throwable taskHisThrown) {
                taskHisError = taskHisThrown;
                throw taskHisThrown;
            } finally {
                if (dsTaskHis != null) {
                    if (taskHisError != null) {
                        try {
                            dsTaskHis.close();
                        } catch (Throwable taskHisCloseError) {
                            taskHisError.addSuppressed(taskHisCloseError);
                        }
                    } else {
                        dsTaskHis.close();
                    }
                }

            }
        } catch (Throwable taskThrown) {
            taskError = taskThrown;
            throw taskThrown;
        } finally {
            if (dsTask != null) {
                if (taskError != null) {
                    try {
                        dsTask.close();
                    } catch (Throwable taskCloseError) {
                        taskError.addSuppressed(taskCloseError);
                    }
                } else {
                    dsTask.close();
                }
            }

        }

        // When no task matches the filters, the result holds an empty list.
        return dataResult;
    }
}
