/*
 * Shows a shared page of cards for one share center and an optional user group, opened from a
 * share link. afterCreateNewData checks the share center, sets the name labels, and marks the page
 * with showtag = 1 when the current user is the one who shared it. It then builds one flex panel
 * per form ID and opens that form inside the panel. The tag has to be set before the cards are
 * added, because addCard reads it to decide whether each card is read-only. The back button
 * returns to the index page with the same center and group.
 */
package kd.ssc.task.mobile.formplugin.exhibit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscTaskIndexPlugin;

public class SscShareCardPlugin extends AbstractMobFormPlugin {

    //容器
    protected static final String CTRL_CARD_COMTAINER = "cardcontainer";

    //是否自己
    protected static final String TAG_IS_SELF = "showtag";
    private static final String CTRL_BTN_BACK_INDEX = "btnbackindex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CTRL_BTN_BACK_INDEX);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String optKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(CTRL_BTN_BACK_INDEX, optKey)) {
            btnBackIndex();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //检查共享中心
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object sharecenter = parameter.getCustomParam("sharecenter");
        // Without a share center it only shows an error and returns, so no labels, tag or cards
        // are set.
        if (sharecenter == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5206\u4eab\u94fe\u63a5\u6709\u8bef,\u672a\u9009\u62e9\u5171\u4eab\u4e2d\u5fc3\u3002", "SscShareCardPlugin_0", "ssc-task-mobile", new Object[0]));
            return;
        }
        Object usergroup = parameter.getCustomParam("usergroup");

        //设置显示内容
        Label label_sharecenter = (Label) this.getView().getControl("sharecenter");
        Label label_usergroup = (Label) this.getView().getControl("usergroup");
        label_sharecenter.setText(CommonQueryHelper.getShareCenterName(Long.valueOf(String.valueOf(sharecenter))));
        // The user group is optional; when it is missing, null is passed on to the name lookup.
        label_usergroup.setText(CommonQueryHelper.getUserGroupName(usergroup == null ? null : Long.valueOf(String.valueOf(usergroup))));

        //当前用户为分享者本人时做标记
        Object sharerId = parameter.getCustomParam("uid");
        if (sharerId != null) {
            String userId = RequestContext.get().getUserId();
            // Both IDs are compared as strings, so the uid parameter matches whether it arrives as
            // a number or as text.
            if (userId.equals(String.valueOf(sharerId))) {
                this.getModel().setValue(TAG_IS_SELF, 1);
            }
        }

        //添加卡片
        String formIdsStr = (String) parameter.getCustomParam("formIds");
        // formIds is a comma-separated list of form IDs, one card for each.
        addCustomCards(formIdsStr, sharecenter, usergroup);
    }

    //添加自定义卡片
    protected void addCustomCards(String formIdsStr, Object sscId, Object usergroup) {
        Container cardcontainer = this.getView().getControl(CTRL_CARD_COMTAINER);
        // An empty or missing list adds no cards at all.
        if (StringUtils.isNotEmpty(formIdsStr)) {
            String[] formIds = formIdsStr.split(",");
            // Removes any existing controls with these keys first, so running this again does not
            // create duplicate panels.
            cardcontainer.deleteControls(formIds);

            FlexPanelAp flex = new FlexPanelAp();
            for (String formId : formIds) {
                // One panel description is reused: its key is set to the current form ID before
                // createControl is called, and each panel is added to the container on its own.
                flex.setKey(formId);
                flex.setGrow(0);
                flex.setShrink(0);
                flex.setRadius("8px");

                ArrayList<Map<String, Object>> list = new ArrayList<>(1);
                list.add(flex.createControl());
                cardcontainer.addControls(list);

                // The panel's key equals the form ID, and addCard uses that same ID as the target
                // key, so each form opens in its own panel.
                addCard(formId, sscId, usergroup);
            }
        }
    }

    /**
     * 添加卡片
     */
    protected void addCard(String formId, Object sscId, Object usergroup) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        // Opens the form inside the panel named by the target key, not as a separate page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(formId);
        showParameter.setCustomParam("sharecenter", sscId);
        showParameter.setCustomParam("usergroup", usergroup);

        Object value = getModel().getValue(TAG_IS_SELF);

        // A card can be edited only when showtag holds the Integer 1; in every other case it gets
        // onlyRead = true.
        if (!Objects.equals(value, 1)) {
            showParameter.setCustomParam("onlyRead", "true");
        }
        // Every card is told it is being shown on a shared page, whoever is viewing it.
        showParameter.setCustomParam("CARD_IS_SHARE", "true");
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Reads the center and group from the launch parameters and passes them back to the index
     * page.
     */
    private void btnBackIndex() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object sharecenter = parameter.getCustomParam("sharecenter");
        Object usergroup = parameter.getCustomParam("usergroup");
        SscTaskIndexPlugin.backToIndex(this.getView(), sharecenter, usergroup);
    }
}
