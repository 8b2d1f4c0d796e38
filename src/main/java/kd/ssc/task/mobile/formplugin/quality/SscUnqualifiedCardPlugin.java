/*
 * Drives the mobile card that shows the unqualified quality-check rate for one selected date span.
 * Whenever the span is set, at creation or on a later change, dateRangeChange loads counts through
 * SscUnqualifiedDataHelper. It then either fills the rate, count, comparison and progress controls
 * or switches to a no-data view, and in both cases records the share value. The detail button
 * passes the same share center, user group and date range that the card uses.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplateSingleDateSpanPlugin;
import kd.ssc.task.mobile.formplugin.quality.dto.DataResults;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;

public class SscUnqualifiedCardPlugin extends SscCardTemplateSingleDateSpanPlugin {

    private static final String CTRL_BTN_UNQUALIFIED_DETAIL = "btn_unqualified_detail";

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        // The share title and content come from the card caption and localized texts.
        // getShareContent receives a format with one %s slot and a fallback text for when there is
        // no data.
        args.put("title", CardEnum.UnqualifiedCard.getCaption());
        String format = ResManager.loadKDString("本月质检不合格率：%s", "SscUnqualifiedCardPlugin_0", "ssc-task-mobile", new Object[0]);
        String noDataText = ResManager.loadKDString("本月未发现已完成的质检任务", "SscUnqualifiedCardPlugin_2", "ssc-task-mobile", new Object[0]);
        String shareContent = this.getShareContent(format, noDataText);

        args.put("content", shareContent);
        args.put("cellContent", shareContent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CTRL_BTN_UNQUALIFIED_DETAIL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Once the parent has set up the page, the initial range is loaded the same way as a later
        // range change.
        DateRangePO dateRange = getDateRange();
        this.dateRangeChange(dateRange);
    }

    @Override
    public void click(EventObject evt) {
        // The parent handles its own controls first; only the detail button key is handled here.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String optKey = control.getKey();
        if (StringUtils.equals(CTRL_BTN_UNQUALIFIED_DETAIL, optKey)) {
            this.btnDetail();
        }
    }

    /**
     * Opens the unqualified detail page for the share center, user group and date range the card
     * is currently showing.
     */
    private void btnDetail() {
        Long sscid = getSscid();
        Long usergroup = getUsergroup();
        // 进入质检不合格详情
        SscUnqualifiedDetailPlugin.jumpMeBy(this.getView(), sscid.toString(), usergroup.toString(),
                getDateRangeStr());
    }

    @Override
    protected void dateRangeChange(DateRangePO dateRange) {

        Long sscid = getSscid();
        Long usergroup = getUsergroup();
        DataResults results = SscUnqualifiedDataHelper.getData(sscid, usergroup, dateRange.getStartDate(),
                dateRange.getEndDate());

        // A null ratio for the current range means no completed quality tasks were found. In that
        // case the share value is set to an empty string instead of a percentage.
        BigDecimal ratio = results.getResultThis().unqualifiedRatio();
        if (this.notEmptypage(ratio)) {
            DateSpanWrapper wrapper = new DateSpanWrapper(dateRange.getStartDate(), dateRange.getEndDate());
            // Tag 0 is reserved for the no-data state set in notEmptypage, so the date type is
            // shifted up by one: date type 0 gives tag 1.
            this.setPropDataTag(wrapper.getDateType() + 1);
            this.setPanelData(results);
            this.setShareValue(dateRange, results.getResultThis().unqualifiedRatiotextPercent());
        } else {
            this.setShareValue(dateRange, "");
        }
    }

    private boolean notEmptypage(BigDecimal ratio) {

        if (ratio == null) {
            setPropDataTag(0);
            String text = ResManager.loadKDString("未发现已完成的质检任务", "SscUnqualifiedCardPlugin_1", "ssc-task-mobile", new Object[0]);
            this.setNoDataView(text);
            return false;
        }
        return true;
    }

    @Override
    protected void setNoDataView(String tip) {
        super.setNoDataView(tip);
    }

    private void setPanelData(DataResults results) {
        this.set_label_unqualified_percent(results.getResultThis());

        // The month-on-month and average comparison labels are set only when a previous-period
        // result exists. Otherwise both keep their current text, even though the average comes
        // from a separate result.
        if (results.getResultLink() != null) {
            // 环比
            BigDecimal compareWithPreMonth = results.compareWithLink();
            PageUtils.setLabel(this.getView(), "label_rate_hb", compareWithPreMonth);

            // 均值
            BigDecimal compareWithAverage = results.compareWithAverage();
            PageUtils.setLabel(this.getView(), "label_rate_jz", compareWithAverage);
        }

        // 进度条
        int progressRatio = results.thisProgressRatio();
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap_qualified");
        Label progressBarLabel = (Label) this.getView().getControl("labelapcompleterate");
        progressBar.setPercent(progressRatio);
        progressBarLabel.setText(progressRatio + "%");
    }

    private void set_label_unqualified_percent(UnqualifiedCountResult result) {
        String labelKey = "label_unqualified_percent";
        Label label = (Label) this.getView().getControl(labelKey);
        String ratiotextPercent = result.unqualifiedRatiotextPercent();
        label.setText(ratiotextPercent);

        String countLabelKey = "label_unqualified_count";
        Label countLabel = (Label) this.getView().getControl(countLabelKey);
        countLabel.setText((result.getUnqualifiedCount() + ""));
    }

}
