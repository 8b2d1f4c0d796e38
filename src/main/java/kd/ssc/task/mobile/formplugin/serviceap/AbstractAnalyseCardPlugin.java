/*
 * Base plugin for drill-down statistic cards. When data is created, and on each date-range change,
 * it asks the card's data process for data for the current service center, user group and range,
 * and stores a share value. It writes the labels only when dataStatus accepts the data. The detail
 * button jumps to the analysis tab, and the "vectorap" control shows a tip. Subclasses name the
 * card and can override the data check, the label filling, the share value and the tip text.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplateSingleDateSpanPlugin;
import kd.ssc.task.mobile.task.ITransferDataBuilder;
import kd.ssc.task.mobile.template.AbstractDataProcess;
import kd.ssc.task.mobile.template.DynamicTabTemplatePlugin;
import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;
import kd.ssc.task.mobile.template.enums.BaseDataEnum;

/**
 * 下钻型统计单卡的抽象插件
 *
 * 默认提供帮助按钮，点击弹出常规提示
 * 默认提供分析按钮，点击后下钻可以跳转分析动态表单页签
 * 默认提供《今日，本周，本月》等日期筛选逻辑，不需要提供时间范围的不需要直接继承本插件
 *
 */
public abstract class AbstractAnalyseCardPlugin extends SscCardTemplateSingleDateSpanPlugin {

    /**
     * 详情按钮标识
     */

    protected static final String BTN_DETAIL_KEY = "button_detail";

    /**
     * 当前的卡片元数据
     *
     * @return 当前卡片枚举
     */
    public  abstract  CardEnum getCard();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys registered here are dispatched in click by comparing the source control's key.
        addClickListeners(BTN_DETAIL_KEY,"vectorap");

    }

    @Override
    public void click(EventObject evt) {

        // The base handling runs first, and then this card's own buttons are checked.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(BTN_DETAIL_KEY, key)) {
            btnAnalyse();
        } else if (StringUtils.equals("vectorap", key)) {
            PageUtils.showTip(getView(), getTipsTitle(), getTipsContent());
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Loads data for the range already selected, so the card is filled as soon as it opens.
        dateRangeChange(getDateRange());
    }

    protected void btnAnalyse() {
        CardEnum card = getCard();
        ITransferDataBuilder builder = card.getDataProcess();
        TransferData build = builder.build(getSscid(), getUsergroup(), getDateRange());
        // Adds the org id grouping to whatever groupings the builder produced before the analysis
        // page opens.
        build.getGroupbys().add(BaseDataEnum.ORGID.getCode());
        DynamicTabTemplatePlugin.jumpMeBy(this.getView(), card.getCaption(), build);

    }

    @Override
    protected void dateRangeChange(DateRangePO dateRange) {
        Long sscId = getSscid();
        Long userGroup = getUsergroup();
        AbstractDataProcess dataProcess = getCard().getDataProcess();
        BasicDataModel data = dataProcess.getCardData(sscId,userGroup,dateRange);
        // The share value is stored before the status check, so it is refreshed even when no data
        // will be shown.
        setShareValue(dateRange, getShareValue(data));
        // When the data is rejected, the labels are not rewritten.
        if (dataStatus(data)) {
                setData(data);
        }
    }
    protected void setData(BasicDataModel data) {

        IFormView view = getView();
        Label countlabel = (Label) view.getControl("labelcount");
        countlabel.setText(String.valueOf(data.getValue()));
        Label rate = (Label) view.getControl("labelrate");
        rate.setText(data.getPercent() + "%");
        PageUtils.setLabel(getView(), "linkpercentlabel", data.getLinkPercent());
        PageUtils.setLabel(getView(), "avgpercentlabel", data.getAvgPercent());
    }


    protected boolean dataStatus(BasicDataModel data) {
        // compareTo is used so that zero values with any scale count as empty. Tag 0 means no
        // data; otherwise the tag is the date type plus 1.
        if(data.getTotalValue().compareTo(BigDecimal.ZERO) ==0){
            setPropDataTag(0);
            return  false;
        }else {
            setPropDataTag(new DateSpanWrapper(getDateRange()).getDateType()+1);
            return  true;
        }
    }

    /**
     * Each default of "-" serves as the placeholder until a subclass overrides it.
     */
    protected String getShareValue(BasicDataModel data) {
       return "-";
    }

    protected String getTipsTitle(){
        return  "-";
    }


    protected String getTipsContent(){
        return  "-";
    }
}
