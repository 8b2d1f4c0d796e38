/*
 * Supplies the sweep-back rate card: its card enum value, the share title and content built from a
 * localized template, the share value as the percent with a '%' suffix, and the tip title and
 * text.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.template.data.BasicDataModel;

public class SscServiceSweepBackRateCardPlugin extends AbstractAnalyseCardPlugin {

	@Override
	public CardEnum getCard() {
		return CardEnum.SweepRateBackCard;
	}

	@Override
	protected void fillSscCardShareParam(HashMap<String, Object> args) {
		super.fillSscCardShareParam(args);
		args.put("title", ResManager.loadKDString("退扫率分析", "SscServiceSweepBackRateCardPlugin_1", "ssc-task-mobile"));
		String content = getShareContent(
				ResManager.loadKDString("当月退扫率：%s", "SscServiceSweepBackRateCardPlugin_0", "ssc-task-mobile"));
		args.put("content", content);
		// The content and cellContent keys of the share arguments both receive the same text.
		args.put("cellContent", content);
	}

	@Override
	protected boolean dataStatus(BasicDataModel data) {
		return super.dataStatus(data);
	}

	@Override
	protected String getShareValue(BasicDataModel data) {
		// When the data model has no percent, the base class's share value is used; otherwise a
		// percent of 8.3 becomes "8.3%".
		if (data.getPercent() == null) {
			return super.getShareValue(data);
		} else {
			return data.getPercent() + "%";
		}
	}

	@Override
	protected String getTipsTitle() {
		return ResManager.loadKDString("退扫率", "SscServiceSweepBackRateCardPlugin_2", "ssc-task-mobile");
	}

	@Override
	protected String getTipsContent() {
		return ResManager.loadKDString("当前共享中心和用户组，完成时间在所选时间范围内的审单任务中，有退扫记录的任务占总任务的比例",
				"SscServiceSweepBackRateCardPlugin_3", "ssc-task-mobile");
	}
}
