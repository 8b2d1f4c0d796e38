/*
 * Drives the mobile home page. Fixed subject panels open ssc_subject_card_m for the current share
 * center and user group, and a customizable set of cards is rebuilt inside cardcontainer.
 * buildCardData takes the card id list from a one-use page cache entry or from the user's saved
 * parameter, and seeds two default cards when neither yields a list. addCustomCards then clears
 * the old cards and inserts one panel per id. The custom button opens SscIndexSelectCardPlugin,
 * and its refresh result triggers refresh().
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.enums.ISubject;
import kd.ssc.task.mobile.enums.SubjectEnum;

/**
 * <pre>
 * 移动端：首页
 * </pre>
 */
public class SscTaskIndexPlugin extends AbstractFilterPlugin {

    /** 表单标识: 移动端： 首页 */
    public static final String FORMID = "ssc_index_m";

    /** 流动区域：工作量看板 */
    private static final String CTRL_WORKLOADAP = "workloadap";

    /** 流动区域：质量看板 */
    private static final String CTRL_QUALITYAP = "qualityap";

    /** 流动区域：自动化看板 */
    private static final String CTRL_AUTOMATIONAP = "automationap";

    /** 流动区域：服务看板 */
    private static final String CTRL_SERVICEAP = "serviceap";

    /** 流动区域：效率看板 */
    private static final String CTRL_EFFICIENCYAP = "efficiencyap";

    /** 流动区域：敬请期待 */
    private static final String CTRL_MOREAP = "moreap";

    /** 按钮：自定义 */
    private static final String CTRL_BTN_CUSTOM_CARD = "btn_custom_card";

    /**
     * Close callback id passed when opening the card picker; closedCallBack matches on it.
     */
    private static final String CALLBACKID_CUSTOM_CARD = "actionid_custom_card";

    /**
     * Page cache key that getCustomCards reads once; while set, it replaces the saved card list
     * for a single build.
     */
    public static final String CACHE_CUSTOM_CARDS = "cache_custom_cards_formIds";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { CTRL_WORKLOADAP, CTRL_QUALITYAP, CTRL_AUTOMATIONAP, CTRL_SERVICEAP, CTRL_EFFICIENCYAP,
            CTRL_MOREAP, CTRL_BTN_CUSTOM_CARD});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void buildCardData(Object sscId, Object usergroup) {
        super.buildCardData(sscId, usergroup);
        // Only a null list is replaced by the two default cards, which are also saved for the
        // user; an empty string is kept, so addCustomCards then only clears the container.
        String formIdsStr = getCustomCards();
        if (formIdsStr == null) {
            formIdsStr = "scc_taskpool_card_m,ssc_unqualified_card_m";
            UserParameterHelper.saveCustomCard(formIdsStr);
        }
        addCustomCards(formIdsStr, sscId, usergroup);
    }

    /**
     * The cache entry is removed as soon as it is read, so it affects one build only and later
     * builds fall back to the user parameter.
     */
    private String getCustomCards() {
        String cacheCards = getView().getPageCache().get(CACHE_CUSTOM_CARDS);
        if (cacheCards != null) {
            getView().getPageCache().remove(CACHE_CUSTOM_CARDS);
            return cacheCards;
        }
        return UserParameterHelper.getCustomCard();
    }


    @Override
    protected void addCustomCards(String formIdsStr, Object sscId, Object usergroup) {
        // Deletes every known card key plus the ids inserted by the previous build, cached under
        // CACHE_IDNEX_CARDS, before inserting again, so repeated builds do not stack duplicate
        // panels. Without a user group the container is left cleared.
        Container cardcontainer = getView().getControl("cardcontainer");
        Set<String> cardSet = getCardSet();
        String cacheIdnexCards = getView().getPageCache().get("CACHE_IDNEX_CARDS");
        if (cacheIdnexCards != null) {
            String[] split = cacheIdnexCards.split(",");
            cardSet.addAll(Arrays.asList(split));
        }
        cardcontainer.deleteControls(cardSet.toArray(new String[0]));
        if (usergroup == null) {
            return;
        }
        if (StringUtils.isNotEmpty(formIdsStr)) {
            String[] formIds = formIdsStr.split(",");
            // The LinkedHashSet keeps the saved order while dropping repeated ids, and removing
            // the empty string skips blanks left by stray commas, as in a,,b.
            LinkedHashSet<String> strings = new LinkedHashSet<>(Arrays.asList(formIds));
            strings.remove("");
            StringJoiner stringJoiner = new StringJoiner(",");
            // One FlexPanelAp is reused and only its key changes before each createControl, so
            // every inserted panel has the card id as its key and the same layout settings.
            FlexPanelAp flex = new FlexPanelAp();
            flex.setGrow(0);
            flex.setShrink(0);
            flex.setRadius("8px");
            int i = 0;
            for (String formId : strings) {
                flex.setKey(formId);
                ArrayList<Map<String, Object>> list = new ArrayList<>(1);
                list.add(flex.createControl());
                // The counter goes up before insertion, so the first card is inserted at index 1
                // and each later card right after the one before it.
                i++;
                cardcontainer.insertControls(i, list);
                // Only ids for which addCard returns true are collected; the panel for any other
                // id stays inserted but that id is left out of the joined list.
                if (addCard(formId, sscId, usergroup)) {
                    stringJoiner.add(formId);
                }
            }
            String addFormIdsStr = stringJoiner.toString();
            // When ids were dropped or repeated, the saved parameter is rewritten to the cleaned
            // list; a saved a,,b,a with every card added becomes a,b.
            if (!StringUtils.equals(formIdsStr, addFormIdsStr)) {
                UserParameterHelper.saveCustomCard(addFormIdsStr);
            }

            // The original string is cached, not the cleaned one, so the next build also deletes
            // the panels whose addCard returned false.
            getView().getPageCache().put("CACHE_IDNEX_CARDS", formIdsStr);
        }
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
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case CTRL_WORKLOADAP:
                workloadap();
                return;
            case CTRL_QUALITYAP:
                qualityap();
                return;
            case CTRL_AUTOMATIONAP:
                automationap();
                return;
            case CTRL_SERVICEAP:
                serviceap();
                return;
            case CTRL_EFFICIENCYAP:
                efficiencyap();
                return;
            case CTRL_MOREAP:
                // The more panel only shows a message and opens no page.
                getView().showMessage(ResManager.loadKDString("敬请期待", "SscTaskIndexPlugin_1", "ssc-task-mobile", new Object[0]));
                return;
            case CTRL_BTN_CUSTOM_CARD:
                btnCustomCard();
                return;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Reloads only after the picker closed through its submit path, which returns refresh; its
        // cancel button closes without data.
        if (returnData != null && CALLBACKID_CUSTOM_CARD.equals(actionId) && "refresh".equals(returnData)) {
            refresh();
        }
    }

    protected void efficiencyap() {
        jumpSubjectCardPage(SubjectEnum.EFFICIENCYAP);
    }

    protected void serviceap() {
        jumpSubjectCardPage(SubjectEnum.SERVICEAP);
    }

    protected void automationap() {
        jumpSubjectCardPage(SubjectEnum.AUTOMATIONAP);
    }

    protected void qualityap() {
        jumpSubjectCardPage(SubjectEnum.QUALITYAP);
    }

    protected void workloadap() {
        jumpSubjectCardPage(SubjectEnum.WORKLOADAP);
    }

    /**
     * The picker opens only once a user group is chosen, the same check that jumpSubjectCardPage
     * makes.
     */
    protected void btnCustomCard() {
        Object userGroupId = getUserGroupId();
        if (userGroupId == null || StringUtils.isEmpty(userGroupId.toString())) {
            showMessage(ResManager.loadKDString("请选择用户组", "SscTaskIndexPlugin_0", "ssc-task-mobile", new Object[0]));
            return;
        }
        SscIndexSelectCardPlugin.jumpMeBy(this, CALLBACKID_CUSTOM_CARD);
    }

    /**
     * Passes the subject's caption and form ids, along with the current share center and user
     * group, to the subject card page.
     */
    protected void jumpSubjectCardPage(ISubject subject) {
        Object shareCenterId = getShareCenterId();
        Object userGroupId = getUserGroupId();
        if (userGroupId != null && !StringUtils.isEmpty(userGroupId.toString())) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setFormId("ssc_subject_card_m");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setCaption(subject.geCaption());
            parameter.setCustomParam("formIds", subject.getFormIds());
            parameter.setCustomParam("sharecenter", shareCenterId);
            parameter.setCustomParam("usergroup", userGroupId);
            // 是否有新增、导入按钮权限
            parameter.setHasRight(true);
            getView().showForm(parameter);
        } else {
            showMessage(ResManager.loadKDString("请选择用户组", "SscTaskIndexPlugin_0", "ssc-task-mobile", new Object[0]));
        }
    }

    protected  Set<String> getCardSet() {
        return CardEnum.toSet();
    }

    /**
     * Reopens this home form floating and hands over the share center and user group under the
     * same parameter names that jumpSubjectCardPage uses.
     */
    public static void backToIndex(IFormView view, Object sharecenter, Object usergroup) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("ssc_index_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("sharecenter", sharecenter);
        showParameter.setCustomParam("usergroup", usergroup);
        view.showForm(showParameter);
    }
}
