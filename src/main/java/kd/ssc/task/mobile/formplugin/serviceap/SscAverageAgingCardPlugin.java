/*
 * Card for average handling time, bound to CardEnum.AverageAging. It fills the share arguments,
 * treats a missing value rather than a zero total as no data, and formats hours for both the share
 * text and the value label.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.RoundingMode;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.datespan.DateSpanWrapper;

/**
 * 平均处理时长卡片插件
 */
public class SscAverageAgingCardPlugin extends AbstractAnalyseCardPlugin {


    @Override
    public CardEnum getCard() {
        return CardEnum.AverageAging;
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title",ResManager.loadKDString("平均处理时长分析","SscAverageAgingCardPlugin_0","ssc-task-mobile",new Object[]{}));
        String content = getShareContent(ResManager.loadKDString("当月平均处理时长：%s", "SscAverageAgingCardPlugin_1", "ssc-task-mobile", new Object[]{}));
        args.put("content",content);
        args.put("cellContent",content);

    }


    @Override
    protected boolean dataStatus(BasicDataModel data) {
        if(data.getValue() ==null){
            setPropDataTag(0);
            return  false;
        }else {
            setPropDataTag(new DateSpanWrapper(getDateRange()).getDateType()+1);
            return  true;
        }
    }

    @Override
    protected String getShareValue(BasicDataModel data) {
        super.getShareValue(data);
        if(data.getValue()==null){
            return super.getShareValue(data);
        }else {
            return String.format(ResManager.loadKDString("%s小时/单", "SscAverageAgingCardPlugin_2", "ssc-task-mobile", new Object[]{}), data.getValue().setScale(1, RoundingMode.HALF_UP));
        }
    }

    @Override
    protected void setData(BasicDataModel data) {
        IFormView view = getView();
        Label labelvalue = (Label) view.getControl("labelvalue");
        // Unlike the share text, the label uses the value without rounding it.
        labelvalue.setText(String.format(ResManager.loadKDString("%s小时", "SscAverageAgingCardPlugin_3", "ssc-task-mobile", new Object[]{}), data.getValue()));
        PageUtils.setLabel(getView(), "linkpercentlabel", data.getLinkPercent(), false);
        PageUtils.setLabel(getView(), "avgpercentlabel", data.getAvgPercent(), false);

    }

    @Override
    protected String getTipsTitle() {
        return ResManager.loadKDString("平均处理时长", "SscAverageAgingCardPlugin_4", "ssc-task-mobile", new Object[]{});
    }

    @Override
    protected String getTipsContent() {
       return ResManager.loadKDString("当前共享中心和用户组，完成时间在所选时间范围内的审单任务的平均处理时长", "SscAverageAgingCardPlugin_5", "ssc-task-mobile", new Object[]{});
    }
}
