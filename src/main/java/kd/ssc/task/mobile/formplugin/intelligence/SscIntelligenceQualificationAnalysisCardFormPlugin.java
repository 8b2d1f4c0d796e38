/*
 * Fills the intelligent quality check card for the current shared center. The card shows the
 * smart-check share of all quality-checked tasks and the reform rates of smart versus ordinary
 * completed checks. afterCreateNewData counts rows from the data helper's current-task and history
 * queries. If there are no rows, or no smart rows, it shows a no-data view with a message and sets
 * the data tag to 0; otherwise it sets the tag to 1. afterBindData then queries again, writes
 * three percentage labels and caches the share text, while clicking vector_tip opens an
 * explanation popup.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;

/**
 * @description: 【智能质检应用分析】卡片
 */
public class SscIntelligenceQualificationAnalysisCardFormPlugin extends SscCardTemplatePlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("detail_label","vector_tip");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 先查询当前共享中心下的质检任务数据，用来判断是没有智能质检任务还是没有质检任务
        DataSet qualTaskWhetherIsSmart = SscIntelligenceQualificationAnalysisDataHelper.getQualTaskIsSmartBySscId(this.getSscid());
        DataSet qualTaskHistoryWhetherIsSmart = SscIntelligenceQualificationAnalysisDataHelper.getQualHistoryIsSmartBySscId(this.getSscid());
        // 数据中包含id和是否为智能质检的字段
        // 如果当前共享中心下没有质检任务，显示无数据
        int qualTaskCount = qualTaskWhetherIsSmart.copy().count("id", true)
                + qualTaskHistoryWhetherIsSmart.copy().count("id", true);
        // Counting runs on copies, so the originals can still be filtered for the smart count
        // below. On this early return both sets are closed here, because the later close calls are
        // skipped.
        if (qualTaskCount==0){
            String text = ResManager.loadKDString("未发现已完成的质检任务。",
                    "SscIntelligenceQualificationAnalysisCardFormPlugin_4", "ssc-task-mobile");
            this.setNoDataView(text);
            this.setPropDataTag(0);
            qualTaskWhetherIsSmart.close();
            qualTaskHistoryWhetherIsSmart.close();
            return;
        }
        // 如果当前共享中心下没有智能质检任务，显示无数据
        int smartCount = qualTaskWhetherIsSmart.copy().filter("issmart = '1'").count("id", true)
                + qualTaskHistoryWhetherIsSmart.copy().filter("issmart = '1'").count("id", true);
        // Both sets are closed before the smart check, so neither remaining branch leaves them
        // open.
        qualTaskWhetherIsSmart.close();
        qualTaskHistoryWhetherIsSmart.close();
        // Only the view and tag are set here; the percentages themselves are computed in
        // afterBindData.
        if (smartCount == 0){
            String text = ResManager.loadKDString("未启用智能质检，建议启用以提高质检效率和审单质量。",
                    "SscIntelligenceQualificationAnalysisCardFormPlugin_0", "ssc-task-mobile");
            this.setNoDataView(text);
            this.setPropDataTag(0);
            return;
        }
        this.setPropDataTag(1);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The percentages come from fresh queries rather than from the counts taken in
        // afterCreateNewData, so the two methods query the database separately.
        this.initialIntelligenceQualificationAnalysis();
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Only vector_tip opens the explanation popup, which has a title and a one-line
        // description.
        if (StringUtils.equals(key, "vector_tip")) {
            PageUtils.showTip(this.getView(),
                    ResManager.loadKDString("智能质检应用分析", "SscIntelligenceQualificationAnalysisCardFormPlugin_1", "ssc-task-mobile"),
                    ResManager.loadKDString("共享中心的智能质检应用比例、智能质检与普通质检的整改率对比", "SscIntelligenceQualificationAnalysisCardFormPlugin_2", "ssc-task-mobile"));
        }
    }

    /**
     * 【智能质检应用分析】初始化
     */
    private void initialIntelligenceQualificationAnalysis() {
        // 1、需要根据SSCID查询处这些信息
        // 数据中包含id和是否为智能质检的字段
        DataSet qualTaskWhetherIsSmart = SscIntelligenceQualificationAnalysisDataHelper.getQualTaskIsSmartBySscId(this.getSscid());
        DataSet qualTaskHistoryWhetherIsSmart = SscIntelligenceQualificationAnalysisDataHelper.getQualHistoryIsSmartBySscId(this.getSscid());

        // 2、共享中心的智能质检应用比例
        int smartCount = qualTaskWhetherIsSmart.copy().filter("issmart = '1'").count("id", true)
                + qualTaskHistoryWhetherIsSmart.copy().filter("issmart = '1'").count("id", true);
        int totalCount = qualTaskWhetherIsSmart.count("id", true)
                + qualTaskHistoryWhetherIsSmart.copy().count("id", true);
        // This is the share of smart rows among all current and history rows, as a percent with
        // one decimal rounded half-up. For example, 3 smart out of 8 gives 300/8 = 37.5, shown as
        // 37.5%. With no rows it is 0.0.
        BigDecimal intetQualTaskPercent;
        if (totalCount == 0){
            intetQualTaskPercent = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        } else {
            intetQualTaskPercent = new BigDecimal(smartCount).multiply(new BigDecimal(100)).divide(new BigDecimal(totalCount),1,RoundingMode.HALF_UP);
        }

        // The same formatted string is kept in the page cache under CACHE_SHARE_VALUE, so it is
        // available beyond this call.
        this.getPageCache().put("CACHE_SHARE_VALUE",intetQualTaskPercent+"%");

        Label labelIntequalPercent = this.getControl("label_intequal_percent");
        labelIntequalPercent.setText(intetQualTaskPercent+"%");
        // 3、智能质检与普通质检的整改率
        ORM orm = ORM.create();
        // Reform rates use only the history rows, so tasks still in the current task table count
        // toward neither rate. The history set is turned into plain objects once and then streamed
        // three times below.
        DynamicObjectCollection qualTaskHistoryDYs = orm.toPlainDynamicObjectCollection(qualTaskHistoryWhetherIsSmart);

        // 用来存储所有的质检任务历史id
        Set<Long> allQualTaskHistoryIds = qualTaskHistoryDYs.stream().map(dy->dy.getLong("id"))
                .collect(Collectors.toSet());
        // 在质检任务历史记录中筛选被质检任务历史记录有质检整改的
        DynamicObjectCollection qualityMessageRecords = QueryServiceHelper.query("task_qualitymessagerecord", "id,qualitycheck",
                new QFilter[]{new QFilter("qualitycheck","in",allQualTaskHistoryIds)
                        ,new QFilter("handlemethod","=","1")});

        // 被整改过的质检任务历史记录id集合
        Set<Long> qualityCheckReformTaskIds = qualityMessageRecords.stream().map(dy->dy.getLong("qualitycheck"))
                .collect(Collectors.toSet());

        // 拿到智能质检任务历史中的id
        Set<Long> inteQualTaskHistoryIds = qualTaskHistoryDYs.stream().filter(dy->dy.getLong("issmart") == 1)
                .map(dy->dy.getLong("id")).collect(Collectors.toSet());
        // The smart count is taken before retainAll, because retainAll shrinks the set in place to
        // the reformed ids. For example, 5 smart histories of which 2 have a matching record with
        // handlemethod '1' give 2*100/5 = 40.0%.
        int inteQualTaskHistoryCount = inteQualTaskHistoryIds.size();
        inteQualTaskHistoryIds.retainAll(qualityCheckReformTaskIds);
        int inteQualTaskHistoryReformCount = inteQualTaskHistoryIds.size();
        // 计算整改率
        BigDecimal inteQualTaskReformPercent;
        // With no smart history this rate reads 0.0%, whereas the ordinary rate below shows '-' in
        // the same situation.
        if (inteQualTaskHistoryCount == 0){
            inteQualTaskReformPercent = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        } else {
            inteQualTaskReformPercent = new BigDecimal(inteQualTaskHistoryReformCount).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(inteQualTaskHistoryCount),1,RoundingMode.HALF_UP);
        }

        Label reformIntequalPercent = this.getControl("reform_intequal_percent");
        reformIntequalPercent.setText(inteQualTaskReformPercent + "%");

        // Ordinary histories are the rows whose issmart is not 1, so together with the smart
        // filter above they split the history set.
        Set<Long> commonQualTaskHistoryIds = qualTaskHistoryDYs.stream().filter(dy->dy.getLong("issmart") != 1)
                .map(dy->dy.getLong("id")).collect(Collectors.toSet());
        int commonQualTaskHistoryCount = commonQualTaskHistoryIds.size();
        commonQualTaskHistoryIds.retainAll(qualityCheckReformTaskIds);
        int commonQualTaskHistoryReformCount = commonQualTaskHistoryIds.size();

        Label reformCommonqualPercent = this.getControl("reform_commonqual_percent");
        // 计算整改率
        if (commonQualTaskHistoryCount == 0){
            reformCommonqualPercent.setText("-");
        }else {
            BigDecimal commonQualTaskReformPercent = new BigDecimal(commonQualTaskHistoryReformCount).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(commonQualTaskHistoryCount),1,RoundingMode.HALF_UP);
            reformCommonqualPercent.setText(commonQualTaskReformPercent + "%");
        }
    }

    /**
     * 卡片分享信息
     */
    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);

        // The content template carries one %s placeholder and is handed to getShareContent. The
        // resulting text is used for both content and cellContent.
        args.put("title", CardEnum.InteQualAnalysisCard.getCaption());
        String content = this.getShareContent(ResManager.loadKDString("当前智能质检占比：%s",
                "SscIntelligenceQualificationAnalysisCardFormPlugin_3","ssc-task-mobile"));
        args.put("content", content);
        args.put("cellContent", content);
    }
}
