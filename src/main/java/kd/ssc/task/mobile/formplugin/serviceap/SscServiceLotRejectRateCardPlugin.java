/*
 * Front-end plugin for the lot reject rate card: it binds to CardEnum.LotRejectRateCard and
 * supplies share text, the shared value and the tips text through parent hooks. The tips text
 * describes the rate as the share of failed audit tasks among all tasks completed in the range.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.template.data.BasicDataModel;

/**
 * 前台页面插件
 */
public class SscServiceLotRejectRateCardPlugin extends AbstractAnalyseCardPlugin {


    @Override
    public CardEnum getCard() {
        return CardEnum.LotRejectRateCard;
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title",ResManager.loadKDString("批退率分析","SscServiceLotRejectRateCardPlugin_0",
                "ssc-task-mobile",new Object[0]));
        // The localized template carries a %s for the current value, and the same text fills both
        // the content and the cellContent share fields.
        String content = getShareContent(ResManager.loadKDString("当月批退率：%s","SscServiceLotRejectRateCardPlugin_1",
                "ssc-task-mobile",new Object[0]));
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    protected boolean dataStatus(BasicDataModel data) {
        // No change to the parent's data check.
        return super.dataStatus(data);
    }

    @Override
    protected String getShareValue(BasicDataModel data) {
        // A missing percent falls back to the parent's share text; otherwise a percent of 12.5 is
        // shared as "12.5%".
        if (data.getPercent() == null) {
            return super.getShareValue(data);
        }
        return data.getPercent()+"%";
    }

    @Override
    protected String getTipsTitle() {
        return ResManager.loadKDString("批退率","SscServiceLotRejectRateCardPlugin_2",
                "ssc-task-mobile",new Object[0]);
    }

    @Override
    protected String getTipsContent() {
        return  ResManager.loadKDString(
                "当前共享中心和用户组，完成时间在所选时间范围内的审单任务中，审核不通过的任务占总任务的比例。",
                "SscServiceLotRejectRateCardPlugin_3", "ssc-task-mobile", new Object[0]);
    }
}
