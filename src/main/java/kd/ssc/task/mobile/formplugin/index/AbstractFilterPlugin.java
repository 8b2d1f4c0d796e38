/*
 * Runs a mobile page whose cards are filtered by a share center and a user group, checking the
 * current user's rights at each step. On new data it chooses a share center (cached, page
 * parameter, or first permitted), fills the user-group combo from task_usergroup records the user
 * may see, stores both ids in the page cache and calls buildCardData. Later changes to either
 * field, and refreshData, re-cache and call rebuildCardData, which writes the ids into the form's
 * custom parameters and invokes the "refresh" operation. Permission failures show an OK confirm
 * tied to "exitCallback", and confirmCallBack closes the view when it is dismissed.
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.RefreshResultType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.mobile.common.TeamLeaderApi;

/**
 * 面向过滤器正对权限的调整而言
 */
public class AbstractFilterPlugin extends AbstractMobFormPlugin {
    public static final Log logger = LogFactory.getLog(AbstractFilterPlugin.class);
    // 所有视图一个权限
    private static final String VIEW_PERMID = "47150e89000000ac";
    // 共享中心
    protected static final String CTRL_SHARECENTER = "sharecenter";
    // 用户组
    protected static final String CTRL_USERGROUP = "usergroup";
    // 卡片容器
    protected static final String CTRL_CARD_COMTAINER = "cardcontainer";

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 共享中心
        BasedataEdit orgF7 = this.getControl(CTRL_SHARECENTER);
        // Each share-center lookup gets the filter from TeamLeaderHelper.getPermSscOrgsQFilters
        // added, so the picker offers only centers that filter allows.
        orgF7.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = TeamLeaderHelper.getPermSscOrgsQFilters();
            evt.addCustomQFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化共享中心和用户组
        initShareCenterAndUserGroup();
    }

    /**
     * 初始化共享中心和用户组
     * 1、如果已经有共享中心，则使用之前的共享中心
     * 2、如果没有共享中心，超级管理员取第一个共享中心，否则取有组长权限的共享中心
     * 3、如果有用户组则显示之前的用户组，否则默认显示有组长权限的共享中心下的第一个用户组
     */
    private void initShareCenterAndUserGroup() {
        // 查看页面保存的共享中心
        Object setShareCenter = getShareCenterId();
        // Permission checks and defaulting run only when the model has no share center yet; a
        // preset value goes straight to group loading.
        if (setShareCenter == null) {
            long userId = RequestContext.get().getCurrUserId();
            boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
            if (isSuperUser) {
                // The list is empty because getSetShareCenter never reads it on the super-user
                // path.
                setShareCenter = getSetShareCenter(Collections.emptyList(), true);
                getModel().setValue(CTRL_SHARECENTER, setShareCenter);
            } else {
                // The order matters: the view right is checked first, then the centers granted for
                // ssc_index_m, then centers where the user lacks leader rights are removed; each
                // failure stops here with its own message.
                if (!checkIndexPermission(userId)) {
                    showMessageAndExit(ResManager.loadKDString("您没有共享洞察的查看权限。", "AbstractFilterPlugin_4", "ssc-task-mobile", new Object[0]));
                    return;
                }
                List<Long> sscIds = TeamLeaderHelper.getSscIds(userId, "ssc_index_m");
                if (sscIds.isEmpty()) {
                    showMessageAndExit(ResManager.loadKDString("没有权限访问共享中心组织，请联系管理员。", "AbstractFilterPlugin_2", "ssc-task-mobile", new Object[0]));
                    return;
                }
                Set<Long> nopermissionSscIdSet = TeamLeaderHelper.getNopermissionSscIdSet(userId, sscIds);
                sscIds.removeAll(nopermissionSscIdSet);
                if (sscIds.isEmpty()) {
                    showMessageAndExit(ResManager.loadKDString("查看该页面需具备用户组的组长权限，请及时联系系统管理员维护。", "AbstractFilterPlugin_3", "ssc-task-mobile", new Object[0]));
                    return;
                }
                setShareCenter = getSetShareCenter(sscIds, false);
                getModel().setValue(CTRL_SHARECENTER, setShareCenter);
            }
        }
        // Stops when the chosen center is blank, so setGroup is never asked to parse an empty id.
        if (StringUtils.isBlank(setShareCenter)) {
            return;
        }
        // Passing TRUE lets getSetGroup restore the cached or parameter group instead of always
        // taking the first option.
        setGroup(setShareCenter, getUserId(), Boolean.TRUE);
        Object userGroupId = getUserGroupId();
        // The ids are cached before cards are built, so a later refresh reads back the same center
        // and group.
        pageCache(setShareCenter,userGroupId);
        buildCardData(setShareCenter, userGroupId);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        refresh();
        setRefreshSuccess();
    }

    private boolean checkIndexPermission(long userId) {
        return PermissionServiceHelper.hasSpecificPerm(userId, null, "ssc_index_m", VIEW_PERMID);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String propertyName = e.getProperty().getName();
        // A center change is checked against TeamLeaderHelper.checkPermShareCenter; a refused id
        // closes the page and aborts with an exception rather than loading groups.
        if(CTRL_SHARECENTER.equals(propertyName)) {
            Object oldUserGroupId = getUserGroupId();
            Object shareCenterId = getShareCenterId();
            if (!TeamLeaderHelper.checkPermShareCenter(shareCenterId)){
                logger.error("checkPermShareCenter : forbidden operation");
                getView().close();
                throw new KDBizException("forbidden operation");
            }
            setGroup(shareCenterId, getUserId(), Boolean.FALSE);
            Object newUserGroupId = getUserGroupId();
            // Cards are rebuilt here only when setGroup left the group id unchanged; a changed id
            // is left to the usergroup branch below, and a null id, which means no groups were
            // found, rebuilds nothing.
            if (newUserGroupId != null && newUserGroupId.equals(oldUserGroupId)) {
                pageCache(shareCenterId,newUserGroupId);
                rebuildCardData(shareCenterId, newUserGroupId);
            }
        } else if (CTRL_USERGROUP.equals(propertyName)) {
            Object shareCenterId = getShareCenterId();
            Object newUserGroupId = getUserGroupId();
            pageCache(shareCenterId,newUserGroupId);
            rebuildCardData(shareCenterId, newUserGroupId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the confirm opened by showMessageAndExit carries this id; plain showMessage
        // confirms leave the view open.
        if (messageBoxClosedEvent.getCallBackId().equals("exitCallback")) {
            getView().close();
        }
    }

    /**
     * 获取共享中心：
     * 1、优先返回上次浏览的共享中心，其次返回页面参数中有权限的共享中心
     * 2、否则超级管理员返回第一个共享中心，其他用户返回有权限的第一个共享中心
     */
    protected String getSetShareCenter(List<Long> sscIds, Boolean isSuperUser) {
        // 上次浏览的共享中心
        Object sscId = getView().getPageCache().get(CTRL_SHARECENTER);
        if (StringUtils.isNotBlank(sscId)) {
            return sscId.toString();
        }
        Object customParam = getView().getFormShowParameter().getCustomParam(CTRL_SHARECENTER);
        if (customParam != null) {
            String param = String.valueOf(customParam);
            // For a super user the || short-circuits, so the parameter is not parsed or matched
            // against the list.
            if (StringUtils.isNotEmpty(param) && (isSuperUser || sscIds.contains(Long.parseLong(param)))) {
                return param;
            }
        }
        if (isSuperUser) { // 超级管理员
            return String.valueOf(TeamLeaderHelper.getTop1SscId());
        } else {
            // 有权限的第一个共享中心
            return String.valueOf(sscIds.get(0));
        }
    }

    /**
     * Loads the groups created by the given center into the usergroup combo and selects one.
     * Admins for the center, as decided by TeamLeaderApi.isAdminRole, see every group; others only
     * groups listing them as an entry user, and only as team leader when
     * TeamLeaderApi.isOpenTeamleader holds for the center.
     */
    protected void setGroup(Object shareCenterId, Long userId, Boolean init) {
        // 构造查询条件
        QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(shareCenterId.toString()));
        boolean isAdmin = TeamLeaderApi.isAdminRole(String.valueOf(shareCenterId), userId, "HXLFBW8ZGNH");
        if (!isAdmin) {
            qFilter.and("entryentity.userfield", "=", userId);
            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(shareCenterId))) {
                qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
            }
        }
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,number,name", new QFilter[]{qFilter});
        ComboEdit combo = this.getControl(CTRL_USERGROUP);
        // With no groups the value and the options are both cleared, so the combo cannot keep a
        // group from the previous center.
        if (groups.isEmpty()) {
            if (isAdmin) {
                // 该共享中心下没有任何用户组
                getView().showErrorNotification(ResManager.loadKDString("当前共享中心未配置任何用户组，请先联系管理员完成数据配置。", "AbstractFilterPlugin_5", "ssc-task-mobile", new Object[0]));
            } else {
                // 当前共享中心下，您没有任何用户组的数据查看权限，请联系管理员添加。
                getView().showErrorNotification(ResManager.loadKDString("当前共享中心下，您没有任何用户组的数据查看权限，请联系管理员添加。", "AbstractFilterPlugin_6", "ssc-task-mobile", new Object[0]));
            }
            getModel().setValue(CTRL_USERGROUP, null);
            combo.setComboItems(null);
            return;
        }
        // 转为ComboItem
        List<ComboItem> comboItems = revertComboItems(groups, isAdmin);
        // 设置选项
        combo.setComboItems(comboItems);
        // 默认选中用户组,或者缓存里的,或者直接点进来的
        getModel().setValue(CTRL_USERGROUP, getSetGroup(comboItems, init));
        this.getView().updateView(CTRL_USERGROUP);
    }

    /**
     * The caller guarantees a non-empty list. On init a cached group wins without being checked
     * against the list, then a parameter group found among the items; otherwise, and always when
     * not init, the first item is chosen, which for an admin with several groups is the "-1"
     * all-groups entry.
     */
    protected String getSetGroup(List<ComboItem> list, Boolean init) {
        // 初始化时优先使用上次浏览的用户组，其次使用页面参数中的用户组
        if (init) {
            String usergroup = getView().getPageCache().get(CTRL_USERGROUP);
            if (usergroup != null) {
                return usergroup;
            }
            Object customParam = getView().getFormShowParameter().getCustomParam(CTRL_USERGROUP);
            // The group given in the parameter is only taken when it is one of the permitted items.
            if (customParam != null && list.stream().anyMatch(item -> customParam.toString().equals(item.getValue()))) {
                return customParam.toString();
            }
        }
        return list.get(0).getValue();
    }

    /**
     * Each record becomes an item with its name as caption and its id as value. Example: an admin
     * with three groups gets four items, "-1" first; an admin with one group gets just that group,
     * so the all-groups entry appears only when it adds a choice.
     */
    protected static List<ComboItem> revertComboItems(DynamicObjectCollection groups, boolean isAdmin) {
        List<ComboItem> collect = groups.stream().map(dynamicObject -> {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(dynamicObject.getString("name")));
            citem.setValue(dynamicObject.getString("id"));
            return citem;
        }).collect(Collectors.toList());
        if (isAdmin && collect.size() > 1) {
            collect.add(0, createComBoItem());
        }
        return collect;
    }

    protected static ComboItem createComBoItem() {
        ComboItem citem = new ComboItem();
        citem.setCaption(new LocaleString(ResManager.loadKDString("全部用户组", "AbstractFilterPlugin_7", "ssc-task-mobile", new Object[0])));
        citem.setValue("-1");
        return citem;
    }

    /**
     * The share-center field holds a base-data object, so its id is read from it; an empty field
     * gives null.
     */
    protected Object getShareCenterId() {
        Object value = getModel().getValue(CTRL_SHARECENTER);
        if (value != null)
            return ((DynamicObject) value).get("id");
        return null;
    }

    protected Object getUserGroupId() {
        return getModel().getValue(CTRL_USERGROUP);
    }

    protected Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    protected void showMessage(String msg) {
        getView().showConfirm(msg, MessageBoxOptions.OK);
    }

    protected void showMessageAndExit(String msg) {
        getView().showConfirm(msg, MessageBoxOptions.OK, new ConfirmCallBackListener("exitCallback", this));
    }

    /**
     * Takes a comma-separated list of form ids. Panels with those keys are deleted first, so a
     * null group leaves the container without these cards. Example: "a,b" yields panels "a" and
     * "b", each hosting the form of the same id.
     */
    protected void addCustomCards(String formIdsStr, Object sscId, Object usergroup) {
        Container cardcontainer = this.getView().getControl(CTRL_CARD_COMTAINER);
        if (StringUtils.isNotEmpty(formIdsStr)) {
            String[] formIds = formIdsStr.split(",");
            // 先清空
            cardcontainer.deleteControls(formIds);
            if (usergroup == null) {
                return;
            }
            // 创建flexpanelap
            FlexPanelAp flex = new FlexPanelAp();
            flex.setGrow(0);
            flex.setShrink(0);
            flex.setRadius("8px");

            for (String formId : formIds) {
                // 添加多容器
                flex.setKey(formId);
                ArrayList<Map<String, Object>> list = new ArrayList<>(1);
                list.add(flex.createControl());
                cardcontainer.addControls(list);
                // 添加多视图
                addCard(formId, sscId, usergroup);
            }
        }
    }

    /**
     * 添加视图
     */
    protected boolean addCard(String formId, Object sscId, Object usergroup) {
        // The form opens inside the container whose key equals the form id, which is the panel
        // just added, and receives the center and group as custom parameters. A KDException is
        // logged and reported as false so the remaining cards are still added.
        try {
            // 添加多视图
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(formId);
            showParameter.setCustomParam(CTRL_SHARECENTER, sscId);
            showParameter.setCustomParam(CTRL_USERGROUP, usergroup);
            this.getView().showForm(showParameter);
            return true;
        } catch (KDException ignore) {
            logger.info("添加卡片发生异常: %s", formId);
            return false;
        }
    }

    private void pageCache(Object sscId, Object usergroup) {
        getPageCache().put(CTRL_SHARECENTER, String.valueOf(sscId));
        getPageCache().put(CTRL_USERGROUP, String.valueOf(usergroup));
    }
    
    /**
     * 该方法需要重写
     */
    protected void buildCardData(Object sscId, Object usergroup) {
    }

    /**
     * 重新构建卡片数据
     */
    protected void rebuildCardData(Object sscId, Object usergroup) {
        // The ids are written into this form's own show parameters before the "refresh" operation
        // is invoked, so the page holds the current filter values when it refreshes.
        getView().getFormShowParameter().setCustomParam(CTRL_SHARECENTER, sscId);
        getView().getFormShowParameter().setCustomParam(CTRL_USERGROUP, usergroup);
        getView().invokeOperation("refresh");
    }

    /**
     * Reads the ids saved by pageCache rather than the model, so a refresh reuses the last
     * selection as cached strings.
     */
    public void refresh() {
        // 共享中心
        Object sscId = getPageCache().get(CTRL_SHARECENTER);
        // 用户组
        Object usergroup = getPageCache().get(CTRL_USERGROUP);
        rebuildCardData(sscId, usergroup);
    }

    /**
     * Reports a successful refresh to the mobile view with code 200 and the Success result type.
     */
    protected void setRefreshSuccess() {
        ((MobileFormView)getView()).setRefreshResult(ResManager.loadKDString("刷新成功", "AbstractFilterPlugin_0", "ssc-task-mobile", new Object[0]), 200, RefreshResultType.Success);
    }
}
