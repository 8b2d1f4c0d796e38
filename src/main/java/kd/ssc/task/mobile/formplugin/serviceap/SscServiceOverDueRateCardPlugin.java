/*
 * Supplies the overdue-rate analysis card: its card enum value, the share title and content built
 * from a localized template, the share value as the percent with a '%' suffix, and the tip title
 * and text.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.template.data.BasicDataModel;

public class SscServiceOverDueRateCardPlugin extends AbstractAnalyseCardPlugin {

	@Override
	public CardEnum getCard() {
		return CardEnum.OverDueRateCard;
	}

	@Override
	protected void fillSscCardShareParam(HashMap<String, Object> args) {
		super.fillSscCardShareParam(args);
		args.put("title", ResManager.loadKDString("任务超期率分析", "SscServiceOverDueRateCardPlugin_0", "ssc-task-mobile"));
		String content = getShareContent(
				ResManager.loadKDString("当月超期率：%s", "SscServiceOverDueRateCardPlugin_1", "ssc-task-mobile"));
		// The same text fills both the content and cellContent keys of the share arguments.
		args.put("content", content);
		args.put("cellContent", content);
	}

	@Override
	protected boolean dataStatus(BasicDataModel data) {
		return super.dataStatus(data);
	}

	@Override
	protected String getShareValue(BasicDataModel data) {
		// With no percent on the data model, the base class's share value is used; otherwise, for
		// a percent of 12.5, this returns "12.5%".
		if (data.getPercent() == null) {
			return super.getShareValue(data);
		} else {
			return data.getPercent() + "%";
		}
	}

	@Override
	protected String getTipsTitle() {
		return ResManager.loadKDString("任务超期率", "SscServiceOverDueRateCardPlugin_2", "ssc-task-mobile");
	}

	@Override
	protected String getTipsContent() {
		return ResManager.loadKDString("当前共享中心和用户组，接收时间在所选时间范围内的审单任务中，已超期的任务占总任务的比例。",
				"SscServiceOverDueRateCardPlugin_3", "ssc-task-mobile");
	}
}
