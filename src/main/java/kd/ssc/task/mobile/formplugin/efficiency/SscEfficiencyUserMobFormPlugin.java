/*
 * Lists how many tasks each member of one user group completed in one month, weighted by each
 * task's coefficient, together with totals for the whole group. afterBindData requires the share
 * center and user group launch parameters, copies the passed date into the date field and runs the
 * first refresh; after that, every change to the date field refreshes again. The refresh reads the
 * group's members and the month's task history, sums each person's coefficients, sorts the rows
 * and hands them to createRows for the grid, then fills the summary labels.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.utils.CommonUtils;

public class SscEfficiencyUserMobFormPlugin extends SscCardTemplatePlugin {

    /**
     * Entry grid whose rows createRows throws away and rebuilds on each refresh.
     */
    public static final String KEY_ENTRY = "entryentity";
    public static final String KEY_LISTFP = "listfp";
    public static final String KEY_SELECTED_DATE = "datefield";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change to the date field triggers a refresh; other fields go no further than the
        // base class.
        if (KEY_SELECTED_DATE.equals(e.getProperty().getName())) {
            refreshUserEfficiencyList();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String userGroupIdStr = (String) formShowParameter.getCustomParam("usergroup");
        String sscIdStr = (String) formShowParameter.getCustomParam("sharecenter");
        // Both IDs are needed, and the refresh later parses them with Long.parseLong, so a missing
        // one stops the form with a business exception before any query runs.
        if (StringUtils.isEmpty(userGroupIdStr) || StringUtils.isEmpty(sscIdStr)) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u6307\u5b9a\u5171\u4eab\u4e2d\u5fc3\u548c\u7528\u6237\u7ec4\u3002", "SscEfficiencyUserMobFormPlugin_0", "ssc-task-mobile", new Object[0]));
        }
        Object selectedDate = formShowParameter.getCustomParam("selectedDate");
        // The date is read back from the model when refreshing, so it must be set before the first
        // refresh; without one the refresh takes the current month.
        getModel().setValue(KEY_SELECTED_DATE, selectedDate);
        getView().updateView(KEY_SELECTED_DATE);
        refreshUserEfficiencyList();
    }

    private void refreshUserEfficiencyList() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        long sscId = Long.parseLong((String) formShowParameter.getCustomParam("sharecenter"));
        long userGroupId = Long.parseLong((String) formShowParameter.getCustomParam("usergroup"));
        String userGroupName = (String) formShowParameter.getCustomParam("userGroupName");
        String sscName = (String) formShowParameter.getCustomParam("sscName");
        // Returns one row per member of the group, with the member's user ID and name, so every
        // member gets a row even without tasks.
        DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield.id id,entryentity.userfield.name name", new QFilter("id", "=", userGroupId).toArray());
        // No date (none passed in, or the field cleared) means the current month.
        Date date = (Date) getModel().getValue(KEY_SELECTED_DATE);
        LocalDate selectedDate = (date == null ? new Date() : date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        Date beginQueryDate = CommonUtils.localDate2Date(selectedDate.with(TemporalAdjusters.firstDayOfMonth()));
        // The end is the first day of the next month and is compared with "<", so a mid-month date
        // covers the whole month, including tasks completed late on its last day.
        Date endQueryDate = CommonUtils.localDate2Date(selectedDate.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1));

        QFilter filters = new QFilter("usergroup", "=", userGroupId).and("pooltype", "=", "2")
                .and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK).and("completetime", ">=", beginQueryDate).and("completetime", "<", endQueryDate);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id,personid,usergroup.id,coefficient,completetime", filters.toArray());
        // 将任务一个用户一组合并
        Map<Long, List<DynamicObject>> taskGroupByUser = tasks.stream().collect(Collectors.groupingBy(e -> e.getLong("personid")));
        // 遍历用户组下的用户，如果当前用户没有完成任务，添加一行，为用户名+0
        ArrayList<EfficiencyModel> entryList = new ArrayList<>();
        // The totals take every task of the group in the month, also those of a person who has
        // since left it, as the group's row on the group page does.
        BigDecimal totalTaskCount = tasks.stream().map(t -> t.getBigDecimal("coefficient")).map(c -> c.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : c).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal zero = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        // Each member gets exactly one row; a member with no task in the month shows 0.0.
        for (DynamicObject user : users) {
            List<DynamicObject> taskOfOneUser = taskGroupByUser.get(user.getLong("id"));
            if (taskOfOneUser != null) {

                BigDecimal taskCount = BigDecimal.ZERO;
                for (DynamicObject task : taskOfOneUser) {
                    BigDecimal curTask = task.getBigDecimal("coefficient");
                    // A coefficient of zero or below counts as one task. For example, coefficients
                    // 2, 0 and 1.5 add up to 2 + 1 + 1.5 = 4.5.
                    if (curTask.compareTo(BigDecimal.ZERO) <= 0) {
                        curTask = BigDecimal.ONE;
                    }
                    taskCount = taskCount.add(curTask);
                }
                entryList.add(new EfficiencyModel(user.getString("name"), taskCount.setScale(1, RoundingMode.HALF_UP)));
            } else {
                entryList.add(new EfficiencyModel(user.getString("name"), zero));
            }
        }
        // Sorts by count, highest first; List.sort is stable, so members with equal counts keep
        // the order the query returned them in.
        entryList.sort((a, b) -> b.getTaskOfUser().compareTo(a.getTaskOfUser()));
        createRows(entryList);
        // Average per person who has tasks, rounded half-up to one decimal. For example, a total
        // of 9.0 over 2 such persons gives 4.5. With no tasks the size check avoids dividing by
        // zero and shows 0.0.
        BigDecimal totalEfficiency = taskGroupByUser.size() > 0 ? totalTaskCount.divide(new BigDecimal(taskGroupByUser.size()), 1, RoundingMode.HALF_UP) : new BigDecimal("0.0");
        ((Label) this.getView().getControl("efficiency")).setText(totalEfficiency.toString());
        ((Label) this.getView().getControl("taskcount")).setText(totalTaskCount.setScale(1, RoundingMode.HALF_UP).toString());
        ((Label) this.getView().getControl("peoplecount")).setText((taskGroupByUser.size()) + "");
        ((Label) this.getView().getControl("sscentername")).setText(sscName);
        ((Label) this.getView().getControl("usergrouplabel")).setText(userGroupName);

    }

    /**
     * Puts the sorted list into the grid, one row per list entry and in the same order.
     */
    private void createRows(ArrayList<EfficiencyModel> entryList) {
        IDataModel model = this.getModel();
        // Deleting first makes a refresh replace the old rows instead of adding to them.
        model.deleteEntryData(KEY_ENTRY);
        model.beginInit();
        int size = entryList.size();
        // Creates all rows in one call, so row i of the grid matches entry i of the list.
        model.batchCreateNewEntryRow(KEY_ENTRY, size);
        DynamicObjectCollection efficiencyEntryEntity = model.getEntryEntity(KEY_ENTRY);
        DynamicProperty userName = efficiencyEntryEntity.getDynamicObjectType().getProperty("username");
        DynamicProperty taskOfUser = efficiencyEntryEntity.getDynamicObjectType().getProperty("taskcountofuser");
        for (int i = 0; i < size; ++i) {
            EfficiencyModel efficiencyModel = entryList.get(i);
            DynamicObject entry = efficiencyEntryEntity.get(i);
            // Values are written directly through the properties while the model is between
            // beginInit and endInit.
            userName.setValueFast(entry, efficiencyModel.getUserName());
            taskOfUser.setValueFast(entry, efficiencyModel.getTaskOfUser());
        }
        model.endInit();
        IFormView view = this.getView();
        // Sends the rebuilt grid to the client and then makes the list panel visible.
        this.getView().updateView(KEY_ENTRY);
        view.setVisible(Boolean.TRUE, KEY_LISTFP);
    }
}
