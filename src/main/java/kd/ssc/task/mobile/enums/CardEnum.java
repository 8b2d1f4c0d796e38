/*
 * Catalogues the mobile dashboard cards, pairing each with a localized caption and the form id of
 * its card form. Callers read cards as ICard values, build a form-id keyed map or a set of all
 * form ids, and ask a card for the data processor that feeds it. SubjectEnum groups these same
 * form ids into themes through comma-separated strings, so renaming a form id here needs the
 * matching change there.
 */
package kd.ssc.task.mobile.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;
import kd.ssc.task.mobile.formplugin.serviceap.SscAverageAgingDataProcessImpl;
import kd.ssc.task.mobile.formplugin.serviceap.SscServiceLotRejectRateDataProcessImpl;
import kd.ssc.task.mobile.formplugin.serviceap.SscServiceOverDueDataProcessImpl;
import kd.ssc.task.mobile.formplugin.serviceap.SscServiceSweepBackDataProcessImpl;
import kd.ssc.task.mobile.template.AbstractDataProcess;

public enum CardEnum implements ICard {

    /**
     * Each constant takes the caption bridge first and the form id second; the form ids are
     * distinct, so toMap and toSet keep one entry per constant.
     */
    TaskPoolCard(new MultiLangEnumBridge("任务池", "CardEnum_0","ssc-task-mobile") ,"scc_taskpool_card_m"),
    ToDoTaskCard(new MultiLangEnumBridge("待处理任务","CardEnum_1","ssc-task-mobile"), "scc_todotask_card_m"),
    TaskStockTrendCard(new MultiLangEnumBridge("任务存量趋势","CardEnum_2","ssc-task-mobile"), "ssc_taskstock_trend_m"),
    UnqualifiedCard(new MultiLangEnumBridge("质检不合格率","CardEnum_3","ssc-task-mobile") ,"ssc_unqualified_card_m"),
    UnqualifiedTrendCard(new MultiLangEnumBridge("质检不合格率变化趋势","CardEnum_4","ssc-task-mobile"), "ssc_unqualified_trend_m"),
    QualityProportionCard(new MultiLangEnumBridge("质检点不合格占比","CardEnum_5","ssc-task-mobile"), "ssc_quality_proportion_m"),
    EfficiencyTrendCard(new MultiLangEnumBridge("人均效能及趋势","CardEnum_6","ssc-task-mobile"), "ssc_effic_analysis_m"),
    EfficiencyGroupCard(new MultiLangEnumBridge("用户组效能分析","CardEnum_7","ssc-task-mobile"), "ssc_effic_analysis_g_m"),
    EfficiencyTaskRankCard(new MultiLangEnumBridge("本月完成任务量排行","CardEnum_8","ssc-task-mobile"), "ssc_effic_taskrank_m"),
    InteAuditPercentCard(new MultiLangEnumBridge("智能审单率","CardEnum_9","ssc-task-mobile"), "ssc_inte_audit_card_m"),
    InteCheckItemPercentCard(new MultiLangEnumBridge("检查项自动化率","CardEnum_10","ssc-task-mobile"), "ssc_checkitem_card_m"),
    InteQualAnalysisCard(new MultiLangEnumBridge("智能质检应用分析","CardEnum_11","ssc-task-mobile"), "ssc_intequal_analysis_m"),
    ServiceOrgDistributeCard(new MultiLangEnumBridge("服务组织分布","CardEnum_12","ssc-task-mobile"), "ssc_service_org_dist_m"),
    ServiceOrgSatisCard(new MultiLangEnumBridge("服务组织满意度分析","CardEnum_13","ssc-task-mobile"), "ssc_ser_org_satisf_card_m"),
    LotRejectRateCard(new MultiLangEnumBridge("批退率","CardEnum_14","ssc-task-mobile") ,"ssc_lot_reject_rate_m"),
    SweepRateBackCard(new MultiLangEnumBridge("退扫率","CardEnum_15","ssc-task-mobile"), "ssc_sweep_rate_back_m"),
    AverageAging(new MultiLangEnumBridge("平均处理时长","CardEnum_16","ssc-task-mobile"), "ssc_average_aging_m"),
    OverDueRateCard(new MultiLangEnumBridge("任务超期率","CardEnum_17","ssc-task-mobile"), "ssc_overdue_rate_m");




    private final String formId;
    private final MultiLangEnumBridge caption;

    CardEnum(MultiLangEnumBridge caption, String formId) {
        this.caption = caption;
        this.formId = formId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public String getCaption() {
        // The caption is resolved through the bridge on every call rather than stored, so the text
        // follows the language in effect at call time.
        return caption.loadKDString();
    }

    /**
     * A LinkedHashMap keeps declaration order, so iteration yields TaskPoolCard first and
     * OverDueRateCard last; each value is a new Card whose caption string is fixed when this
     * method runs.
     */
    public static HashMap<String, ICard> toMap() {
        HashMap<String, ICard> map = new LinkedHashMap<>();
        CardEnum[] values = CardEnum.values();
        for (CardEnum cardEnum : values) {
            map.put(cardEnum.formId, new Card(cardEnum.getFormId(), cardEnum.getCaption()));
        }
        return map;
    }

    public static Set<String> toSet() {
        // The resulting set is unordered; use toMap when order matters.
        return Arrays.stream(CardEnum.values()).map(CardEnum::getFormId).collect(Collectors.toSet());
    }

    /**
     * Only the three named cards get their own processor. Every other constant, AverageAging and
     * also cards such as TaskPoolCard, falls to the default and receives the average-aging
     * processor. Each call creates a new instance.
     */
    public AbstractDataProcess getDataProcess() {
        switch (this) {
            case LotRejectRateCard:
                return new SscServiceLotRejectRateDataProcessImpl();
            case SweepRateBackCard:
                return new SscServiceSweepBackDataProcessImpl();
            case OverDueRateCard:
                return new SscServiceOverDueDataProcessImpl();
            default:
                return new SscAverageAgingDataProcessImpl();
        }
    }
}
