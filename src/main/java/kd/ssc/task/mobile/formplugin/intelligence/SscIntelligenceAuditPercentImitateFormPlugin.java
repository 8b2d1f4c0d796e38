/*
 * Builds a mobile page that compares a shared-service center's current share of automatically
 * processed audit tasks with a share the user types in, and estimates how six audit metrics would
 * change at that share. When data is bound, the page checks whether the chosen date span has any
 * completed tasks and shows either an empty notice or the simulation. The simulation queries
 * completed task history once and hands copies to the rate panel and to the metric comparison. The
 * page cache holds the current rate for the settings dialog, and holds the simulated rate under a
 * key per date-span type; the dialog's close callback writes that value and triggers a recompute.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.CommonUtils;

//智能审单仿真页面
public class SscIntelligenceAuditPercentImitateFormPlugin extends SscDateSpanCardTemplatePlugin {

    /**
     * Only the unqualified-rate estimate writes to this log, tracing its intermediate counts.
     */
    private static final Log log = LogFactory.getLog(SscIntelligenceAuditPercentImitateFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two setting icons and the detail panel are the only controls whose clicks reach the
        // click handler below.
        addClickListeners("vector_settting","vector_resettting","flexpanelap7611");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DateSpanPO dateSpanPO = null;
        String dateSpanStr = (String) this.getView().getFormShowParameter().getCustomParam("dateSpan");
        if (StringUtils.isNotBlank(dateSpanStr)){
            dateSpanPO = SerializationUtils.fromJsonString(dateSpanStr, DateSpanPO.class);
        }
        this.setDateSpanPO(dateSpanPO);
        Label dateSpanPanelLabel = this.getControl("date_span_panel_label");
        dateSpanPanelLabel.setText(dateSpanPO == null ? "" : dateSpanPO.getSpanTypeDesc());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The permission and suggestion panels are filled before the empty check because their
        // content does not depend on task data.
        super.afterBindData(e);
        initialPermPanel();
        initialSuggestPanel();
        // The empty check runs before the simulation is filled, so the calculations never see a
        // span with zero completed tasks.
        if(isEmptyTasks()){
            showEmptyDataPage(Boolean.TRUE);
            return;
        }
        showEmptyDataPage(Boolean.FALSE);
        initialInteAuditImitate();
    }

    @Override
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {
        // Only the task-dependent part is redrawn here; the center and group labels come from show
        // parameters that a span switch leaves unchanged.
        super.operationAfterSwitchDateSpan(dateSpanPO);
        if(isEmptyTasks()){
            showEmptyDataPage(Boolean.TRUE);
            return;
        }
        showEmptyDataPage(Boolean.FALSE);
        initialInteAuditImitate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the "imitate_value_setting" action is handled, and only when the dialog returns
        // data. The value is cached under a key that includes the current span type, so each span
        // type keeps its own simulated rate. A recompute runs only if the span has completed
        // tasks.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("imitate_value_setting".equals(actionId)){
            if (closedCallBackEvent.getReturnData() != null){
                String imitateValue = (String) closedCallBackEvent.getReturnData();
                this.getPageCache().put("imitate_value_" + this.getDateSpanPO().getDateSpanType(), imitateValue);
                if(!isEmptyTasks()){
                    initialInteAuditImitate();
                }
            }
        }
    }

    private void initialPermPanel() {
        // The center name is looked up in bos_org. A group id of -1 is shown as the localized "all
        // user groups" text instead of a looked-up name.
        Label sscLabel = this.getControl("label_ssc");
        sscLabel.setText(CommonQueryHelper.getNameById("bos_org", getSscId()));
        Label groupLabel = this.getControl("label_group");
        if (getGroupId() == -1){
            groupLabel.setText(ResManager.loadKDString("全部用户组", "SscIntelligenceAuditPercentImitateFormPlugin_0", "ssc-task-mobile"));
        }else {
            groupLabel.setText(CommonQueryHelper.getNameById("task_usergroup", getGroupId()));
        }
    }

    private void initialInteAuditImitate() {
        // One query serves both panels. Each consumer works on copy(), so the original DataSet
        // stays usable until it is closed after both calls.
        DataSet allCompletedTaskDataSet = getAllCompletedTaskDataSet();
        fillInteAuditPercentPanel(allCompletedTaskDataSet);
        initialInteAuditImitateCompareData(allCompletedTaskDataSet);
        allCompletedTaskDataSet.close();
    }

    /**
     * 填充智能审单率模块,如果用户之前已经有模拟值存入缓存进行比较,如果还没有模拟值则展示请求设值块
     */
    private void fillInteAuditPercentPanel(DataSet allCompletedTaskDataSet) {
        // When the helper returns no rate, the method returns at once and leaves the progress bar
        // and panel visibility as they were.
        DateSpanPO dateSpanPO = getDateSpanPO();
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        String imitate_value = this.getView().getPageCache().get("imitate_value_" + dateSpanPO.getDateSpanType());
//        获取当前智能审单率
        BigDecimal inteAuditPercentCount = SscIntelligenceAuditPercentDataHelper.getInteAuditPercentCount(allCompletedTaskDataSet.copy(),startTime,endTime);
        if (inteAuditPercentCount == null){
            return;
        }
        // The bar position takes the integer part, while the text is rounded to one decimal. For
        // example, 37.456 becomes 37.46, the bar sits at 37, and the text reads "37.5%".
        BigDecimal currentPercent = inteAuditPercentCount.setScale(2, RoundingMode.HALF_UP);
        ProgressBar progress_current_percent = this.getControl("progress_current_percent");
        progress_current_percent.setPercent(currentPercent.intValue(),currentPercent.setScale(1, RoundingMode.HALF_UP).toString()+"%");
//        智能审单率存入缓存
        this.getPageCache().put("current_inte_audit_percent",currentPercent.toString());
//        如果是有了模拟值,则在进度条中填充模拟智能审单率的值,并隐藏设值块;如果没有模拟,则显示设值块
        if(StringUtils.isNotBlank(imitate_value)){
            // The cached simulated value is parsed as a percentage string. For example, "60" puts
            // the bar at 60 and the text at "60.0%".
            ProgressBar progress_new_percent = this.getControl("progress_new_percent");
            progress_new_percent.setPercent(new BigDecimal(imitate_value).intValue(),new BigDecimal(imitate_value).setScale(1, RoundingMode.HALF_UP).toString()+"%");
//            隐藏设置块,显示展示块及其他模块
            this.getView().setVisible(Boolean.FALSE, "flexpanel_setting");
            this.getView().setVisible(Boolean.TRUE, "flexpanel_new");
            this.getView().setVisible(Boolean.TRUE, "suggestion_panel");
            this.getView().setVisible(Boolean.TRUE, "tips_panel");
        }else {
            this.getView().setVisible(Boolean.FALSE, "flexpanel_new");
            this.getView().setVisible(Boolean.TRUE, "flexpanel_setting");
//            隐藏建议与预估理算模块
            this.getView().setVisible(Boolean.FALSE, "suggestion_panel");
            this.getView().setVisible(Boolean.FALSE, "tips_panel");
        }
    }

    /**
     * 初始化智能审单智能分配与人工分配仿真比较数据
     */
    private void initialInteAuditImitateCompareData(DataSet allCompletedTaskDataSet) {
        DateSpanPO dateSpanPO = getDateSpanPO();
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        String imitate_value = this.getView().getPageCache().get("imitate_value_" + dateSpanPO.getDateSpanType());
//        审单量对比,下降percent
        //智能分配审单量
        int currentInteAuditTaskCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime).filter("autoprocess = true").count("id",true);
        setFixedLabel("current_audit_count", "#276FF5", String.format(ResManager.loadKDString("%s个", "SscIntelligenceAuditPercentImitateFormPlugin_1", "ssc-task-mobile"), currentInteAuditTaskCount));
        BigDecimal earlierOfInteAuditTaskCount = BigDecimal.ZERO;
        //             模拟智能分配审单量
        int newInteAuditTaskCount = 0;
        if (StringUtils.isNotBlank(imitate_value)){
//            筛选时间段内的总审单量乘以模拟智能审单率得出模拟智能分配审单量
            newInteAuditTaskCount = new BigDecimal(SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime).count("id", true)).multiply(new BigDecimal(imitate_value)).divide(new BigDecimal(100),0,RoundingMode.HALF_UP).intValue();
            setFixedLabel("new_audit_count", "#1BA854", String.format(ResManager.loadKDString("%s个", "SscIntelligenceAuditPercentImitateFormPlugin_1", "ssc-task-mobile"), newInteAuditTaskCount));
            this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_1");
//                  百分比计算
            earlierOfInteAuditTaskCount = SscIntelligenceAuditPercentDataHelper.compareRatio(new BigDecimal(newInteAuditTaskCount), new BigDecimal(currentInteAuditTaskCount));
            SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_audit_count", earlierOfInteAuditTaskCount);
        }else {
            setFixedLabel("new_audit_count", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_1");
        }

//        人力成本等待时长,下降百分比
        //             当前等待时长
        BigDecimal currentDecreaseTimeCost = SscIntelligenceAuditPercentDataHelper.getDecreaseTimeCostByDay(allCompletedTaskDataSet.copy(), startTime, endTime);
        setFixedLabel("current_decrease_cost", "#276FF5", currentDecreaseTimeCost == null ? "--" : String.format(ResManager.loadKDString("%s人天", "SscIntelligenceAuditPercentImitateFormPlugin_2", "ssc-task-mobile"), currentDecreaseTimeCost.setScale(1,RoundingMode.HALF_UP)));
        if (StringUtils.isNotBlank(imitate_value)) {
            if (currentDecreaseTimeCost != null && earlierOfInteAuditTaskCount != null) {
                BigDecimal newDecreaseTimeCost = currentDecreaseTimeCost.add(currentDecreaseTimeCost.multiply(earlierOfInteAuditTaskCount));
                setFixedLabel("new_decrease_cost", "#1BA854", String.format(ResManager.loadKDString("%s人天", "SscIntelligenceAuditPercentImitateFormPlugin_2", "ssc-task-mobile"), newDecreaseTimeCost.setScale(1,RoundingMode.HALF_UP)));
                this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_2");
//                百分比计算
                BigDecimal earlierOfDecreaseCostPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(newDecreaseTimeCost, currentDecreaseTimeCost);
                SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_decrease_cost", earlierOfDecreaseCostPercent);
            }else if (earlierOfInteAuditTaskCount == null){
                BigDecimal newDecreaseTimeCost = getDecreaseTimeCostByInteAuditCount(newInteAuditTaskCount, allCompletedTaskDataSet.copy(), startTime, endTime);
                setFixedLabel("new_decrease_cost", "#1BA854", newDecreaseTimeCost == null ? "--" : String.format(ResManager.loadKDString("%s人天", "SscIntelligenceAuditPercentImitateFormPlugin_2", "ssc-task-mobile"), newDecreaseTimeCost.setScale(1,RoundingMode.HALF_UP)));
                this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_2");
                SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_decrease_cost", null);
            }else {
                setFixedLabel("new_decrease_cost", "#1BA854", "--");
                this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_2");
                SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_decrease_cost", null);
            }
        }else {
            setFixedLabel("new_decrease_cost", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_2");
        }

//        审单时长/单,上升百分比
        //             当前审单时长
        BigDecimal currentAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(),startTime, endTime, "0");
        setFixedLabel("current_audit_time", "#276FF5", currentAuditTimeByHour == null ? "--" : String.format(ResManager.loadKDString("%s小时/单", "SscIntelligenceAuditPercentImitateFormPlugin_3", "ssc-task-mobile"), currentAuditTimeByHour.setScale(1,RoundingMode.HALF_UP)));
        BigDecimal newAuditTimeByHour = BigDecimal.ZERO;
        if(StringUtils.isNotBlank(imitate_value)) {
//                获取当前人工审单时长及智能分配审单时长
            BigDecimal currentAuditTimeByHourOfArtificial = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), startTime, endTime, "2");
            BigDecimal currentAuditTimeByHourOfIntelligence = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(), startTime, endTime, "1");
            //                获取总审单量
            int allAuditTaskCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime).count("id",true);
            int newArtificialAuditTaskCount = allAuditTaskCount - newInteAuditTaskCount;
            if (allAuditTaskCount == 0){
                newAuditTimeByHour = null;
            }else {
//                人工审单时长为空时人工审单总时长按0计
                BigDecimal currentArtificialAuditTimes = currentAuditTimeByHourOfArtificial == null ? BigDecimal.ZERO : currentAuditTimeByHourOfArtificial.multiply(new BigDecimal(newArtificialAuditTaskCount));
//                未设定的话智能审单不存在审单时长
                BigDecimal currentIntelligenceAuditTimes = currentAuditTimeByHourOfIntelligence == null ? BigDecimal.ZERO : currentAuditTimeByHourOfIntelligence.multiply(new BigDecimal(newInteAuditTaskCount));
                newAuditTimeByHour = currentArtificialAuditTimes.add(currentIntelligenceAuditTimes).divide(new BigDecimal(allAuditTaskCount), 10, RoundingMode.HALF_UP);
            }
            setFixedLabel("new_audit_time", "#1BA854", newAuditTimeByHour == null ? "--" : String.format(ResManager.loadKDString("%s小时/单", "SscIntelligenceAuditPercentImitateFormPlugin_3", "ssc-task-mobile"), newAuditTimeByHour.setScale(1,RoundingMode.HALF_UP)));
            this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_3");
//                百分比计算
            BigDecimal earlierOfAuditTimePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(newAuditTimeByHour, currentAuditTimeByHour);
            SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_audit_time", earlierOfAuditTimePercent);
        }else {
            setFixedLabel("new_audit_time", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_3");
        }

        //        效率变化,下降percent
        //              当前效率
        BigDecimal currentArtificialAuditTimeByHour = SscIntelligenceAuditPercentDataHelper.getAuditTimeByAuditType(allCompletedTaskDataSet.copy(),startTime, endTime, "2");
        // Current efficiency compares the overall per-order time with the manual per-order time. A
        // positive result sets the heading to "efficiency down", and zero or a negative result
        // sets it to "efficiency up". If the result is null, the heading is left unchanged.
        BigDecimal currentEfficency = SscIntelligenceAuditPercentDataHelper.compareRatio(currentAuditTimeByHour, currentArtificialAuditTimeByHour);
        if (currentEfficency != null && currentEfficency.compareTo(BigDecimal.ZERO) > 0) {
            setFixedLabel("label_efficency_change", "", ResManager.loadKDString("效率下降(预估)", "SscIntelligenceAuditPercentImitateFormPlugin_4", "ssc-task-mobile"));
        } else if (currentEfficency != null && currentEfficency.compareTo(BigDecimal.ZERO) <= 0) {
            setFixedLabel("label_efficency_change", "", ResManager.loadKDString("效率提升(预估)", "SscIntelligenceAuditPercentImitateFormPlugin_5", "ssc-task-mobile"));
        }
        // The value shown is the absolute ratio as a percent, so -0.25 is shown as "25.0%", with
        // the direction carried by the heading.
        setFixedLabel("current_efficency_change", "#276FF5",currentEfficency == null ? "--" : currentEfficency.abs().multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
        if(StringUtils.isNotBlank(imitate_value)){
            //              模拟效率计算
            BigDecimal newEfficency = SscIntelligenceAuditPercentDataHelper.compareRatio(newAuditTimeByHour, currentArtificialAuditTimeByHour);
            setFixedLabel("new_efficency_change", "#1BA854", newEfficency == null ? "--" : newEfficency.abs().multiply(new BigDecimal(100)).setScale(1,RoundingMode.HALF_UP) + "%");
            this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_4");
//                  百分比计算
            BigDecimal earlierOfEfficency = SscIntelligenceAuditPercentDataHelper.compareRatio(newEfficency, currentEfficency);
            SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_efficency_change", earlierOfEfficency);
        }else {
            setFixedLabel("new_efficency_change", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_4");
        }

//        不合格率变化,下降percent
        //              获取抽检任务数据源
        DataSet qualifiedDataSet = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(getQualifiedDataSet(), "auditcompletetime", startTime, endTime);
//                当前不合格率
        BigDecimal currentUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(qualifiedDataSet.copy(), "0");
        setFixedLabel("current_unqulify", "#276FF5", currentUnqualifiedPercent == null ? "--" : currentUnqualifiedPercent.multiply(new BigDecimal(100)).setScale(1,RoundingMode.HALF_UP) + "%");
//                模拟不合格率计算
//                新不合格率 = 新不合格任务量 / 新抽检任务量,两者由新人工、新智能审单量分别乘以对应的抽检率(及不合格率)后相加得出
        BigDecimal newUnQulifiedPercent = null;
        if(StringUtils.isNotBlank(imitate_value)){
            //                获取智能检查率Percent
            BigDecimal currentIntelligenceCheckPercent = SscIntelligenceAuditPercentDataHelper.getCheckPercent(allCompletedTaskDataSet.copy(), qualifiedDataSet.copy(), startTime, endTime, "1");
//                获取人工检查率
            BigDecimal currentArtificialCheckPercent = SscIntelligenceAuditPercentDataHelper.getCheckPercent(allCompletedTaskDataSet.copy(), qualifiedDataSet.copy(), startTime, endTime, "2");
//                智能不合格率
            BigDecimal currentInteUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(qualifiedDataSet.copy(), "1");
//                人工不合格率
            BigDecimal currentArtiUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(qualifiedDataSet.copy(), "2");
            //                获取总审单量
            int allAuditTaskCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime).count("id",true);
            int newArtificialAuditTaskCount = allAuditTaskCount - newInteAuditTaskCount;
            // All four rates must be present, or the estimate stays null and is shown as "--".
            if (currentArtificialCheckPercent != null && currentArtiUnqualifiedPercent != null && currentIntelligenceCheckPercent != null && currentInteUnqualifiedPercent != null) {
//                    新不合格任务量
                BigDecimal newUnQulifiedTaskCount = (new BigDecimal(newArtificialAuditTaskCount).multiply(currentArtificialCheckPercent).multiply(currentArtiUnqualifiedPercent)).add(new BigDecimal(newInteAuditTaskCount).multiply(currentIntelligenceCheckPercent).multiply(currentInteUnqualifiedPercent));
//                    新抽检任务量
                BigDecimal newCheckTaskCount = (new BigDecimal(newArtificialAuditTaskCount).multiply(currentArtificialCheckPercent)).add(new BigDecimal(newInteAuditTaskCount).multiply(currentIntelligenceCheckPercent));
                log.info("newUnQulifiedTaskCount :" + newUnQulifiedTaskCount + " -- newCheckTaskCount :" + newCheckTaskCount);
                // With zero sampled tasks, the rate becomes zero only if failures are also zero.
                // With any failures it stays null.
                if (newCheckTaskCount.compareTo(BigDecimal.ZERO) != 0) {
                    newUnQulifiedPercent = newUnQulifiedTaskCount.divide(newCheckTaskCount, 10, RoundingMode.HALF_UP);
                    log.info("normal.1 -- newUnQulifiedPercent :" + newUnQulifiedPercent);
                } else if (newUnQulifiedTaskCount.compareTo(BigDecimal.ZERO) == 0) {
                    newUnQulifiedPercent = BigDecimal.ZERO;
                    log.info("normal.2 -- newUnQulifiedPercent :" + newUnQulifiedPercent);
                }
            }else {
                newUnQulifiedPercent = null;
                log.info("currentArtificialCheckPercent :" + currentArtificialCheckPercent + " -- currentArtiUnqualifiedPercent :" + currentArtiUnqualifiedPercent + " -- currentIntelligenceCheckPercent :" + currentIntelligenceCheckPercent + " -- currentInteUnqualifiedPercent :" + currentInteUnqualifiedPercent);
            }
            log.info("normal.3 -- newUnQulifiedPercent :" + newUnQulifiedPercent);
            setFixedLabel("new_unqulify", "#1BA854", newUnQulifiedPercent == null ? "--" : newUnQulifiedPercent.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
            this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_5");
//                  百分比计算
            BigDecimal earlierOfUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.compareRatio(newUnQulifiedPercent, currentUnqualifiedPercent);
            SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_unqulify", earlierOfUnqualifiedPercent);
        }else {
            setFixedLabel("new_unqulify", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_5");
        }

//        质量变化,下降百分比
//                非智能审单的不合格率即人工审单不合格率
        BigDecimal currentUnAutoProcessUnqualifiedPercent = SscIntelligenceAuditPercentDataHelper.getUnqualifiedPercent(qualifiedDataSet.copy(), "2");
        qualifiedDataSet.close();
//                当前质量
        BigDecimal currentQualifiedChangePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(currentUnqualifiedPercent, currentUnAutoProcessUnqualifiedPercent);
        if (currentQualifiedChangePercent != null && currentQualifiedChangePercent.compareTo(BigDecimal.ZERO) > 0) {
            setFixedLabel("label_qualification", "", ResManager.loadKDString("质量下降(预估)", "SscIntelligenceAuditPercentImitateFormPlugin_6", "ssc-task-mobile"));
        } else if (currentQualifiedChangePercent != null && currentQualifiedChangePercent.compareTo(BigDecimal.ZERO) <= 0) {
            setFixedLabel("label_qualification", "", ResManager.loadKDString("质量提升(预估)", "SscIntelligenceAuditPercentImitateFormPlugin_7", "ssc-task-mobile"));
        }
        setFixedLabel("current_qualification", "#276FF5", currentQualifiedChangePercent == null ? "--" : currentQualifiedChangePercent.abs().multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
        if(StringUtils.isNotBlank(imitate_value)){
//                模拟质量
            BigDecimal newQualifiedChangePercent = SscIntelligenceAuditPercentDataHelper.compareRatio(newUnQulifiedPercent, currentUnAutoProcessUnqualifiedPercent);
            setFixedLabel("new_qualification", "#1BA854", newQualifiedChangePercent == null ? "--" : newQualifiedChangePercent.abs().multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
            this.getView().setVisible(Boolean.TRUE, "flexpanel_percent_6");
//                  百分比计算
            BigDecimal earlierOfQulification = SscIntelligenceAuditPercentDataHelper.compareRatio(newQualifiedChangePercent, currentQualifiedChangePercent);
            SscIntelligenceAuditPercentDataHelper.setLabelNoColor(getView(), "percent_qualification", earlierOfQulification);
        }else {
            setFixedLabel("new_qualification", "#1BA854", "--");
            this.getView().setVisible(Boolean.FALSE, "flexpanel_percent_6");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both setting icons open the same dialog, and the panel key opens the detail distribution
        // page.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key,"vector_settting") || StringUtils.equals(key,"vector_resettting")){
//            打开设值页面
            openImitateSettingPage();
        }else if ("flexpanelap7611".equals(key)){
            jumpToInteAuditDetailDistributePage();
        }
    }

    private void openImitateSettingPage() {
        // Opens the value dialog as a modal anchored at the bottom. Its close callback action id
        // must match the one checked in closedCallBack.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_imitatevalue_m");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
//        设置弹窗位置
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        parameter.setCloseCallBack(new CloseCallBack(this, "imitate_value_setting"));
//        获取缓存中的智能审单率并填充
        parameter.setCustomParam("current_inte_audit_percent", this.getPageCache().get("current_inte_audit_percent"));
//        获取缓存中的模拟智能审单率
        String currentImitateValue = this.getPageCache().get("imitate_value_" + this.getDateSpanPO().getDateSpanType());
        parameter.setCustomParam("imitate_inte_audit_percent", currentImitateValue);
        this.getView().showForm(parameter);
    }

    private void setFixedLabel(String key, String color, String text) {
        // An empty color skips the metadata update, so the heading labels keep their existing font
        // color. Any other color is pushed as control metadata under "fc" before the text is set.
        if (StringUtils.isNotEmpty(color)) {
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("fc", color);
            this.getView().updateControlMetadata(key, ctrl);
        }
        ((Label)this.getControl(key)).setText(text);
    }

    private DataSet getAllCompletedTaskDataSet() {
        // Queries history rows with pooltype "2", excluding none by date. The qualitysamplelibrary
        // condition matches the NOTQUACHECKTASK filter value, and the rows are scoped by center
        // and group. Date-span filtering is left to the helper on completetime.
        return QueryServiceHelper.queryDataSet("MobileTaskBusinessDataHelper_average", "task_taskhistory", "id,pooltype,costwaittime,autoprocess,createTime,completetime,personid", new QFilter[]{new QFilter("pooltype", "=", "2"), new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK), userFilter(getSscId(), getGroupId())}, null);
    }

    private void jumpToInteAuditDetailDistributePage() {
        // Passes center, group and the serialized date span so the floating detail page can
        // rebuild the same scope.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_inteaudit_distri_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("sharecenter", getSscId().toString());
        parameter.setCustomParam("usergroup", getGroupId().toString());

        parameter.setCustomParam("dateSpan", SerializationUtils.toJsonString(getDateSpanPO()));
        this.getView().showForm(parameter);
    }

    private QFilter userFilter(Long sscId, Long userGroupId){
        // A null group or -1 filters by center only; any other group also constrains usergroup.id.
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        if(userGroupId == null || userGroupId == -1L){
            return userFilter;
        }else{
            return userFilter.and("usergroup.id", "=", userGroupId);
        }
    }

    private Long getSscId() {
        // A blank "sharecenter" parameter yields -1, so lookups and filters run with center -1.
        long sscId = -1;
        if (StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
    }

    private Long getGroupId() {
        // Requires "usergroup" to be a numeric string: Long.parseLong throws NumberFormatException
        // on null or non-numeric text. The value -1 means all groups.
        return Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("usergroup"));
    }

    private DataSet getQualifiedDataSet() {
        // t1 is the quality-sample task and t2 is the source task it checked, joined on
        // FSOURCETASKID. The result and task creation time come from t1; the autoprocess flag and
        // completion time come from t2.
        String sql = "SELECT t1.FID as id,t1.FTASKCREATETIME as createTime,t1.fqualityresult as qualityresult," +
                "t2.fautoprocess as autoprocess,t2.fcompletetime as auditcompletetime " +
                "FROM T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2 WHERE t1.FSOURCETASKID = t2.FID AND t1.FSSCID = ? AND t1.fqualitysamplelibraryid > 0" ;
        List<Object> params = new ArrayList<>();
        params.add(getSscId());
        // The group condition applies to the source task. Parameters are appended in the same
        // order as the placeholders: center first, then group.
        if (getGroupId() != -1L){
            sql += " AND t2.FUSERGROUP = ?";
            params.add(getGroupId());
        }
        return DB.queryDataSet("SscUnqualifiedDataHelper_cal", DBRoute.of("ssc"), sql, params.toArray());
    }

    /**
     * 初始化建议与预估理算块内容
     */
    private void initialSuggestPanel() {
        Label label_audit_tip = this.getControl("label_audit_tip");
        // This tip is fixed text, independent of data, so it is set once per bind.
        label_audit_tip.setText(ResManager.loadKDString("提高智能审单率，可能随着单据内容复杂度提高而导致审单质量下降，建议业务逻辑较复杂的单据保留人工审核，同时增加智能审单的抽检力度", "SscIntelligenceAuditPercentImitateFormPlugin_8", "ssc-task-mobile"));
    }

    private boolean isEmptyTasks() {
        // Runs its own query, separate from initialInteAuditImitate, so each refresh queries task
        // history twice. It counts distinct ids whose completetime falls in the current span.
        DataSet allCompletedTaskDataSet = getAllCompletedTaskDataSet();
        DateSpanPO dateSpanPO = getDateSpanPO();
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        DataSet completedTaskDataSetofDateSpan = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime);
        boolean isEmpty = completedTaskDataSetofDateSpan.count("id", true) == 0;
        allCompletedTaskDataSet.close();
        return isEmpty;
    }

    private void showEmptyDataPage(Boolean isEmpty){
        // The empty state hides both main panels plus the suggestion and tips panels. The
        // non-empty state shows only the main panels and leaves suggestion and tips visibility to
        // fillInteAuditPercentPanel, which depends on whether a simulated rate exists.
        if(isEmpty){
            Label defaultlabel = this.getControl("defaultlabel");
            defaultlabel.setText(ResManager.loadKDString("当前期间未发现已处理任务，请确认是否已开展审核工作。", "SscIntelligenceAuditPercentImitateFormPlugin_9", "ssc-task-mobile"));
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
            this.getView().setVisible(Boolean.FALSE, "suggestion_panel");
            this.getView().setVisible(Boolean.FALSE, "tips_panel");
            this.getView().setVisible(Boolean.TRUE, "defaultflex");
        }else {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap6");
            this.getView().setVisible(Boolean.FALSE, "defaultflex");
        }
    }

    /**
     * 根据智能审单任务量、人工审单的任务等待时长及投入人力计算人力成本节省时长(人天)
     */
    public BigDecimal getDecreaseTimeCostByInteAuditCount(int inteAuditTaskCount, DataSet allCompletedTaskDataSet, LocalDate startTime, LocalDate endTime) {
        BigDecimal decreaseTimeCostByDay = null;
//        投入的人力
        int personCount = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(), "completetime", startTime, endTime).filter("autoprocess = false").count("personid", true);
        // The caller passes a copy, which is consumed here while the copy() above serves the
        // person count. The resulting DataSet is closed before return.
        DataSet dataSet = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet, "completetime", startTime, endTime).executeSql("select count(1) as taskcount,sum(costwaittime) as costwaittime where autoprocess = false");
        Iterator<Row> iterator = dataSet.iterator();
        if (iterator.hasNext()) {
            Row row = iterator.next();
            Integer taskcount = row.getInteger("taskcount");
            BigDecimal costwaittime = row.getBigDecimal("costwaittime");
            // Returns null if there is no row, if the wait-time sum is null or not positive, or if
            // the manual task count is zero.
            if (costwaittime != null && costwaittime.compareTo(BigDecimal.ZERO) > 0 && taskcount != 0) {
                BigDecimal costWaittimeOfDay = costwaittime.multiply(new BigDecimal(personCount)).divide(new BigDecimal(8), 10, RoundingMode.HALF_UP);
                decreaseTimeCostByDay = new BigDecimal(inteAuditTaskCount).multiply(costWaittimeOfDay).divide(new BigDecimal(taskcount), 10, RoundingMode.HALF_UP);
            }
        }
        dataSet.close();
        return decreaseTimeCostByDay;
    }
}
