/*
 * Runs the detail page of the quality proportion card. On creation it reads the share center and
 * user group ids that jumpMeBy passes as custom parameters, shows their names in two labels, and
 * then lets the parent card plugin continue creating data. setPanelList is a hook overridden from
 * the parent card plugin. It fills the pointpercentlist entry grid with one row per check point,
 * showing the point's name, its unqualified count and its percentage.
 */
package kd.ssc.task.mobile.formplugin.quality;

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
import kd.ssc.task.mobile.formplugin.quality.dto.QualityPointCountResult;
import kd.ssc.task.mobile.utils.FormatUtils;

public class SscQualityProportionDetailPlugin extends SscQualityProportionCardPlugin {

    /**
     * Form id opened by jumpMeBy. The custom parameter keys set there must match the keys
     * afterCreateNewData reads.
     */
    public static final String FORMID = "ssc_quality_prop_detail_m";

    private static final String CTRL_ENTRY_KEY_POINT_PERCENT_LIST = "pointpercentlist";

    private static final String ENTRY_PROPERTY_POINTNAME = "pointname";
    private static final String ENTRY_PROPERTY_POINTTIMES = "pointtimes";
    private static final String ENTRY_PROPERTY_POINTPERCENT = "pointpercent";

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置 共享中心、用户组 的文本框内容
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sharecenter = (String) parameter.getCustomParam("sharecenter");
        String usergroup = (String) parameter.getCustomParam("usergroup");

        // If either id is missing, the labels stay empty and the method returns before calling
        // super.afterCreateNewData, so the parent's data creation is skipped as well.
        if (sharecenter == null || usergroup == null) {
            return;
        }

        Label label_sharecenter = (Label) this.getView().getControl("sharecenter");
        Label label_usergroup = (Label) this.getView().getControl("usergroup");

        // The ids arrive as strings, so Long.valueOf parses them, and a non-numeric value throws
        // NumberFormatException here.
        label_sharecenter.setText(CommonQueryHelper.getShareCenterName(Long.valueOf(sharecenter)));
        label_usergroup.setText(CommonQueryHelper.getUserGroupName(Long.valueOf(usergroup)));

        super.afterCreateNewData(e);
    }

    /**
     * 在不合格检测信息明细面板设置数据
     * @param results 不合格检测点统计信息
     */
    @Override
    protected void setPanelList(List<QualityPointCountResult> results) {
        //清空表格
        IDataModel model = this.getModel();
        // Rows are cleared first so that a reload never adds to the previous result. With an empty
        // list the grid stays empty and updateView is not called.
        model.deleteEntryData(SscQualityProportionDetailPlugin.CTRL_ENTRY_KEY_POINT_PERCENT_LIST);

        int size = results.size();
        if (size > 0) {
            //调用BOSORM 设置数据
            model.beginInit();
            model.batchCreateNewEntryRow(SscQualityProportionDetailPlugin.CTRL_ENTRY_KEY_POINT_PERCENT_LIST, size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(SscQualityProportionDetailPlugin.CTRL_ENTRY_KEY_POINT_PERCENT_LIST);
            DynamicProperty pointname = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_PROPERTY_POINTNAME);
            DynamicProperty pointtimes = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_PROPERTY_POINTTIMES);
            DynamicProperty pointpercent = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_PROPERTY_POINTPERCENT);

            // The prefix is loaded once, outside the loop. Each row's times column is this
            // localized prefix followed by the count, so a count of 3 gives the prefix and then
            // "3".
            String text = ResManager.loadKDString("不合格数：", "SscQualityProportionDetailPlugin_2", "ssc-task-mobile",
                    new Object[0]);
            for (int i = 0; i < size; i++) {
                QualityPointCountResult result = results.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                pointname.setValueFast(entry, result.getPointname());
                pointtimes.setValueFast(entry, text + result.getPointtimes());
                pointpercent.setValueFast(entry, FormatUtils.format1dot(result.getPercent()) + "%");
            }
            model.endInit();

            //刷新并更新视图
            this.getView().updateView(SscQualityProportionDetailPlugin.CTRL_ENTRY_KEY_POINT_PERCENT_LIST);
        }
    }

    /**
     * Opens this page as a floating mobile form titled with the quality proportion card caption.
     * The ids are passed as strings because afterCreateNewData parses them back with Long.valueOf,
     * and dateRange is passed too but is not read in this class.
     */
    public static void jumpMeBy(IFormView formView, String sharecenter, String usergroup, String dateRangeStr) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(SscQualityProportionDetailPlugin.FORMID);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(CardEnum.QualityProportionCard.getCaption());

        parameter.setCustomParam("sharecenter", sharecenter);
        parameter.setCustomParam("usergroup", usergroup);
        parameter.setCustomParam("dateRange", dateRangeStr);

        formView.showForm(parameter);
    }

}
