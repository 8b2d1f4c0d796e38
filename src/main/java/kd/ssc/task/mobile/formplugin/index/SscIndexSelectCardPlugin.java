/*
 * Lets the user choose and order the cards on the mobile home page through the custom control
 * cc_card_management. On new data it gives the control the user's saved cards as selected and all
 * remaining cards as more. The confirm button only asks the control for its result; the control
 * answers with a submit custom event. That event's JSON card list is saved as a comma-separated id
 * string, and then the form returns refresh to its parent and closes.
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.ssc.task.mobile.common.CustomCtrlPropHelper;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.enums.Card;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.enums.ICard;
import kd.ssc.task.mobile.utils.CastUtils;

/**
 * <pre>
 * 移动端首页 - 卡片管理
 * </pre>
 */
public class SscIndexSelectCardPlugin extends AbstractMobFormPlugin {

    /** 表单id: 移动端首页 - 卡片管理 */
    public static final String FORMID = "ssc_index_select_card_m";

    /** 按钮: 确定 */
    public static final String CTRL_BTN_SAVE = "btn_save";

    /** 按钮: 取消 */
    public static final String CTRL_BTN_CANCEL = "btn_cancel";


    private static final String CONTROLID_CC_CARD_MANAGEMENT = "cc_card_management";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { CTRL_BTN_SAVE, CTRL_BTN_CANCEL });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCustomCtrl();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String optKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(CTRL_BTN_SAVE, optKey)) {
            // 按钮: 确定
            btnSave();
            return;
        } else if (StringUtils.equals(CTRL_BTN_CANCEL, optKey)) {
            // 按钮: 取消
            btnCancel();
            return;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // Only the submit event of the card control is handled; the refresh value returned to the
        // parent is what SscTaskIndexPlugin's closedCallBack checks before reloading.
        if (CONTROLID_CC_CARD_MANAGEMENT.equals(key) && "submit".equals(eventName)) {
            String jsonString = e.getEventArgs();
            List<?> objects = SerializationUtils.fromJsonStringToList(jsonString, Card.class);
            saveCards(objects);
            getView().returnDataToParent("refresh");
            getView().close();
        }
    }

    protected void initCustomCtrl() {
        HashMap<String, Object> data = getUserCardInfos();
        CustomCtrlPropHelper.setCustomCtrlProp(getView(), CONTROLID_CC_CARD_MANAGEMENT, data, false);
    }

    /**
     * Each saved id is removed from the card map as it is matched, so values, a live view of that
     * same map, ends up holding only the unselected cards. Ids with no card are skipped, and the
     * LinkedHashSet keeps the saved order and drops repeats. With saved ids a,b and cards a,b,c,
     * selected is [a,b] and more is [c].
     */
    protected HashMap<String, Object> getUserCardInfos() {
        HashMap<String, ICard> map = getCardMap();
        Collection<ICard> values = map.values();

        LinkedHashSet<Object> seleted = new LinkedHashSet<>();
        String customCardStr = UserParameterHelper.getCustomCard();
        if (StringUtils.isNotBlank(customCardStr)) {
            String[] formIds = customCardStr.split(",");
            for (String formId : formIds) {
                ICard card = map.remove(formId);
                if (card != null) {
                    seleted.add(card);
                }
            }
        }
        HashMap<String, Object> data = new LinkedHashMap<>();
        data.put("selected", seleted);
        data.put("more", values);
        return data;
    }

    /**
     * Opens this form floating and sends its close callback to the given plugin under the caller's
     * actionId.
     */
    public static void jumpMeBy(AbstractFormPlugin plugin, String actionId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FORMID);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        plugin.getView().showForm(parameter);
    }

    protected HashMap<String, ICard> getCardMap() {
        return CardEnum.toMap();
    }

    private void btnCancel() {
        getView().close();
    }

    /**
     * Sends a getResult request to the control instead of saving directly; the timestamp differs
     * on each click, so repeated clicks send different data. The answer arrives later in
     * customEvent.
     */
    private void btnSave() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event", "getResult");
        data.put("datetime", String.valueOf(new Date().getTime()));
        CustomCtrlPropHelper.setCustomCtrlProp(getView(), CONTROLID_CC_CARD_MANAGEMENT, data, true);
    }

    private void saveCards(List<?> objects) {
        // Keeps the submitted order and drops repeated ids; an empty list saves an empty string.
        String cardStrs = objects.stream().<Card>map(CastUtils::cast).map(Card::getId).distinct().collect(Collectors.joining(","));
        UserParameterHelper.saveCustomCard(cardStrs);
    }

}
