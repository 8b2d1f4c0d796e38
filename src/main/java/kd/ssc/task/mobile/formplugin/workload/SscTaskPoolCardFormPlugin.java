/*
 * Backs the task-pool card, which registers with the ssc_index_m and ssc_subject_card_m parent
 * views. It draws the pool graph for the selected date span and lets the user set a stock warning
 * value through a modal. Clicking text_warning opens scc_warningnumber_m with a key built from
 * this form id, sharecenter and usergroup. closedCallBack then takes the entered value and notice,
 * adds the date part stored in the user's saved parameters, and saves, logs and caches the result.
 * It finally refreshes this card and the related trend and pool cards on the parent views.
 * Read-only mode hides the warning link.
 */
package kd.ssc.task.mobile.formplugin.workload;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.formplugin.workload.graph.TaskPoolGraphicHelper;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.OperationLogUtil;

public class SscTaskPoolCardFormPlugin extends SscDateSpanCardTemplatePlugin {

    public static final String FORMID = "scc_taskpool_card_m";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // text_warning must be registered here for click to receive its events.
        addClickListeners("text_warning");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Parent views are registered only when the card is embedded; a card opened on its own has
        // no parent in which to look up sibling cards.
        if (this.getView().getParentView() != null) {
            super.registerParentView("ssc_index_m", "ssc_subject_card_m");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TaskPoolGraphicHelper.initTaskPoolGraph(getView(), getDateSpanPO());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("text_warning".equals(key)) {
            // 弹出存量设置预警值
            showWariningNumberFrame();
        }
    }

    private void showWariningNumberFrame() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("scc_warningnumber_m");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        // The key passed here is the same one later used to save the value, which ties the modal
        // to this sharecenter and usergroup pair.
        parameter.setCustomParam("warning_key", getWarningKey());
        // The warningNumber action id routes the modal's close back to closedCallBack in this
        // class.
        parameter.setCloseCallBack(new CloseCallBack(this, "warningNumber"));
        this.getView().showForm(parameter);
    }

    private String getWarningKey() {
        // For example, sharecenter 100 and usergroup 200 give "scc_taskpool_card_m#100#200"; a
        // missing param shows up as null in the key.
        return FORMID + "#" + this.getView().getFormShowParameter().getCustomParam("sharecenter") + "#" + this.getView().getFormShowParameter().getCustomParam("usergroup");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Changing the radio selection redraws the graph with the current date span.
        if ("radiogroupfield".equals(keyName)) {
            TaskPoolGraphicHelper.initTaskPoolGraph(getView(), getDateSpanPO());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids and closes without data are ignored. The cast assumes the modal
        // returned a string map.
        if ("warningNumber".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, String> returnDataMap = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            String warning_value = returnDataMap.get("warning_value");
            // A missing or negative value stops handling before anything is saved, logged or
            // refreshed.
            if (warning_value == null || Long.parseLong(warning_value) < 0) {
                return;
            }
            UserParameterHelper.saveKeyValue(getWarningKey(), getWarningDataStr(returnDataMap));
            OperationLogUtil.log(ResManager.loadKDString("设置任务存量预警值", "SscTaskPoolCardFormPlugin_1", "ssc-task-mobile", new Object[0]),
                    ResManager.loadKDString("设置任务存量预警值成功。", "SscTaskPoolCardFormPlugin_2", "ssc-task-mobile", new Object[0]), FORMID);
            // The page cache holds the same string that was just saved, under warning_key.
            this.getPageCache().put("warning_key", getWarningDataStr(returnDataMap));
            // 重设预警值后，刷新当前卡片、共享中心及首页的任务存量趋势卡片和首页的任务池卡片
            refreshFormAfterResetTaskPoolWarningValue();
        }
    }

    @Override
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {
        super.operationAfterSwitchDateSpan(dateSpanPO);
        // Redraws using the span passed in, which is the newly chosen one.
        TaskPoolGraphicHelper.initTaskPoolGraph(getView(), dateSpanPO);
    }

    private void refreshFormAfterResetTaskPoolWarningValue() {
        TaskPoolGraphicHelper.initTaskPoolGraph(getView(), getDateSpanPO());
        // Each sibling card is found through the registered parent views and may be absent, so
        // each one is null-checked. After invokeOperation, sendFormAction forwards that view's
        // changes from this request.
        IFormView subjectTaskStockTrendView = super.getCardViewFromParent("ssc_subject_card_m", CardEnum.TaskStockTrendCard.getFormId());
        if (null != subjectTaskStockTrendView) {
            subjectTaskStockTrendView.invokeOperation("refresh");
            getView().sendFormAction(subjectTaskStockTrendView);
        }
        IFormView indexTaskStockTrendView = super.getCardViewFromParent("ssc_index_m", CardEnum.TaskStockTrendCard.getFormId());
        if (null != indexTaskStockTrendView) {
            indexTaskStockTrendView.invokeOperation("refresh");
            getView().sendFormAction(indexTaskStockTrendView);
        }
        IFormView indexTaskPoolView = super.getCardViewFromParent("ssc_index_m", CardEnum.TaskPoolCard.getFormId());
        if (null != indexTaskPoolView) {
            indexTaskPoolView.invokeOperation("refresh");
            getView().sendFormAction(indexTaskPoolView);
        }
    }

    private String getWarningDataStr(Map<String, String> returnDataMap) {
        // The stored map uses keys built like getWarningKey and values shaped value#notice#date.
        // Only the third part is kept from the old value. For example, an old value of 30#1#D with
        // a new value 50 and notice 0 gives 50#0#D. With nothing stored, the date part is
        // 0000-00-00.
        Map<String, String> userCurrentWarningMapData = getUserCurrentWarningMapData(UserServiceHelper.getCurrentUserId());
        String oldWarningValueStr = userCurrentWarningMapData.get(getWarningKey());
        String newWarningValueStr;
        if (StringUtils.isNotBlank(oldWarningValueStr)) {
            String oldDateStr = oldWarningValueStr.split("#")[2];
            newWarningValueStr = returnDataMap.get("warning_value") + "#" + returnDataMap.get("warning_notice") + "#" + oldDateStr;
        } else {
            // 无已保存的预警值时使用初始日期
            newWarningValueStr = returnDataMap.get("warning_value") + "#" + returnDataMap.get("warning_notice") + "#" + "0000-00-00";
        }
        return newWarningValueStr;
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.TaskPoolCard.getCaption());
        // content and cellContent carry the same text, built from the localized pending-count
        // pattern.
        String content = getShareContent(ResManager.loadKDString("当前待处理：%s", "SscTaskPoolCardFormPlugin_0", "ssc-task-mobile", new Object[0]));
        args.put("content", content);
        args.put("cellContent", content);
    }

    @Override
    protected void onlyRead() {
        // Hiding the link in read-only mode removes the only way into the warning modal.
        getView().setVisible(false, "text_warning");
    }

    private Map<String, String> getUserCurrentWarningMapData(Long userId) {
        String sql;
        Map<String, String> returnDataMap = new HashMap<>();
        // Reads FDATA from the first matching row: the user's ssc_index_m parameter record marked
        // SSC_USERPARAMETER_KEY that is not a list option.
        sql = " SELECT FDATA FROM T_BAS_USERPARAMETER WHERE FUSERID=? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
        List<SqlParameter> params = new ArrayList<>();
        // The parameters are added in the same order as the ? markers.
        params.add(new SqlParameter(":FUSERID", java.sql.Types.BIGINT, userId));
        params.add(new SqlParameter(":FFORMID", java.sql.Types.VARCHAR, "ssc_index_m"));
        params.add(new SqlParameter(":FEXTEND", java.sql.Types.VARCHAR, "SSC_USERPARAMETER_KEY"));
        params.add(new SqlParameter(":FISLISTOPTION", java.sql.Types.BOOLEAN, false));
        ResultSetHandler<String> action = rs -> rs.next() ? rs.getString(1) : null;
        String jsonData = DB.query(DBRoute.base, sql, params.toArray(new SqlParameter[0]), action);
        // No row or blank data yields an empty map instead of null, so callers can call get on it
        // directly.
        if (StringUtils.isNotBlank(jsonData)) {
            returnDataMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonData, Map.class);
        }
        return returnDataMap;
    }

}
