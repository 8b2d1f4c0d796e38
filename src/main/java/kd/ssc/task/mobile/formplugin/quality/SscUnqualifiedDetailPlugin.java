/*
 * Drives a mobile drill-down page that shows quality-check unqualified counts for one share center
 * and work group over a date range. The ids and the range, as JSON, come from the form's custom
 * parameters. When the form is created and on each tab switch, switchTabView asks
 * SscUnqualifiedDetailHelper for counts grouped by work group, organization or bill type. It fills
 * the header labels from the totals row and merges the grouped rows into a full list of candidate
 * groups, so groups with no data show zero counts. setListData rebuilds the card entry, and
 * tapping a work-group row opens the per-person form through
 * SscUnqualifiedDetailUserPlugin.jumpMeBy.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.OrgRelationQueryHelper;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountDetailResult;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.template.datespan.DateRangePO;

/**
 * @description 质检不合格率分布
 */
public class SscUnqualifiedDetailPlugin extends AbstractMobFormPlugin implements TabSelectListener,RowClickEventListener {

    /**
     * Form id that jumpMeBy opens.
     */
    public static final String FORMID = "ssc_unqualified_detail_m";

    private static final String LABEL_TIME = "labeltime";//时间
    private static final String LABEL_RATIO = "labelratio";//不合格率
    private static final String LABEL_UNQUALIFIED_COUNT = "labelunqualifiedcount";//不合格款数
    private static final String LABEL_COMPLETE_COUNT = "labelcompletecount";//完成款数

    /**
     * Key of the tab container; its current tab key picks the grouping in switchTabView, and any
     * key other than the work-group and org tabs means bill-type grouping.
     */
    private static final String CTRL_TAB_AP = "tabap";

    //工作组分组
    private static final String TAB_USERGROUP = "tab_usergroup";

    //组织分组
    private static final String TAB_ORG = "tab_org";


    /**
     * 列表
     */
    private static final String ENTRYENTITY = "entryentity";
    //名称
    private static final String F_ITEM_NAME = "itemname";
    /**
     * Entry field holding "unqualified/complete" text, e.g. 3 unqualified out of 20 completed
     * shows "3/20".
     */
    private static final String F_ITEM_UNCOUNT_ALLCOUNT= "itemuncountallcount";
    private static final String F_ITEM_RATIO= "itemratio";

    //不合格率+款数数据分组：按工作组、组织、单据类型
    private static final String F_GROUPBY= "groupby";
    /**
     * Entry field storing each row's group id (a work group, org or bill type id), read back by
     * entryRowClick to find the tapped work group; F_GROUPBY stores which grouping produced the
     * row.
     */
    private static final String F_GROUPID= "groupid";

    @Override
    public void registerListener(EventObject e) {
        // The tab listener is wired only when the tab control exists, but the card entry listener
        // is added unconditionally, so the form must contain entryentity.
        super.registerListener(e);
        Tab tab = (Tab) this.getControl(CTRL_TAB_AP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        CardEntry entryentity = this.getControl(ENTRYENTITY);
        entryentity.addRowClickListener(this);
    }

    /**
     * 当数据包生成时，会执行此方法，通常此事件中对数据模型进行一些初始化赋值操作。
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //扩展参数
        String sharecenter = (String)parameter.getCustomParam("sharecenter");
        String usergroup = (String)parameter.getCustomParam("usergroup");
        // Without both ids nothing is queried and the page stays empty; the date range is parsed
        // only after this check passes.
        if(sharecenter == null || usergroup == null){
            return;
        }
        // Parsed once here and passed down; tabSelected parses it again from the same parameter on
        // every switch.
        DateRangePO dateRangePO = getDateRangePO();
        //1.设置导航条数据
        initParams(sharecenter, usergroup, dateRangePO);
        //2.根据参数控制不同的视图加载
        switchTabView(TAB_USERGROUP,dateRangePO);
    }

    /**
     * 解析dateRange参数
     * @return
     */
    private DateRangePO getDateRangePO() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String poJson = (String)parameter.getCustomParam("dateRange");
        // The dateRange parameter must hold a JSON-serialized DateRangePO; jumpMeBy forwards that
        // string unchanged from the caller.
        return SerializationUtils.fromJsonString(poJson, DateRangePO.class);
    }

    /**
     * 设置导航条数据
     * @param sharecenter
     * @param usergroup
     * @param dateRangePO
     */
    private void initParams(String sharecenter, String usergroup, DateRangePO dateRangePO) {
        // Ids arrive as strings and are parsed with Long.valueOf, so non-numeric text throws
        // NumberFormatException here.
        Label label_sharecenter = this.getView().getControl("sharecenter");
        Label label_usergroup = this.getView().getControl("usergroup");
        label_sharecenter.setText(CommonQueryHelper.getShareCenterName(Long.valueOf(sharecenter)));
        label_usergroup.setText(CommonQueryHelper.getUserGroupName(Long.valueOf(usergroup)));

        Label label_time = this.getView().getControl(LABEL_TIME);
        label_time.setText(dateRangePO.getSpanTypeDesc());

    }

    /**
     * 设置头部信息
     */
    private void setDataHeadView(UnqualifiedCountResult head) {
        // A null totals row leaves the header labels showing whatever they held before, such as
        // the previous tab's totals.
        if(head != null){
            Label label_ratio = this.getView().getControl(LABEL_RATIO);
            Label label_unqualified_count = this.getView().getControl(LABEL_UNQUALIFIED_COUNT);
            Label label_complete_count = this.getView().getControl(LABEL_COMPLETE_COUNT);

            label_ratio.setText(head.unqualifiedRatiotextPercent());
            label_unqualified_count.setText(head.getUnqualifiedCount()+"");
            label_complete_count.setText(head.getCompleteCount()+"");
        }


    }

    /**
     * 当页签切换时，动态显示列的信息
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Re-reads the date range from the show parameter so every tab uses the range the page was
        // opened with.
        switchTabView(evt.getTabKey(),getDateRangePO());
    }

    /**
     * 选择不同的页签控制
     * 根据参数组件 要显示不同的列信息
     * @param tabKey
     */
    private void switchTabView(String tabKey, DateRangePO dateRangePO) {
        // Ids are re-read from the show parameter, so both must be present; afterCreateNewData
        // checks this before its first call.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long sharecenter = Long.valueOf((String)parameter.getCustomParam("sharecenter"));
        Long usergroup = Long.valueOf((String)parameter.getCustomParam("usergroup"));
        List<UnqualifiedCountResult> rows = null;
        // The work-group tab is also the view that afterCreateNewData loads first.
        if(TAB_USERGROUP.equals(tabKey)){
            //按工作组分组 统计
            String groupby = "usergroup";
            UnqualifiedCountDetailResult dataResults = getDetailResultData(sharecenter, usergroup, dateRangePO,groupby);
            setDataHeadView(dataResults.getHead());

            //全部工作组：列出共享中心下当前用户可见的所有工作组
            if(usergroup.equals(-1L)){
                // Indexes the helper's rows by group id for the merge below; Collectors.toMap
                // throws IllegalStateException if two rows share an id.
                Map<Long, UnqualifiedCountResult> resultMap = dataResults.getList().stream().collect(Collectors.toMap(UnqualifiedCountResult::getGroupbyId, o -> o));
                Long userId = RequestContext.get().getCurrUserId();
                // Candidates are the share center's work groups visible to the current user; each
                // gets a row, and the helper's comparator then orders them.
                DynamicObjectCollection allGroupBySscId = CommonQueryHelper.getAllGroupBySscId(sharecenter, userId);
                rows = allGroupBySscId.stream().map(dynamicObject -> {
                    long id = dynamicObject.getLong("id");
                    String name = dynamicObject.getString("name");
                    // A group with no result gets a zero-count row, so it still appears, shown as
                    // "0/0".
                    UnqualifiedCountResult result = resultMap.get(id);
                    if(result == null){
                        result = new UnqualifiedCountResult();
                        result.setGroupbyId(id);
                        result.setUnqualifiedCount(0);
                        result.setCompleteCount(0);
                    }
                    result.setXnames(name);
                    return result;
                }).sorted(SscUnqualifiedDetailHelper.newComparator()).collect(Collectors.toList());
                setListData(rows,groupby);
            }else {
                // For a single work group the helper's rows are used as they are, and only the
                // first row is given a display name.
                rows = dataResults.getList();
                // An empty result still yields one zero-count row for the selected group, so the
                // list is never blank.
                if(rows.size() == 0){
                    UnqualifiedCountResult empty = new UnqualifiedCountResult();
                    empty.setGroupbyId(usergroup);
                    empty.setUnqualifiedCount(0);
                    empty.setCompleteCount(0);
                    rows.add(empty);
                }
                UnqualifiedCountResult result = rows.get(0);
                // The name comes from the first row's group id, not from the usergroup parameter.
                String name = CommonQueryHelper.getUserGroupName(result.getGroupbyId());
                result.setXnames(name);
                setListData(rows,groupby);
            }


        }else if(TAB_ORG.equals(tabKey)){
            //组织分组 统计
            String groupby = "orgid";
            // The organization tab fetches header totals in the same way, grouping by orgid.
            UnqualifiedCountDetailResult dataResults = getDetailResultData(sharecenter, usergroup, dateRangePO,groupby);
            setDataHeadView(dataResults.getHead());


            // Candidate orgs come from the share center's org relations, and their names are
            // loaded from bos_org in a single query.
            List<Long> allToOrg = OrgRelationQueryHelper.getFromOrgList(sharecenter);
            DynamicObjectCollection allOrgCollection = QueryServiceHelper.query("bos_org",			"id,number,name", new QFilter("id", "in", allToOrg).toArray());

            // Same zero-filling merge as the work-group tab, keyed by org id.
            Map<Long, UnqualifiedCountResult> resultMap = dataResults.getList().stream().collect(Collectors.toMap(UnqualifiedCountResult::getGroupbyId, o -> o));
            rows = allOrgCollection.stream().map(dynamicObject -> {
                long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                UnqualifiedCountResult result = resultMap.get(id);
                if(result == null){
                    result = new UnqualifiedCountResult();
                    result.setGroupbyId(id);
                    result.setUnqualifiedCount(0);
                    result.setCompleteCount(0);
                }
                result.setXnames(name);
                return result;
            }).sorted(SscUnqualifiedDetailHelper.newComparator()).collect(Collectors.toList());
            setListData(rows,groupby);

        }else {
            //单据类型分组 统计
            String groupby = "billtype";
            // Any tab key other than the two above falls through to bill-type grouping.
            UnqualifiedCountDetailResult dataResults = getDetailResultData(sharecenter, usergroup, dateRangePO,groupby);
            setDataHeadView(dataResults.getHead());

            // Candidate bill types are the task_taskbill records whose ssccenter is the selected
            // share center.
            DynamicObjectCollection billTypeCollection = QueryServiceHelper.query("task_taskbill",	"id,number,name", new QFilter("ssccenter", "=", sharecenter).toArray());

            Map<Long, UnqualifiedCountResult> resultMap = dataResults.getList().stream().collect(Collectors.toMap(UnqualifiedCountResult::getGroupbyId, o -> o));
            rows = billTypeCollection.stream().map(dynamicObject -> {
                long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                UnqualifiedCountResult result = resultMap.get(id);
                if(result == null){
                    result = new UnqualifiedCountResult();
                    result.setGroupbyId(id);
                    result.setUnqualifiedCount(0);
                    result.setCompleteCount(0);
                }
                result.setXnames(name);
                return result;
            }).sorted(SscUnqualifiedDetailHelper.newComparator()).collect(Collectors.toList());
            setListData(rows,groupby);

        }

    }

    /**
     * Passes the range's start and end dates and the grouping field to the helper; head carries
     * the totals and the list carries per-group counts.
     */
    private UnqualifiedCountDetailResult getDetailResultData(Long sharecenter, Long usergroup, DateRangePO dateRangePO,String groupby) {
        return SscUnqualifiedDetailHelper.getData(sharecenter,usergroup,dateRangePO.getStartDate(),dateRangePO.getEndDate(),groupby);
    }

    private void setListData(List<UnqualifiedCountResult> list,String groupby) {
        // Rebuilds the card entry from scratch on each call; writing groupby onto every row keeps
        // the grouping each row came from.
        int size = list.size();
        IDataModel model = this.getModel();
        //1.清空
        model.deleteEntryData(ENTRYENTITY);
        //滚动条位置
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Scrolls the card list back to the top, so a newly switched tab does not open partway
        // down.
        clientViewProxy.invokeControlMethod(ENTRYENTITY,
                "setCardScrollBartoTop", new Object[]{true});

        // With an empty list only the clear and the refresh happen, leaving an empty card entry.
        if(size>0){
            //2.构建
            //Starts init state of data model
            model.beginInit();
            // Creates all rows at once, so entry row i pairs with list element i in the loop
            // below.
            model.batchCreateNewEntryRow(ENTRYENTITY, size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRYENTITY);
            DynamicProperty pro_itemname = dynamicObjects.getDynamicObjectType().getProperty(F_ITEM_NAME);
            DynamicProperty pro_itemuncountallcount = dynamicObjects.getDynamicObjectType().getProperty(F_ITEM_UNCOUNT_ALLCOUNT);
            DynamicProperty pro_itemratio = dynamicObjects.getDynamicObjectType().getProperty(F_ITEM_RATIO);
            DynamicProperty pro_groupby = dynamicObjects.getDynamicObjectType().getProperty(F_GROUPBY);
            DynamicProperty pro_groupId = dynamicObjects.getDynamicObjectType().getProperty(F_GROUPID);
            for (int i = 0; i < size; i++) {
                UnqualifiedCountResult result = list.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                pro_itemname.setValueFast(entry,result.getXnames());
                // Joins the two counts with a slash, e.g. 2 and 15 give "2/15".
                pro_itemuncountallcount.setValueFast(entry,result.getUnqualifiedCount()+"/"+result.getCompleteCount());
                pro_itemratio.setValueFast(entry, result.unqualifiedRatiotextPercent());
                pro_groupby.setValueFast(entry, groupby);
                pro_groupId.setValueFast(entry, result.getGroupbyId());
            }
            model.endInit();
        }
        // Runs even when no rows were added, so the cleared list also reaches the client.
        getView().updateView(ENTRYENTITY);

    }

    /**
     * 行点击事件
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only rows on the work-group tab drill down; taps on org or bill-type rows do nothing.
        String key = ((Control) evt.getSource()).getKey();
        if(ENTRYENTITY.equals(key) && TAB_USERGROUP.equals(this.<Tab>getControl(CTRL_TAB_AP).getCurrentTab())){
            //按人员进入
            int currIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            // Relies on the entry's current row index in the model to identify the tapped row.
            DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(currIndex);
            // The stored id is read back as a string, the form the next page's usergroup parameter
            // takes.
            String usergroupid = dynamicObject.getString(F_GROUPID);
            jumpDetailUser(usergroupid);
        }
    }

    private void jumpDetailUser(String usergroupid) {
        IFormView view = this.getView();
        // Forwards the original dateRange JSON string unchanged, so the person page uses the same
        // range.
        Object sharecenter = this.getView().getFormShowParameter().getCustomParam("sharecenter");
        Object poJson = this.getView().getFormShowParameter().getCustomParam("dateRange");
        // Any missing value cancels the navigation silently.
        if(sharecenter == null || poJson == null || usergroupid == null){
            return;
        }
        SscUnqualifiedDetailUserPlugin.jumpMeBy(view, String.valueOf(sharecenter),usergroupid, String.valueOf(poJson));
    }

    /**
     * Opens this form as a floating mobile page. All three values must be strings because
     * afterCreateNewData casts them to String, and dateRangeStr must be DateRangePO JSON; a
     * usergroup of -1 lists all visible work groups.
     */
    public static void jumpMeBy(IFormView formView,String sharecenter,String usergroup,String dateRangeStr) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();

        mobileFormShowParameter.setFormId(FORMID);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setCustomParam("sharecenter", sharecenter);
        mobileFormShowParameter.setCustomParam("usergroup", usergroup);
        mobileFormShowParameter.setCustomParam("dateRange", dateRangeStr);

        formView.showForm(mobileFormShowParameter);
    }
}
