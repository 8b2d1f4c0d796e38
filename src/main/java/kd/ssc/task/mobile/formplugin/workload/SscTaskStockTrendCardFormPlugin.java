/*
 * Backs the task-stock trend card. When embedded, it registers with the ssc_index_m and
 * ssc_subject_card_m parents. It draws the trend graph after binding and whenever radiogroupfield
 * changes, and it supplies share text. Unlike the task-pool card, it passes the graph helper only
 * the view and no date span.
 */
package kd.ssc.task.mobile.formplugin.workload;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.formplugin.workload.graph.TaskStockTrendGraphicHelper;

public class SscTaskStockTrendCardFormPlugin extends SscCardTemplatePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getView().getParentView() != null) {
            super.registerParentView("ssc_index_m", "ssc_subject_card_m");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Drawing after super.afterBindData means the graph is built once the card's data has been
        // bound.
        TaskStockTrendGraphicHelper.initTaskStockTrendGraph(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        if ("radiogroupfield".equals(keyName)) {
            TaskStockTrendGraphicHelper.initTaskStockTrendGraph(getView());
        }
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.TaskStockTrendCard.getCaption());
        // The share content is a fixed localized prompt, not a computed count, and content and
        // cellContent are the same string.
        String content = ResManager.loadKDString("点击查看任务存量变化", "SscTaskStockTrendCardFormPlugin_1", "ssc-task-mobile", new Object[0]);
        args.put("content", content);
        args.put("cellContent", content);
    }

}
