/*
 * Shows a mobile page with header labels, summary figures and a tab strip whose pages each open
 * another form inside one shared container. jumpMeBy opens this page and passes the transfer data
 * as JSON in a custom parameter. When the page is created, the header labels and tab pages are
 * built, the head data is loaded and the first tab's form is shown. Every tab selection runs
 * buildContainer again, which removes the previous embedded form, whose key is kept in the page
 * cache, before showing the new one.
 */
package kd.ssc.task.mobile.template;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.template.data.HeadDataModel;
import kd.ssc.task.mobile.template.data.TabContainerData;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.utils.InvokeUtil;

/**
 * 可支持动态tab模板
 */
public class DynamicTabTemplatePlugin extends AbstractTemplatePlugin {

    public static final String FORMID = "ssc_dynamictab_template_m";


    private static final String TRANSFER_KEY = "transfer_key";

    protected static final String CTRL_TAB_AP = "tabap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(CTRL_TAB_AP);
        // Selecting a tab rebuilds the container for that tab's key; the first tab is shown from
        // afterCreateNewData with a null key.
        tab.addTabSelectListener(evt -> buildContainer(evt.getTabKey()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TransferData transferData = getTransferData();
        initView(transferData);
        // Tab pages must exist before buildContainer runs, which is why the tabs are built here
        // and the first container is built last.
        buildTab(transferData);
        //加载前端数据
        loadData(transferData);
        //构建第一个tab
        buildContainer(null);
    }

    protected void initView(TransferData transferData) {
        Label label_sharecenter = getView().getControl("sharecenter");
        Label label_usergroup = getView().getControl("usergroup");
        Label label_time = getView().getControl("labeltime");
        // The three labels show the share-center name, the user-group name and the description of
        // the date range's span type.
        label_sharecenter.setText(CommonQueryHelper.getShareCenterName(transferData.getSscid()));
        label_usergroup.setText(CommonQueryHelper.getUserGroupName(transferData.getUsergroup()));
        label_time.setText(transferData.getDateRange().getSpanTypeDesc());
    }

    protected void loadData(TransferData transferData) {
        // The data process is created from the class name in the transfer data, and it supplies
        // the three name/value pairs for the header.
        ITemplateDataProcess process = InvokeUtil.getInstance(transferData.getDataProcessClassName());
        HeadDataModel headData = process.getTemplateHeadData(transferData);
        setHeadView(headData);
    }

    protected void setHeadView(HeadDataModel headData) {
        Label labelname = getView().getControl("labelname");
        Label labelvalue = getView().getControl("labelvalue");
        Label labelname1 = getView().getControl("labelname1");
        Label labelvalue1 = getView().getControl("labelvalue1");
        Label labelname2 = getView().getControl("labelname2");
        Label labelvalue2 = getView().getControl("labelvalue2");
        labelname.setText(headData.getName());
        labelvalue.setText(headData.getValue());
        labelname1.setText(headData.getName1());
        labelvalue1.setText(headData.getValue1());
        labelname2.setText(headData.getName2());
        labelvalue2.setText(headData.getValue2());
    }

    /**
     * 创建tab下的tabpage
     *
     * @param transferData
     */
    private void buildTab(TransferData transferData) {
        // Each TabContainerData becomes one tab page whose key and caption come from the tab data;
        // the pages are added to the tab control in list order.
        List<TabContainerData> tabs = transferData.getTabs();
        List<Map<String, Object>> tabControls = tabs.stream().map(tab -> {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(tab.getKey());
            tabPageAp.setName(new LocaleString(tab.getName()));
            return tabPageAp.createControl();
        }).collect(Collectors.toList());
        Tab tabAp = getView().getControl(CTRL_TAB_AP);
        tabAp.addControls(tabControls);
    }

    /**
     * 构造tabpage下的容器
     *
     * @param tabKey
     */
    private void buildContainer(String tabKey) {
        // Transfer data is read back from the page's own show parameter on every call, so each
        // call works on a fresh deserialized copy.
        String transfer = (String) getView().getFormShowParameter().getCustomParam(TRANSFER_KEY);
        TransferData param = SerializationUtils.fromJsonString(transfer, TransferData.class);
        List<TabContainerData> tabs = param.getTabs();
        TabContainerData tab = null;
        // 点击tab
        if (tabKey != null) {
            for (TabContainerData tabContainerData : tabs) {
                if (tabKey.equals(tabContainerData.getKey())) {
                    tab = tabContainerData;
                    break;
                }
            }
        }
        // 展示第一个tab
        else {
            // Expects at least one tab; an empty list fails here.
            tab = tabs.get(0);
        }
        Container containerAp = getView().getControl("containerap");
        // The page cache holds the key of the form container added last, so only one embedded form
        // is present at a time.
        String formId = getView().getPageCache().get("setTargetKey");
        // 动态tab的容器只有一个，每次加载前尝试移除旧的form
        if (formId != null) {
            containerAp.deleteControls(new String[]{formId});
        }

        // 添加容器并缓存，每个容器一个formap
        FlexPanelAp flex = new FlexPanelAp();
        assert tab != null;
        // The flex panel's key equals the tab's formId, and the form below targets that same key,
        // which places it inside this panel.
        flex.setKey(tab.getFormId());
        containerAp.addControls(Collections.singletonList(flex.createControl()));
        getView().getPageCache().put("setTargetKey", tab.getFormId());

        // tab对应的formid的show参数
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(tab.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(tab.getFormId());
        // Only the copy sent to the child form carries the selected tab key; the page's own stored
        // JSON is not changed.
        param.setKey(tab.getKey());
        showParameter.setCustomParam(TRANSFER_KEY, SerializationUtils.toJsonString(param));
        getView().showForm(showParameter);
    }

    private TransferData getTransferData() {
        String transfer = (String) getView().getFormShowParameter().getCustomParam(TRANSFER_KEY);
        return SerializationUtils.fromJsonString(transfer, TransferData.class);
    }

    /**
     * When no caption is given, the caption of an already open page of this form is reused if
     * PageUtils finds one; otherwise the caption stays null.
     */
    public static void jumpMeBy(IFormView formView, String caption, TransferData transferData) {
        if (caption == null) {
            IFormView targetPageView = PageUtils.getTargetPageView(formView, DynamicTabTemplatePlugin.FORMID);
            if (targetPageView != null) {
                caption = targetPageView.getFormShowParameter().getCaption();
            }
        }
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(DynamicTabTemplatePlugin.FORMID);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(caption);
        parameter.setCustomParam(DynamicTabTemplatePlugin.TRANSFER_KEY, SerializationUtils.toJsonString(transferData));
        formView.showForm(parameter);
    }
}
