/*
 * Shows the full organization distribution as a list inside a floating mobile form opened from the
 * card. jumpMeBy passes the center id, user group id and date range as string custom parameters.
 * afterCreateNewData reads the first two, writes the center and group names into labels, and only
 * then runs the inherited load. That load fills every organization into the list through
 * setPanelList before drawing the chart.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.serviceap.dto.CountItemResult;
import kd.ssc.task.mobile.utils.FormatUtils;

public class SscServiceOrgDistributeDetailPlugin extends SscServiceOrgDistributeCardPlugin {
    public static final String FORMID = "ssc_service_org_detail_m";
    private static final String CTRL_ENTRY_KEY_LIST = "entryentity";
    private static final String ENTRY_ITEM_NAME = "itemname";
    private static final String ENTRY_ITEM_VALUE = "itemvalue";
    private static final String ENTRY_ITEM_VALUE2 = "itemvalue2";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sharecenter = (String)parameter.getCustomParam("sharecenter");
        String usergroup = (String)parameter.getCustomParam("usergroup");
        // If either parameter is missing, neither the name labels nor the inherited data load run.
        if (sharecenter != null && usergroup != null) {
            Label label_sharecenter = (Label)this.getView().getControl("sharecenter");
            Label label_usergroup = (Label)this.getView().getControl("usergroup");
            label_sharecenter.setText(CommonQueryHelper.getShareCenterName(Long.valueOf(sharecenter)));
            label_usergroup.setText(CommonQueryHelper.getUserGroupName(Long.valueOf(usergroup)));
            super.afterCreateNewData(e);
        }
    }

    @Override
    protected void setPanelList(List<CountItemResult> results) {
        IDataModel model = this.getModel();
        // Existing rows are cleared first, so a range change never leaves rows from the previous
        // result. An empty result simply leaves the list empty and refreshed.
        model.deleteEntryData("entryentity");
        int size = results.size();
        if (size > 0) {
            // Rows are created in one batch between beginInit and endInit, and values are written
            // with setValueFast straight onto each row object.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
            DynamicProperty itemname = dynamicObjects.getDynamicObjectType().getProperty("itemname");
            DynamicProperty itemvalue = dynamicObjects.getDynamicObjectType().getProperty("itemvalue");
            DynamicProperty itemvalue2 = dynamicObjects.getDynamicObjectType().getProperty("itemvalue2");
            String text = ResManager.loadKDString("接收任务量：", "SscServiceOrgDistributeDetailPlugin_0", "ssc-task-mobile", new Object[0]);

            // Row i mirrors result i in sorted order. It holds the organization name, the percent
            // share followed by a % sign, and the summed coefficient after the received-task
            // label.
            for(int i = 0; i < size; ++i) {
                CountItemResult result = results.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                itemname.setValueFast(entry, result.getGroupbyName());
                itemvalue.setValueFast(entry, FormatUtils.format1dot(result.getPercent()) + "%");
                itemvalue2.setValueFast(entry, text + FormatUtils.format1dot(result.getNumber()));
            }

            model.endInit();
        }

        this.getView().updateView("entryentity");
    }

    /**
     * Opens the detail form as a floating window. The ids travel as strings and are parsed back
     * with Long.valueOf in afterCreateNewData.
     */
    public static void jumpMeBy(IFormView formView, String sharecenter, String usergroup, String dateRangeDesc) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_service_org_detail_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(CardEnum.ServiceOrgDistributeCard.getCaption());
        parameter.setCustomParam("sharecenter", sharecenter);
        parameter.setCustomParam("usergroup", usergroup);
        parameter.setCustomParam("dateRange", dateRangeDesc);
        formView.showForm(parameter);
    }
}
