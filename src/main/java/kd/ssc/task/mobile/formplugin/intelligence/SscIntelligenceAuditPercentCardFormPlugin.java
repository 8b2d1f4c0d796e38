/*
 * Drives a mobile dashboard card that shows the intelligent-audit rate and related comparisons for
 * the date span the user picks. When data is created or the span changes, it loads the completed
 * task history for the current shared center and user group. If that history has no completions in
 * the span, it shows a no-data message and stops. Otherwise it fills the rate panel and the
 * efficiency/quality panel, each working only on copies of the same DataSet, and then closes that
 * DataSet. Clicks on the arrow icons show tips, and the two link labels open floating detail forms
 * that receive the same center, group and serialized span. The current-month rate is kept in the
 * page cache so the share parameters can reuse it.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 * 指标：智能审单率卡片插件
 */
public class SscIntelligenceAuditPercentCardFormPlugin extends SscDateSpanCardTemplatePlugin {

    /**
     * Registers every clickable key handled in click(); a key missing here would never reach that
     * handler.
     */
    @Override
    public void registerListener(EventObject e) {
        // The template's listeners are registered first, so the date-span controls keep working
        // alongside these keys.
        super.registerListener(e);
        addClickListeners("imtate_label","detail_label",  //跳转链接
                "vector_of_cost", "vector_of_efficency",
                "vector_of_qualification","vector_of_auto", "imtate_label"); //箭头提示信息
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // After the template's own setup, the card content is built for whatever date span
        // getDateSpanPO() returns at this point.
        super.afterCreateNewData(e);
        initInteAuditData();
    }
    @Override
    public void click(EventObject evt) {
        // The template handles its own controls first; this method then matches the key against
        // the card's constants, and a key that matches none of them does nothing more here.
        super.click(evt);
        // 事件点击
        final String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, VECTOR_OF_COST)) {

            // Each arrow key opens a tip with a localized title and text, and no data is read or
            // changed.
            PageUtils.showTip(
                    getView(),
                    ResManager.loadKDString("节省人力(预估)", "SscIntelligenceAuditPercentCardFormPlugin_8", "ssc-task-mobile", new Object[0]),
                    ResManager.loadKDString("以人均效能计算，当前智能审单任务改为人工审核需要的人天。", "SscIntelligenceAuditPercentCardFormPlugin_9", "ssc-task-mobile", new Object[0])
            );
        } else if (StringUtils.equals(key, VECTOR_OF_EFFICENCY)) {
            PageUtils.showTip(
                    getView(),
                    ResManager.loadKDString("效率变化(预估)", "SscIntelligenceAuditPercentCardFormPlugin_17", "ssc-task-mobile", new Object[0]),
                    ResManager.loadKDString("当前任务的平均处理时长，与人工审核的平均处理时长的比较。", "SscIntelligenceAuditPercentCardFormPlugin_11", "ssc-task-mobile", new Object[0])
            );
        } else if (StringUtils.equals(key, VECTOR_OF_QUALIFICATION)) {
            PageUtils.showTip(
                    getView(),
                    ResManager.loadKDString("质量变化(预估)", "SscIntelligenceAuditPercentCardFormPlugin_18", "ssc-task-mobile", new Object[0]),
                    ResManager.loadKDString("当前任务的质检不合格率，与人工审核的质检不合格率的比较。", "SscIntelligenceAuditPercentCardFormPlugin_13", "ssc-task-mobile", new Object[0])
            );
        } else if (StringUtils.equals(key, VECTOR_OF_AUTO)) {
            PageUtils.showTip(
                    getView(),
                    ResManager.loadKDString("智能审单率", "SscIntelligenceAuditPercentCardFormPlugin_14", "ssc-task-mobile", new Object[0]),
                    ResManager.loadKDString("智能机器人审核的任务占总任务的比例。", "SscIntelligenceAuditPercentCardFormPlugin_15", "ssc-task-mobile", new Object[0])
            );
        } else if(StringUtils.equals(key,IMTATE_LABEL)){
            //跳转到智能审单模拟页面
            jumpToInteAuditImitatePage();
        } else if(StringUtils.equals(key, DETAIL_LABEL)){
            //跳转到任务明细页面
            jumpToInteAuditDetailDistributePage();
        }

    }

    /**
     * 跳转到智能审单模拟页面
     */
    private void jumpToInteAuditImitatePage() {
        // Both jump methods build the same parameters and differ only in form id, so a new
        // parameter must be added to both to keep the target forms consistent.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_inteaudit_imitate_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // Center and group are passed as strings via toString(), so getSscid() and getUsergroup()
        // must be non-null when a link is clicked.
        parameter.setCustomParam("sharecenter",getSscid().toString());
        parameter.setCustomParam("usergroup",getUsergroup().toString());
        // The span is passed as JSON so the target form can rebuild the same period the card is
        // showing.
        parameter.setCustomParam("dateSpan", SerializationUtils.toJsonString(getDateSpanPO()));
        getView().showForm(parameter);
    }

    /**
     * 跳转到智能审单识别详情分布页面
     */
    private void jumpToInteAuditDetailDistributePage() {
        // Same parameters as the simulation jump above, only the target form id differs.
        MobileFormShowParameter parameter= new MobileFormShowParameter();
        parameter.setFormId("ssc_inteaudit_distri_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("sharecenter",getSscid().toString());
        parameter.setCustomParam("usergroup",getUsergroup().toString());
        parameter.setCustomParam("dateSpan",SerializationUtils.toJsonString(getDateSpanPO()));
        getView().showForm(parameter);
    }

    @Override
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {
        // Reloading after the template switches the span makes every label, panel visibility and
        // the no-data state follow the new period.
        super.operationAfterSwitchDateSpan(dateSpanPO);
        initInteAuditData();
    }
    /**
     * 初始化智能审单率相关数据
     */
    private void initInteAuditData(){
        // 获取结束的任务
        DataSet allCompletedTaskDataSet = getAllCompletedTaskDataSet();
        // Only completions inside the current span count here; tasks in other periods do not
        // prevent the no-data view.
        if (isEmptyTasks(allCompletedTaskDataSet)) {
            setNoDataView(ResManager.loadKDString("当前期间未发现已处理任务，请确认是否已开展审核工作。", "SscIntelligenceAuditPercentCardFormPlugin_16", "ssc-task-mobile", new Object[0]));
            // Tag 0 marks the empty state, and the branch below sets 1 once data exists.
            setPropDataTag(0);
            // Closed before the early return because the fill methods below never run on this path
            // and would not release it.
            allCompletedTaskDataSet.close();
            return;
        }
        setPropDataTag(1);
        // Both fill methods read only copy() of the DataSet, so the same source is still usable
        // for the second call and is closed once afterwards.
        fillInteAuditPercentPanel(allCompletedTaskDataSet);
        fillInteAuditEfficencyCompare(allCompletedTaskDataSet);
        allCompletedTaskDataSet.close();

    }
    /**
     * 填充智能审单效率比较面板
     */
    private void fillInteAuditEfficencyCompare(DataSet allCompletedTaskDataSet) {
        // 本期
        DateSpanPO dateSpanPO = getDateSpanPO();
        // The wrapper supplies the link (previous-period) bounds and the date type; the current
        // bounds come straight from the PO.
        DateSpanWrapper dateSpanWrapper = new DateSpanWrapper(dateSpanPO);
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());//开始时间
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());    //结束时间
        LocalDate lastLinkStartTime = CommonUtils.date2LocalDate(dateSpanWrapper.getLinkStartDate());
        LocalDate lastLinkEndTime = CommonUtils.date2LocalDate(dateSpanWrapper.getLinkEndDate());
        int dateType = dateSpanWrapper.getDateType();
        // A positive date type shows all six comparison panels, and zero or a negative type hides
        // them; the values below are still computed and written either way.
        if (dateType > 0) {
            // 日期类型大于0时显示比较面板
            getView().setVisible(true, new String[]{"flexpanelap111"});
            getView().setVisible(true, new String[]{"flexpanelap11"});
            getView().setVisible(true, new String[]{"flexpanelap112"});
            getView().setVisible(true, new String[]{"flexpanelap1111"});
            getView().setVisible(true, new String[]{"flexpanelap1121"});
            getView().setVisible(true, new String[]{"flexpanelap11111"});
        } else {
            getView().setVisible(false, new String[]{"flexpanelap111"});
            getView().setVisible(false, new String[]{"flexpanelap11"});
            getView().setVisible(false, new String[]{"flexpanelap112"});
            getView().setVisible(false, new String[]{"flexpanelap1111"});
            getView().setVisible(false, new String[]{"flexpanelap1121"});
            getView().setVisible(false, new String[]{"flexpanelap11111"});
        }
        //处理任务量
        int currentInteAuditTaskCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime)
                .filter("autoprocess = true").count("id", true);
        // The current and link counts both filter a copy by completetime into their span, keep
        // only rows with autoprocess = true, and count by id.
        int lastInteAuditTaskCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", lastLinkStartTime, lastLinkEndTime)
                .filter("autoprocess = true").count("id", true);
        // 处理任务量环比%
        BigDecimal earlierOfInteAuditPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(new BigDecimal(currentInteAuditTaskCount), new BigDecimal(lastInteAuditTaskCount));
        // The label shows the raw current count, and the period-over-period ratio goes to its own
        // label through setLabel.
        final Label costLabel = this.getControl(PROPERTY_COST);
        costLabel.setText(String.valueOf(currentInteAuditTaskCount));
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), MONTH_EALIER_COST, earlierOfInteAuditPercent, false);

        //节省人力
        BigDecimal currentDecreaseTimeCostByDay = SscIntelligenceAuditPercentDataHelper.getDecreaseTimeCostByDay(allCompletedTaskDataSet.copy(), startTime, endTime);
        // Estimated saved person-days for the link span, computed the same way as for the current
        // span so the two can be compared.
        BigDecimal lastDecreaseTimeCostByDay = SscIntelligenceAuditPercentDataHelper.getDecreaseTimeCostByDay(allCompletedTaskDataSet.copy(), lastLinkStartTime, lastLinkEndTime);
        BigDecimal earlierOfDecreaseCostPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentDecreaseTimeCostByDay, lastDecreaseTimeCostByDay);
        final Label peopleLabel = this.getControl(PROPERTY_PEOPLE);
        // Null shows "-", otherwise one decimal with HALF_UP, e.g. 2.35 becomes "2.4".
        peopleLabel.setText(currentDecreaseTimeCostByDay == null?"-": currentDecreaseTimeCostByDay.setScale(1, RoundingMode.HALF_UP).toString());
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), MONTH_EALIER_PEOPLE, earlierOfDecreaseCostPercent, false);

        //节省时长
        BigDecimal currentAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), startTime, endTime, "0");
        // Audit type "0" is used for the intelligent-audit time and "2" for manual audit time,
        // matching the comments below; both spans use the same type so the ratio compares like
        // with like.
        BigDecimal lastAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), lastLinkStartTime, lastLinkEndTime, "0");
        BigDecimal earlierOfAuditTimePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentAuditTimeByHour, lastAuditTimeByHour);
        final Label timeLabel = this.getControl(PROPERTY_TIME);
        timeLabel.setText(currentAuditTimeByHour == null?"-": currentAuditTimeByHour.setScale(1, RoundingMode.HALF_UP).toString());
        // Unlike the count and people labels, this setLabel call passes true as its last argument.
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), MONTH_EALIER_TIME, earlierOfAuditTimePercent, true);


        //效率：智能审核时长与人工审核时长的比较
        BigDecimal currentEfficency = null;
        // Both efficiency values stay null unless compareRatio returns a value, and a null current
        // value leaves the description label unchanged and shows "-".
        BigDecimal lastEfficency = null;
        //当期人工审核时长
        BigDecimal currentArtificialAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), startTime, endTime, "2");
        // Current efficiency compares intelligent-audit hours with manual-audit hours in the same
        // span; its sign chooses the wording below.
        currentEfficency = SscIntelligenceAuditPercentDataHelper.compareRatio(currentAuditTimeByHour, currentArtificialAuditTimeByHour);
        //上期人工审核时长
        BigDecimal lastArtificialAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), lastLinkStartTime, lastLinkEndTime, "2");
        // The link-span ratio is built the same way, so the period-over-period figure compares two
        // ratios and not raw hours.
        lastEfficency = SscIntelligenceAuditPercentDataHelper.compareRatio(lastAuditTimeByHour, lastArtificialAuditTimeByHour);
        //环比
        BigDecimal earlierOfEfficencyPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentEfficency, lastEfficency);
        // A positive ratio is worded as an efficiency drop, and zero or a negative ratio as an
        // improvement; e.g. -0.25 gives the improvement text.
        if(currentEfficency != null && currentEfficency.compareTo(BigDecimal.ZERO) > 0){
            this.<Label>getControl(LABEL_EFFICENCY).setText(ResManager.loadKDString("效率下降(预估)", "SscIntelligenceAuditPercentCardFormPlugin_6", "ssc-task-mobile", new Object[0]));
        } else if (currentEfficency != null && currentEfficency.compareTo(BigDecimal.ZERO) <= 0) {
            this.<Label>getControl(LABEL_EFFICENCY).setText(ResManager.loadKDString("效率提升(预估)", "SscIntelligenceAuditPercentCardFormPlugin_10", "ssc-task-mobile", new Object[0]));
        }
        final Label efficencyLabel = this.getControl(LABEL_EFF);
        // Only the magnitude is shown because the sign is already carried by the text label; e.g.
        // -0.253 becomes "25.3%".
        efficencyLabel.setText(currentEfficency == null ? "-": currentEfficency.abs().multiply(new BigDecimal("100")).setScale(1, RoundingMode.HALF_UP) + "%");
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(),MONTH_EALIER_EFF, earlierOfEfficencyPercent, false);

        //质量：智能审单不合格率与人工审单不合格率的比较
        DataSet qualifiedDataSet = getQualifiedDataSet();
        //当期质检任务
        DataSet currentQualifiedDataSet = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(qualifiedDataSet.copy(), "auditcompletetime", startTime, endTime);
        //上期质检任务
        DataSet lastQualifiedDataSet = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(qualifiedDataSet.copy(), "auditcompletetime", lastLinkStartTime, lastLinkEndTime);
        // Quality rows come from the SQL query, split by auditcompletetime (the source task's
        // completion) into current and link subsets, each from its own copy.
        final Label qualperLabel = this.getControl(LABEL_QUALPER);
        final Label qualLabel = this.getControl(LABEL_QUAL);
        // With no quality-check tasks in the current span, all four quality labels show "-" and no
        // ratio is computed, even if the link span has rows.
        if (currentQualifiedDataSet.copy().count("id", true) == 0) {
            qualperLabel.setText("-");
            SscIntelligenceAuditPercentDataHelper.setLabel(getView(),MONTH_EALIER_QUALPER, null, true);
            qualLabel.setText("-");
            SscIntelligenceAuditPercentDataHelper.setLabel(getView(),MONTH_EALIER_QUAL, null, false);
        } else {
            //当期智能审单不合格率
            BigDecimal currentUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(currentQualifiedDataSet.copy(), "0");
            //上期智能审单不合格率
            BigDecimal lastUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(lastQualifiedDataSet.copy(), "0");
            //环比
            BigDecimal earlierOfUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentUnqualifiedPercent, lastUnqualifiedPercent);
            // The unqualified rate is a fraction scaled to a percentage, e.g. 0.0456 shows as
            // "4.6%".
            qualperLabel.setText(currentUnqualifiedPercent == null ? "-" : currentUnqualifiedPercent.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
            SscIntelligenceAuditPercentDataHelper.setLabel(getView(),MONTH_EALIER_QUALPER, earlierOfUnqualifiedPercent, true);

            //当期人工审单不合格率
            BigDecimal currentUnAutoProcessUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(currentQualifiedDataSet.copy(), "2");
            //上期人工审单不合格率
            BigDecimal lastUnAutoProcessUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(lastQualifiedDataSet.copy(), "2");

            //智能审单质量：智能审单不合格率与人工审单不合格率的比较
            //当期智能审单质量
            BigDecimal currentQualifiedChangePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentUnqualifiedPercent, currentUnAutoProcessUnqualifiedPercent);
            //上期智能审单质量
            BigDecimal lastQualifiedChangePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(lastUnqualifiedPercent, lastUnAutoProcessUnqualifiedPercent);
            //环比
            BigDecimal earlierOfQualifiedChangePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentQualifiedChangePercent, lastQualifiedChangePercent);
            // Same sign rule as efficiency: a positive ratio of intelligent to manual unqualified
            // rate is worded as a quality drop, and zero or below as an improvement.
            if(currentQualifiedChangePercent != null && currentQualifiedChangePercent.compareTo(BigDecimal.ZERO) > 0){
                this.<Label>getControl(LABEL_QUALIFICATION).setText(ResManager.loadKDString("质量下降(预估)", "SscIntelligenceAuditPercentCardFormPlugin_19", "ssc-task-mobile", new Object[0]));
            } else if (currentQualifiedChangePercent != null && currentQualifiedChangePercent.compareTo(BigDecimal.ZERO) <= 0) {
                this.<Label>getControl(LABEL_QUALIFICATION).setText(ResManager.loadKDString("质量提升(预估)", "SscIntelligenceAuditPercentCardFormPlugin_12", "ssc-task-mobile", new Object[0]));
            }
            // As with efficiency, the magnitude is shown and the direction comes from the text
            // above it.
            qualLabel.setText(currentQualifiedChangePercent == null ? "-": currentQualifiedChangePercent.abs().multiply(new BigDecimal("100")).setScale(1, RoundingMode.HALF_UP)+"%");
            SscIntelligenceAuditPercentDataHelper.setLabel(getView(),MONTH_EALIER_QUAL, earlierOfQualifiedChangePercent, false);

        }
        // The two subsets and their source are closed on both branches; the copies passed to the
        // helpers are not closed here.
        currentQualifiedDataSet.close();
        lastQualifiedDataSet.close();
        qualifiedDataSet.close();
    }

    /**
     * 填充智能审单率相关数据
     */
    private void fillInteAuditPercentPanel(DataSet allCompletedTaskDataSet) {
        // 本期
        DateSpanPO dateSpanPO = getDateSpanPO();
        // Besides the link span, this method also uses the wrapper's previous span, which feeds
        // the year-over-year comparison.
        DateSpanWrapper dateSpanWrapper = new DateSpanWrapper(dateSpanPO);
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());//开始时间
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());    //结束时间
        LocalDate lastPreviousStartTime = CommonUtils.date2LocalDate(dateSpanWrapper.getPreviousStartDate());
        LocalDate lastPreviousEndTime = CommonUtils.date2LocalDate(dateSpanWrapper.getPreviousEndDate());
        LocalDate lastLinkStartTime = CommonUtils.date2LocalDate(dateSpanWrapper.getLinkStartDate());
        LocalDate lastLinkEndTime = CommonUtils.date2LocalDate(dateSpanWrapper.getLinkEndDate());
        int dateType = dateSpanWrapper.getDateType();
        // Type 1 shows the year-over-year label, its caption and flexpanelap5; type 2 keeps only
        // flexpanelap5; any other type hides all three.
        switch (dateType) {
            case 1: {
                // 年视图显示同比和环比
                getView().setVisible(true, new String[]{"year_ealier"});
                getView().setVisible(true, new String[]{"labelap"});
                getView().setVisible(true,new String[]{"flexpanelap5"});
                break;
            }
            case 2: {
                // 月视图显示环比
                getView().setVisible(false, new String[]{"year_ealier"});
                getView().setVisible(false, new String[]{"labelap"});
                getView().setVisible(true, new String[]{"flexpanelap5"});
                break;
            }
            default: {
                // 默认不展示同环比
                getView().setVisible(false, new String[]{"year_ealier"});
                getView().setVisible(false, new String[]{"labelap"});
                getView().setVisible(false, new String[]{"flexpanelap5"});
            }
        }

        // The current rate must be non-null here; the assert only checks this when assertions are
        // enabled, otherwise setScale below is the first use.
        BigDecimal currentPercent = SscIntelligenceAuditPercentDataHelper.getInteAuditPercentCount(allCompletedTaskDataSet.copy(), startTime, endTime);
        final Label percentLabel = this.getControl(INTE_AUDIT_LABEL_PERCENT);
        assert currentPercent != null;
        // The helper's value is already in percent units, so "%" is appended directly, e.g. 37.46
        // shows as "37.5%".
        percentLabel.setText(currentPercent.setScale(1, RoundingMode.HALF_UP) + "%");
        final ProgressBar progressBar = this.getControl(PROGRESSBAR);
        // intValue() truncates, so 37.46 fills the bar to 37.
        progressBar.setPercent(currentPercent.intValue());
        // 分享功能 - 缓存当前值
        if (DateSpanEnum.CURRENT_MONTH.getNumber().equals(this.getDateSpanPO().getDateSpanType())
                && this.getPageCache().get(CACHE_SHARE_VALUE) == null) {
            // The value is stored only for the current-month span and only if nothing is cached
            // yet, so later refreshes in the same page keep the first value for sharing.
            this.getPageCache().put(CACHE_SHARE_VALUE, currentPercent.setScale(1, RoundingMode.HALF_UP) + "%");
        }

        // 同比 上年同月比较当期
        BigDecimal lastYearofMonthPercent = SscIntelligenceAuditPercentDataHelper.getInteAuditPercentCount(allCompletedTaskDataSet.copy(), lastPreviousStartTime, lastPreviousEndTime);
        // Year-over-year compares the current rate with the rate over the wrapper's previous span;
        // it is computed even when its label is hidden.
        BigDecimal yearEarlierOfMonthPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentPercent, lastYearofMonthPercent);
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), YEAR_EALIER, yearEarlierOfMonthPercent, false);

        // 环比 上月比较当期
        getView().setVisible(true, new String[]{FLEXPANELAP2});
        // The panel shown just above is made visible whatever the date type, and the link-span
        // rate is compared with the current one for the period-over-period label.
        BigDecimal lastMonthofMonthPercent = SscIntelligenceAuditPercentDataHelper.getInteAuditPercentCount(allCompletedTaskDataSet.copy(), lastLinkStartTime, lastLinkEndTime);
        BigDecimal monthEarlierOfMonthPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentPercent, lastMonthofMonthPercent);
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), MONTH_EALIER, monthEarlierOfMonthPercent, false);

        // 各期平均值 历史平均记录值比较当期
        BigDecimal allTaskPercent = SscIntelligenceAuditPercentDataHelper.getInteAuditPercentCount(allCompletedTaskDataSet.copy(), null, null);
        // Null bounds are passed in place of a span for the all-history figure, which the current
        // rate is then compared against for the average label.
        BigDecimal averagePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentPercent, allTaskPercent);
        SscIntelligenceAuditPercentDataHelper.setLabel(getView(), AVERAGE, averagePercent, false);
    }

    /**
     * 查出用户所配置的功能中心和组织分组下的所有已处理任务
     */
    private DataSet getAllCompletedTaskDataSet() {
        // The filter keeps pool type "2" rows that are not quality-sample tasks and that belong to
        // the user's center and, unless it is -1, the user's group; the selected columns are the
        // only ones later filters can use.
        return QueryServiceHelper.queryDataSet(
                "MobileTaskBusinessDataHelper_average",
                "task_taskhistory",
                "id,pooltype,costwaittime,autoprocess,createTime,completetime,personid",
                new QFilter[] {
                        new QFilter("pooltype", "=", "2"),
                        new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK),
                        userFilter(this.getSscid(), this.getUsergroup())}, null
        );
    }

    //获取质检任务数据
    private DataSet getQualifiedDataSet() {
        //dataSet字段必须有：id、createTime、qualityresult、autoprocess、auditcompletetime
        String sql = "SELECT "
                + "t1.FID as id,"
                + "t1.FTASKCREATETIME as createTime,"
                + "t1.fqualityresult as qualityresult,"
                + "t2.fautoprocess as autoprocess,"
                + "t2.fcompletetime as auditcompletetime "
                + "FROM T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2 "
                + "WHERE t1.FSOURCETASKID = t2.FID AND t1.FSSCID = ? AND t1.fqualitysamplelibraryid > 0";
        // 用户所在共享中心和用户组(如果不是默认用户组)的质检任务
        List<Object> params = new ArrayList<>();
        // The center id binds the first placeholder; the group id is appended only when a group
        // clause is added, so the parameter order matches the SQL.
        params.add(this.getSscid());
        // A group of -1 means no group restriction, the same rule userFilter applies to the ORM
        // query.
        if (this.getUsergroup() != -1L) {
            sql += " AND t2.FUSERGROUP = ?";
            params.add(this.getUsergroup());
        }
        // The self-join pairs each quality-check task (t1) with its source task (t2), so
        // autoprocess and the completion time come from the audited task and not from the check
        // itself.
        return DB.queryDataSet("SscUnqualifiedDataHelper_cal", DBRoute.of("ssc"), sql, params.toArray());
    }

    /**
     * 生成共享中心和分组的过滤条件
     */
    private QFilter userFilter(Long sscId, Long userGroupId) {
        // A group id of -1 returns the center-only filter; any other value also requires
        // usergroup.id to match.
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        if (userGroupId == -1L) {
            return userFilter;
        }
        return userFilter.and("usergroup.id", "=", userGroupId);
    }
    /**
     * 填充分享模型的参数
     */
    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        // Title comes from the card enum caption, and both content fields get the same formatted
        // text.
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.InteAuditPercentCard.getCaption());
        final String content = String.format(
                ResManager.loadKDString("本月智能审单率：%s", "SscIntelligenceAuditPercentCardFormPlugin_7", "ssc-task-mobile", new Object[0]),
                StringUtils.isBlank(this.getPageCache().get(CACHE_SHARE_VALUE))? "-": this.getPageCache().get(CACHE_SHARE_VALUE)
        );
        args.put("content", content);
        args.put("cellContent", content);
    }
    /**
     * 用户共享中心和分组下当前周期是否无数据
     */
    private boolean isEmptyTasks(DataSet allCompletedTaskDataSet) {
        // The check uses the same completetime field and current span as the count panel, so
        // "empty" means no completions in this span.
        DateSpanPO dateSpanPO = getDateSpanPO();
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        DataSet completedTaskDataSetofDateSpan = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(),"completetime", startTime, endTime);
        // The count runs on a filtered copy, so the caller's DataSet is left open for the fill
        // methods.
        return completedTaskDataSetofDateSpan.count("id", true) == 0;
    }

    /**
     * The constants below are control keys on the card form; the click and label code finds
     * controls by these strings.
     */
    private static final String INTE_AUDIT_LABEL_PERCENT = "percent_label";
    /**
     * 标签：处理任务量
     */
    private static final String PROPERTY_COST = "label_cost";
    /**
     * 标签：节省时长
     */
    private static final String PROPERTY_TIME = "label_time";
    /**
     * 标签：节省人力
     */
    private static final String PROPERTY_PEOPLE = "label_people";
    /**
     * Receives the integer part of the current rate.
     */
    private static final String PROGRESSBAR = "progressbar";
    /**
     * 同比上年增长率
     */
    private static final String YEAR_EALIER = "year_ealier";
    /**
     * 环比上期增长率
     */
    private static final String MONTH_EALIER = "month_ealier";
    /**
     * 该指标的各期平均值（例如：人均，工作量的各期平均值）
     */
    private static final String AVERAGE = "average";
    //节省人力(预估)提示语
    private static final String VECTOR_OF_COST = "vector_of_cost";
    //效率变化(预估)提示语
    private static final String VECTOR_OF_EFFICENCY = "vector_of_efficency";
    //质量变化(预估)提示语
    private static final String VECTOR_OF_QUALIFICATION = "vector_of_qualification";
    //智能审单率提示语
    private static final String VECTOR_OF_AUTO = "vector_of_auto";
    /**
     * Link label that opens the simulation form.
     */
    private static final String IMTATE_LABEL = "imtate_label";
    /**
     * Link label that opens the detail distribution form.
     */
    private static final String DETAIL_LABEL = "detail_label";
    //分享值的页面缓存键
    private static final String CACHE_SHARE_VALUE = "CACHE_SHARE_VALUE";
    //环比面板
    private static final String FLEXPANELAP2 = "flexpanelap2";

    /**
     * Each month_ealier_* key is the period-over-period label written by setLabel for the metric
     * named in its comment.
     */
    private static final String MONTH_EALIER_TIME = "month_ealier_time";   //环比节省时长
    private static final String MONTH_EALIER_PEOPLE = "month_ealier_people";   //环比节省人力
    private static final String MONTH_EALIER_COST = "month_ealier_cost";   //环比处理任务量

    /**
     * Holds the efficiency magnitude as a percentage, while label_efficency_change holds the
     * improve/drop wording.
     */
    private static final String LABEL_EFF = "label_eff";    //效率变化
    private static final String MONTH_EALIER_EFF = "month_ealier_eff";     //环比效率变化
    private static final String LABEL_EFFICENCY = "label_efficency_change";    //效率变化


    //智能审单不合格率
    private static final String LABEL_QUALPER = "label_qualper";
    //环比智能审单不合格率
    private static final String MONTH_EALIER_QUALPER = "month_ealier_qualper";
    //智能审单质量变化：智能审单不合格率与人工审单不合格率的比较
    private static final String LABEL_QUAL = "label_qual";
    //环比智能审单质量变化
    private static final String MONTH_EALIER_QUAL = "month_ealier_qual";
    //质量变化的描述
    private static final String LABEL_QUALIFICATION = "label_qualification";
}
