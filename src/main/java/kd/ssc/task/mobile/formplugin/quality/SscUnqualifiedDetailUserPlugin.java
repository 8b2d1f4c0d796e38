/*
 * Shows quality-check unqualified ratios per person for one work group in a share center, over a
 * date range read from the form's custom parameters. afterCreateNewData checks the parameters and
 * fills the navigation labels. refreshView then fetches totals grouped by person from
 * SscUnqualifiedDetailHelper and fills the header. It merges those rows with the group's active
 * members, so members without data appear with zero counts. setListData rebuilds the card entry
 * from the merged, sorted list; the work-group page opens this form through jumpMeBy.
 */
package kd.ssc.task.mobile.formplugin.quality;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountDetailResult;
import kd.ssc.task.mobile.formplugin.quality.dto.UnqualifiedCountResult;
import kd.ssc.task.mobile.template.datespan.DateRangePO;

/**
 * @description 专门处理人员的视图
 */
public class SscUnqualifiedDetailUserPlugin extends AbstractMobFormPlugin {

    /**
     * Form id that jumpMeBy opens.
     */
    public static final String FORMID = "ssc_unqualified_detailu_m";
    private static final String LABEL_TIME = "labeltime";//时间
    private static final String LABEL_RATIO = "labelratio";//不合格率
    private static final String LABEL_UNQUALIFIED_COUNT = "labelunqualifiedcount";//不合格款数
    private static final String LABEL_COMPLETE_COUNT = "labelcompletecount";//完成款数

    /**
     * 列表
     */
    private static final String ENTRYENTITY = "entryentity";
    //人员
    private static final String F_ITEM_USERNAME = "itemusername";
    /**
     * Entry field for each person's ratio text; rows here show only the name and the ratio, not
     * the counts.
     */
    private static final String F_ITEM_RATIO= "itemratio";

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
        // Missing ids leave the page empty and nothing is queried.
        if(sharecenter == null || usergroup == null){
            return;
        }
        DateRangePO dateRangePO = getDateRangePO();
        //1.设置导航条数据
        initParams(sharecenter, usergroup, dateRangePO);
        //2.根据参数 分组 工作组
        refreshView(Long.valueOf(sharecenter),Long.valueOf(usergroup),dateRangePO);
    }

    /**
     * The header and the result map come from one helper call; member and user queries then build
     * the row list.
     */
    private void refreshView(Long sharecenter, Long usergroup, DateRangePO dateRangePO) {
        UnqualifiedCountDetailResult dataResults = getDetailResultDataGroupByUser(sharecenter, usergroup, dateRangePO);
        setDataHeadView(dataResults.getHead());

        List<UnqualifiedCountResult> list  = dataResults.getList();

        // Keys results by person id; Collectors.toMap throws IllegalStateException if two rows
        // share an id.
        Map<Long, UnqualifiedCountResult> resultMap = list.stream().collect(Collectors.toMap(UnqualifiedCountResult::getGroupbyId, o -> o));
        QFilter groupFilter = new QFilter("id", "=", usergroup);
        QFilter statusFilter= new QFilter("entryentity.usestatus", "=", Boolean.TRUE);
        // Selects user ids from the group's entry rows whose usestatus is true, i.e. its active
        // members.
        DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield", new QFilter[]{groupFilter,statusFilter});
        // 工作组没有成员时查询返回一条人员为0的记录
        if(users.size() == 1 && users.get(0).getString("entryentity.userfield").equals("0")){
            // Dropping the placeholder keeps id 0 out of the user lookup below.
            users.remove(0);
        }
        Set<Long> userIds = users.stream().filter(Objects::nonNull).mapToLong(user -> user.getLong("entryentity.userfield")).boxed().collect(Collectors.toSet());
        // Takes the union of active members and people with results. E.g. members {11,12} and
        // results for {12,13} give {11,12,13}: 13 is still listed, and 11 gets a zero row.
        userIds.addAll(list.stream().mapToLong(UnqualifiedCountResult::getGroupbyId).boxed().collect(Collectors.toSet()));
        // Names come from bos_user, and an id not found there yields no row even if it has
        // results.
        DynamicObjectCollection allUsers = QueryServiceHelper.query("bos_user", "id,number,name", new QFilter("id", "in", userIds.toArray()).toArray());

        // Rows are ordered by the helper's comparator, the same one the group-level page uses.
        List<UnqualifiedCountResult> rows = allUsers.stream().map(dynamicObject -> {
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
        setListData(rows);
    }

    /**
     * Clears and refills the entry on each call; all rows are created at once, so row i pairs with
     * list element i.
     */
    private void setListData(List<UnqualifiedCountResult> list) {
        int size = list.size();
        IDataModel model = this.getModel();
        //1.清空
        model.deleteEntryData(ENTRYENTITY);
        // An empty list leaves a cleared entry, which updateView still pushes to the client.
        if(size>0){
            //2.构建
            //Starts init state of data model
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRYENTITY);
            DynamicProperty pro_itemusername = dynamicObjects.getDynamicObjectType().getProperty(F_ITEM_USERNAME);
            DynamicProperty pro_itemratio = dynamicObjects.getDynamicObjectType().getProperty(F_ITEM_RATIO);
            for (int i = 0; i < size; i++) {
                UnqualifiedCountResult result = list.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                pro_itemusername.setValueFast(entry,result.getXnames());
                pro_itemratio.setValueFast(entry, result.unqualifiedRatiotextPercent());
            }
            model.endInit();
        }
        getView().updateView(ENTRYENTITY);
    }

    /**
     * 设置头部信息
     */
    private void setDataHeadView(UnqualifiedCountResult head) {
        // Null totals leave the header labels unchanged.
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
     * 按人员分组 统计
     * @param sharecenter
     * @param usergroup
     * @param dateRangePO
     */
    private UnqualifiedCountDetailResult getDetailResultDataGroupByUser(Long sharecenter, Long usergroup, DateRangePO dateRangePO) {
        // Groups by personid, so each result's group id is a user id, matching the bos_user ids
        // used in refreshView.
        return SscUnqualifiedDetailHelper.getData(sharecenter,usergroup,dateRangePO.getStartDate(),dateRangePO.getEndDate(),"personid");
    }

    /**
     * 设置导航条数据
     * @param sharecenter
     * @param usergroup
     * @param value
     */
    private void initParams(String sharecenter, String usergroup, DateRangePO value) {
        Label label_sharecenter = this.getView().getControl("sharecenter");
        Label label_usergroup = this.getView().getControl("usergroup");
        // Ids are parsed with Long.valueOf, so non-numeric text throws NumberFormatException.
        label_sharecenter.setText(CommonQueryHelper.getShareCenterName(Long.valueOf(sharecenter)));
        label_usergroup.setText(CommonQueryHelper.getUserGroupName(Long.valueOf(usergroup)));

        Label label_time = this.getView().getControl(LABEL_TIME);
        label_time.setText(value.getSpanTypeDesc());
    }

    /**
     * 解析dateRange参数
     * @return
     */
    private DateRangePO getDateRangePO() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String poJson = (String)parameter.getCustomParam("dateRange");
        // dateRange must be DateRangePO JSON, as the group page forwards it.
        return SerializationUtils.fromJsonString(poJson, DateRangePO.class);
    }

    /**
     * Opens this form floating with a localized caption; values are passed as strings because
     * afterCreateNewData casts them back to String.
     */
    public static void jumpMeBy(IFormView formView,String sharecenter,String usergroup,String dateRangeStr) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();

        mobileFormShowParameter.setFormId(FORMID);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setCaption(ResManager.loadKDString("质检不合格率分布", "SscUnqualifiedDetailUserPlugin_0", "ssc-task-mobile", new Object[0]));
        mobileFormShowParameter.setCustomParam("sharecenter", sharecenter);
        mobileFormShowParameter.setCustomParam("usergroup", usergroup);
        mobileFormShowParameter.setCustomParam("dateRange", dateRangeStr);

        formView.showForm(mobileFormShowParameter);
    }

}
