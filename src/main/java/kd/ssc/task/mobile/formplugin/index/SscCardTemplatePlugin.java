/*
 * Builds the shared behaviour of the mobile index cards: a top-right popover menu, adding or
 * removing the card from the home page, and sharing a link to it. The popover control first sends
 * a "PlatformInfo" event, whose platform id is kept in the page cache and decides whether a share
 * item appears. Later "click" events either update the comma-separated list of home-page card form
 * ids, stored as a user parameter, or issue a share client command. After each list change the
 * menu is rebuilt from the new list and the "ssc_index_m" page is told to refresh. Subclasses hook
 * in through onlyRead, fillSscCardShareParam, the share-content helpers and the custom-param
 * getters.
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.task.mobile.common.CustomCtrlPropHelper;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.utils.OperationLogUtil;

/**
 * 卡片模板基础插件
 */
public class SscCardTemplatePlugin extends AbstractMobFormPlugin {

    public static final Log logger = LogFactory.getLog(SscCardTemplatePlugin.class);

    private static final String CONTROLID_CC_POPOVER = "cc_icon_popover";

    /**
     * Page-cache key for the platform id from the "PlatformInfo" event, read back when the menu is
     * rebuilt after a card change.
     */
    private static final String RUN_ON_PLATFORM = "RUN_ON_PLATFORM";
    private static final String POPOVER_MENU_CARD_MANAGER = "CARD_MANAGER";
    private static final String POPOVER_MENU_SHARE = "SHARE";
    private static final String CARD_MANAGER_CP_REMOVE = "REMOVE";
    private static final String CARD_MANAGER_CP_ADD = "ADD";

    /**
     * Page-cache key for the value that getShareContent formats; subclasses fill it.
     */
    public static final String CACHE_SHARE_VALUE = "CACHE_SHARE_VALUE";
    /**
     * Model property name written by setPropDataTag.
     */
    public static final String PROP_DATA_TAG = "datatag";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The flag counts only when it is the exact string "true"; any other value, or none,
        // leaves the card editable.
        Object onlyRead = parameter.getCustomParam("onlyRead");
        if ("true".equals(onlyRead)) {
            // onlyRead is empty here, so read-only behaviour exists only when a subclass overrides
            // it.
            onlyRead();
        }
    }

    /**
     * 将当前视图注册到指定父视图的页面缓存中
     * 注册时，Key = 父视图FormId#当前FormId，Value = 当前PageId
     *
     * @param parentFormIds 目标父视图的FormId
     */
    protected void registerParentView(String... parentFormIds) {
        if (ArrayUtils.isNotEmpty(parentFormIds)) {
            for (String targetParentFormId : parentFormIds) {
                IFormView targetParentPageView = PageUtils.getTargetPageView(this.getView(), targetParentFormId);
                if (targetParentPageView != null) {
                    // The key joins the form id of this view's direct parent with this form id, so
                    // getCardViewFromParent finds the page only when it is asked with that same
                    // parent form id. Example: parent "ssc_index_m" and card "x" store key
                    // "ssc_index_m#x".
                    targetParentPageView.getPageCache().put(this.getView().getParentView().getFormShowParameter().getFormId() + "#" + this.getView().getFormShowParameter().getFormId(), this.getView().getPageId());
                }
            }
        }
    }

    /**
     * 根据指定的父和子FormId，获取子视图
     */
    protected IFormView getCardViewFromParent(String parentFormId, String cardFormId) {
        // Returns null when no open page has parentFormId; otherwise it looks up the page id that
        // registerParentView stored and resolves the view from it.
        IFormView parentView = PageUtils.getTargetPageView(this.getView(), parentFormId);
        if (parentView != null) {
            String pageId = parentView.getPageCache().get(parentFormId + "#" + cardFormId);
            return this.getView().getView(pageId);
        }
        return null;
    }

    /**
     * 卡片只读
     */
    protected void onlyRead() {

    }

    /**
     * 设置扩展属性 datatag
     *
     * @param dataTag 数据
     */
    protected void setPropDataTag(int dataTag) {
        this.getModel().setValue(PROP_DATA_TAG, dataTag);
    }

    /**
     * 设置无数据提示
     *
     * @param tip 内容
     */
    protected void setNoDataView(String tip) {
        Label defaultlabel = this.getControl("defaultlabel");
        defaultlabel.setText(tip);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // The popover sends two events: "click" carries JSON with "id" and "customer_params" for
        // the chosen item, and "PlatformInfo" carries "platformId".
        if (CONTROLID_CC_POPOVER.equals(key) && "click".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            Map<String, String> popoverInfo = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, Map.class);
            String id = popoverInfo.getOrDefault("id", "");
            if (id.equals(POPOVER_MENU_CARD_MANAGER)) {
                String params = popoverInfo.getOrDefault("customer_params", "");
                if (CARD_MANAGER_CP_ADD.equals(params)) {
                    this.addCard(this.getView().getFormShowParameter().getFormId());
                } else if (CARD_MANAGER_CP_REMOVE.equals(params)) {
                    this.removeCard(this.getView().getFormShowParameter().getFormId());
                }
            } else if (id.equals(POPOVER_MENU_SHARE)) {
                this.shareTo();
            }
        } else if (CONTROLID_CC_POPOVER.equals(key) && "PlatformInfo".equals(eventName)) {
            String eventArgs = e.getEventArgs();
            Map<String, String> platformInfo = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, Map.class);
            String platformId = platformInfo.getOrDefault("platformId", "");
            // Caching the platform id lets refreshCustomPopover rebuild the same menu after add or
            // remove without a new platform event.
            this.getPageCache().put(RUN_ON_PLATFORM, platformId);
            // Passing null makes the menu read the saved card list from the user parameter.
            this.customPopoverMenu(platformId, null);
        }
    }

    /**
     * 自定义右上角浮层菜单，设置对应菜单在不同平台中的样式
     *
     * @param platformId 平台id
     */
    private void customPopoverMenu(String platformId, String customCards) {
        ArrayList<Object> menus = new ArrayList<>();

        Object onlyRead = this.getView().getFormShowParameter().getCustomParam("onlyRead");
        // A read-only card gets an empty menu list, with no share or card-manager item.
        if (!"true".equals(onlyRead)) {
            if ("yzj".equals(platformId)) {
                menus.add(createMenu(POPOVER_MENU_SHARE,
                        ResManager.loadKDString("分享", "SscCardTemplatePlugin_2", "ssc-task-mobile", new Object[0]), "cp"));
            }
            if (customCards == null) {
                customCards = UserParameterHelper.getCustomCard();
            }
            // The check matches whole form ids. Example: list "a,b" and form id "b" gives the
            // "remove" item, while form id "c" gives the "add" item.
            if (customCards != null && Arrays.asList(customCards.split(",")).contains(this.getView().getFormShowParameter().getFormId())) {
                menus.add(createMenu(POPOVER_MENU_CARD_MANAGER,
                        ResManager.loadKDString("移出首页", "SscCardTemplatePlugin_0", "ssc-task-mobile", new Object[0]),
                        CARD_MANAGER_CP_REMOVE));
            } else {
                menus.add(createMenu(POPOVER_MENU_CARD_MANAGER,
                        ResManager.loadKDString("放到首页", "SscCardTemplatePlugin_1", "ssc-task-mobile", new Object[0]),
                        CARD_MANAGER_CP_ADD));
            }
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("menus", menus);

        // The timestamp changes on every call, so two pushes with the same menus still carry
        // different data.
        data.put("datetime", String.valueOf(new Date().getTime()));
        CustomCtrlPropHelper.setCustomCtrlProp(this.getView(), CONTROLID_CC_POPOVER, data, false);
    }

    /**
     * Each menu entry keeps the keys id, name and customer_params; customEvent reads the same keys
     * back from the click event.
     */
    private LinkedHashMap<String, String> createMenu(String id, String name, String cp) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("customer_params", cp);
        return map;
    }

    /**
     * 添加卡片到首页
     *
     * @param cardFormId 卡片FormId
     */
    private void addCard(String cardFormId) {
        String customCards = UserParameterHelper.getCustomCard();
        // With no saved list, the card's form id alone becomes the list.
        if (StringUtils.isBlank(customCards)) {
            UserParameterHelper.saveCustomCard(cardFormId);
            refreshCustomPopover(cardFormId);
            refreshIndex(cardFormId);
        } else {
            String[] split = customCards.split(",");
            List<String> strings = Arrays.stream(split).collect(Collectors.toList());
            strings.add(cardFormId);
            // The LinkedHashSet drops duplicates and keeps first-seen order. Example: "a,b" plus
            // "a" stays "a,b", and "a,b" plus "c" becomes "a,b,c".
            LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>(strings);
            String join = String.join(",", linkedHashSet);
            UserParameterHelper.saveCustomCard(join);
            // The new list is passed on, so the menu and index use it instead of reading the
            // parameter again.
            refreshCustomPopover(join);
            refreshIndex(join);
        }
        // The success notice is shown in both branches.
        this.getView().showSuccessNotification(ResManager.loadKDString("已添加到首页。", "SscCardTemplatePlugin_5", "ssc-task-mobile",
                new Object[0]));
    }

    /**
     * 从首页移除卡片
     *
     * @param cardFormId 卡片FormId
     */
    private void removeCard(String cardFormId) {
        String customCards = UserParameterHelper.getCustomCard();
        if (StringUtils.isNotBlank(customCards)) {
            String[] split = customCards.split(",");
            // Exact matches are removed. Example: "a,b,c" without "b" gives "a,c", and removing
            // the only card saves an empty string.
            String collect = Arrays.stream(split).filter(s -> !s.equals(cardFormId)).collect(Collectors.joining(","));
            UserParameterHelper.saveCustomCard(collect);
            refreshCustomPopover(collect);
            refreshIndex(collect);
        }
        // This notice is also shown when there was no saved list and nothing was changed.
        this.getView().showSuccessNotification(ResManager.loadKDString("已从首页移出。", "SscCardTemplatePlugin_4", "ssc-task-mobile",
                new Object[0]));
    }

    /**
     * 刷新右上角自定义菜单
     *
     * @param cards 卡片formIds，逗号分隔
     */
    private void refreshCustomPopover(String cards) {
        // The cached platform id is null when no "PlatformInfo" event was received, and then no
        // share item is added.
        String platformId = this.getPageCache().get(RUN_ON_PLATFORM);
        this.customPopoverMenu(platformId, cards);
    }

    /**
     * 刷新首页
     *
     * @param cards 卡片formIds，逗号分隔
     */
    private void refreshIndex(String cards) {
        IFormView targetPageView = PageUtils.getTargetPageView(this.getView(), "ssc_index_m");
        if (targetPageView != null) {
            // The index page reads the new card list from this cache key when its refresh
            // operation runs.
            targetPageView.getPageCache().put("cache_custom_cards_formIds", cards);
            targetPageView.invokeOperation("refresh");
            // Sends the index view's pending actions through this view, so the refresh reaches the
            // client in this response.
            this.getView().sendFormAction(targetPageView);
        }
    }

    /**
     * 通过云之家轻应用 分享
     */
    private void shareTo() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("event", "share");
        args.put("shareType", "4");
        args.put("appName",
                ResManager.loadKDString("共享洞察", "SscCardTemplatePlugin_8", "ssc-task-mobile", new Object[0]));
        args.put("title", "");
        args.put("content", "");
        args.put("cellContent", "");
        args.put("sharedObject", "all");
        args.put("datetime", new Date().getTime());
        // This hook adds the link; subclasses can override it to add or change share fields.
        this.fillSscCardShareParam(args);
        Object yunzhijiaAppId = this.getYunzhijiaAppId();
        // Without a configured app id, only a tip is shown, and the method returns before any
        // client command or log entry.
        if (StringUtils.isBlank(yunzhijiaAppId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未关联云之家轻应用，请联系系统管理员维护系统参数。", "SscCardTemplatePlugin_6", "ssc-task-mobile",
                            new Object[0]));
            return;
        }

        args.put("appId", yunzhijiaAppId);
        // The same id is sent both as appId and as lightAppId.
        args.put("lightAppId", yunzhijiaAppId);

        HashMap<String, Object> map = new HashMap<>();
        map.put("method", "share");
        map.put("args", args);
        this.getView().executeClientCommand("callYZJApi", map);
        // The log entry is written once the command is issued; the client's result is not awaited.
        OperationLogUtil.log(ResManager.loadKDString("分享卡片", "SscCardTemplatePlugin_9", "ssc-task-mobile", new Object[0]),
                ResManager.loadKDString("分享卡片成功", "SscCardTemplatePlugin_10", "ssc-task-mobile", new Object[0]), this.getView().getEntityId());
    }

    /**
     * 填充卡片分享需要的参数
     */
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        // The link built by getWebpageUrl reopens this card in the "ssc_share_card_m" form.
        args.put("webpageUrl", getWebpageUrl());
    }

    /**
     * 获取需要分享的内容。
     * 按照formatter格式分享缓存对象
     */
    protected String getShareContent(String format) {
        // CACHE_SHARE_VALUE is empty until a subclass stores a value, for example through
        // setShareValue in the date-span plugin.
        String shareValue = this.getPageCache().get(CACHE_SHARE_VALUE);
        if (StringUtils.isBlank(shareValue)) {
            return ResManager.loadKDString("暂无数据", "SscCardTemplatePlugin_7", "ssc-task-mobile", new Object[0]);
        }
        // The cached value fills the format's placeholder. Example: format "Total: %s" with "12"
        // gives "Total: 12".
        return String.format(format, shareValue);
    }

    /**
     * 获取需要分享的内容。
     * 按照formatter格式分享缓存对象
     *
     * @param defaultBack 默认回退
     */
    protected String getShareContent(String format, String defaultBack) {
        String shareValue = this.getPageCache().get(CACHE_SHARE_VALUE);
        if (StringUtils.isBlank(shareValue)) {
            // Same as the overload above, but a blank cache returns the caller's fallback instead
            // of the fixed "no data" text.
            return defaultBack;
        }
        return String.format(format, shareValue);
    }

    /**
     * 获取云之家轻应用Id
     */
    private Object getYunzhijiaAppId() {
        AppParam appParam = new AppParam("83bfebc8000020ac", "12", OrgUnitServiceHelper.getRootOrgId(), 0L);
        // Reads the "ssc_yzj_appid" parameter for the root org from the parameter cache; shareTo
        // treats a blank result as unset.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ssc_yzj_appid");
    }

    /**
     * 获取分享需要携带的H5地址
     */
    protected String getWebpageUrl() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object sharecenter = parameter.getCustomParam("sharecenter");
        Object usergroup = parameter.getCustomParam("usergroup");
        String accountId = RequestContext.get().getAccountId();
        Long userId = RequestContext.get().getCurrUserId();
        // A missing sharecenter or usergroup param appears as the text "null", because
        // String.format prints null that way.
        return String.format(
                "%s/mobile.html?form=ssc_share_card_m&uid=%s&sharecenter=%s&usergroup=%s&formIds=%s&accountId=%s",
                UrlService.getDomainContextUrl(), userId, sharecenter, usergroup,
                this.getView().getFormShowParameter().getFormId(), accountId);
    }

    /**
     * 获取共享中心id
     */
    protected Long getSscid() {
        Object sharecenter = this.getView().getFormShowParameter().getCustomParam("sharecenter");
        if (sharecenter == null) {
            return null;
        }
        // The param goes through its string form, so "123" and 123L both give 123L; non-numeric
        // text throws NumberFormatException.
        return Long.valueOf(String.valueOf(sharecenter));
    }

    /**
     * 获取业务组id
     */
    protected Long getUsergroup() {
        Object usergroup = this.getView().getFormShowParameter().getCustomParam("usergroup");
        if (usergroup == null) {
            return null;
        }
        // Parsed the same way as getSscid: null gives null, and non-numeric text throws
        // NumberFormatException.
        return Long.valueOf(String.valueOf(usergroup));
    }

}
