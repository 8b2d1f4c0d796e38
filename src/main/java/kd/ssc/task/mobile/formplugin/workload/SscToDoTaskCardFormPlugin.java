/*
 * Counts pending tasks for the shared-service center and user group passed in as custom
 * parameters, and fills three card labels: task count, distinct dealers and average tasks per
 * dealer. The task list comes from one query and is then narrowed by the radio group, using each
 * group's work calendar to tell who is working. Data loads after binding and again whenever the
 * radio group changes. The first task count is stored once in the page cache under a share key.
 * The detail button opens a floating detail form scoped to the same center and group.
 */
package kd.ssc.task.mobile.formplugin.workload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;

public class SscToDoTaskCardFormPlugin extends SscCardTemplatePlugin {

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler below never sees the detail button.
        this.addClickListeners(new String[]{"button_detail"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Also re-run from propertyChanged, so every label reflects the current radio choice.
        initialTaskData();
    }

    private void initialTaskData() {
        List<DynamicObject> toDoTasks = filterTaskDataByWorkStatus(getToDoTasks());
        initTaskLabel(toDoTasks);
        initTaskDealerNumberLabel(toDoTasks);
        initAverageTaskLabel(toDoTasks);
    }

    private List<DynamicObject> filterTaskDataByWorkStatus(DynamicObjectCollection tasks) {
        // "1" keeps all tasks, "2" keeps only tasks whose person is working, "3" keeps the rest;
        // any other value yields an empty list and all labels show zero.
        switch ((String) getModel().getValue("radiogroupfield")) {
            case "1":
                return tasks;
            case "2":
                return doFitlerByWorkStatus(tasks);
            case "3":
                // Mutates the queried collection in place, removing the same instances the
                // working-status filter returned.
                tasks.removeAll(doFitlerByWorkStatus(tasks));
                return tasks;
            default:
                return new ArrayList<DynamicObject>();
        }
    }

    private List<DynamicObject> doFitlerByWorkStatus(DynamicObjectCollection tasks){
        List<DynamicObject> filterTask = new ArrayList<>();
        // "-1" means all groups: tasks are bucketed by their group id and checked against that
        // group's own calendar, since work status is looked up per group.
        if (StringUtils.equals("-1",getGroupId())){
            DynamicObjectCollection groups = CommonQueryHelper.getAllGroupBySscId(getSscId(),getUserId());
            Map<String,List<DynamicObject>>  tasksMapByGroupId = tasks.stream().collect(Collectors.groupingBy(dy -> dy.getString("usergroup.id")));
            if (!CollectionUtils.isEmpty(groups)){
                for (DynamicObject group:groups){
                    Map<Long,Boolean> workStatusMapOfGroudId = SscWorkCalendarApi.isPersonsWork(getSscId().toString(),group.getString("id"));
                    // Groups with no calendar data or no tasks contribute nothing, and tasks whose
                    // group is not in the fetched list are dropped entirely.
                    if (CollectionUtils.isEmpty(workStatusMapOfGroudId) ||  CollectionUtils.isEmpty(tasksMapByGroupId.get(group.getString("id")))){
                        continue;
                    }
                    // A person absent from the map or mapped to false is excluded;
                    // Boolean.TRUE.equals avoids unboxing a null.
                    List<DynamicObject> taskOfGroudId = tasksMapByGroupId.get(group.getString("id")).stream().filter(task -> Boolean.TRUE.equals(workStatusMapOfGroudId.get(task.getLong("personid")))).collect(Collectors.toList());
                    filterTask.addAll(taskOfGroudId);
                }
            }
        }else{
            Map<Long,Boolean> workStatusMapOfGroudId = SscWorkCalendarApi.isPersonsWork(getSscId().toString(),getGroupId());
            // With no calendar data for the group, the result stays empty rather than keeping all
            // tasks.
            if (!CollectionUtils.isEmpty(workStatusMapOfGroudId)){
                filterTask =tasks.stream().filter(task -> Boolean.TRUE.equals(workStatusMapOfGroudId.get(task.getLong("personid")))).collect(Collectors.toList());
            }

        }
        return filterTask;
    }

    private void initAverageTaskLabel(List<DynamicObject> toDoTasks) {
        // Counts distinct person ids, matching the dealer label below.
        long TaskDealerNumber = toDoTasks.stream().map(dy -> dy.getLong("personid")).distinct().count();
        BigDecimal average;
        // Guards the division; no tasks gives 0.0.
        if (TaskDealerNumber == 0) {
            if (toDoTasks.size() == 0) {
                average = new BigDecimal("0.0");
            } else {
                average = new BigDecimal("-1.0");
            }
        } else {
            // Floors to one decimal, e.g. 7 tasks over 3 dealers gives 2.3, not 2.4.
            average = new BigDecimal(toDoTasks.size()).divide(new BigDecimal(TaskDealerNumber), 1, RoundingMode.FLOOR);
        }
        Label taskNumberLabel = (Label) this.getView().getControl("average_task_number");
        taskNumberLabel.setText(String.valueOf(average));
    }

    private void initTaskDealerNumberLabel(List<DynamicObject> toDoTasks) {
        long TaskDealerNumber = toDoTasks.stream().map(dy -> dy.getLong("personid")).distinct().count();
        Label taskNumberLabel = (Label) this.getView().getControl("dealer_number");
        taskNumberLabel.setText(String.valueOf(TaskDealerNumber));
    }

    private void initTaskLabel(List<DynamicObject> toDoTasks) {
        int taskNumer = CollectionUtils.isEmpty(toDoTasks) ? 0 : toDoTasks.size();
        Label taskNumberLabel = (Label) this.getView().getControl("task_number");
        taskNumberLabel.setText(String.valueOf(taskNumer));
        // Written only on first load, so later radio changes update the label but not the cached
        // value.
        if (getPageCache().get("CACHE_SHARE_VALUE") == null) {
            getPageCache().put("CACHE_SHARE_VALUE", taskNumer + "");
        }
    }

    private DynamicObjectCollection getToDoTasks() {
        QFilter userFilter = userFilter(getSscId(), getGroupId());
        // Pool type "1" selects pending tasks; only id, person and group are fetched because the
        // labels need nothing else.
        QFilter statusFilter = new QFilter("pooltype", "=", "1");
        //不包含质检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        return QueryServiceHelper.query("task_task", "id,personid,usergroup.id", new QFilter[]{userFilter, statusFilter,notQuaCheckTask});
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("button_detail", key)) {
            jumpToToDoTaskDetailPage();
        }
    }


    private void jumpToToDoTaskDetailPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_todotask_detail_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(ResManager.loadKDString("待处理任务分布", "SscToDoTaskCardFormPlugin_1", "ssc-task-mobile"));
        parameter.setCustomParam("sharecenter", getSscId().toString());
        // Forwards the unchanged parameters so the detail page covers the same center and group
        // scope.
        parameter.setCustomParam("usergroup", getGroupId());
        this.getView().showForm(parameter);
    }

    private String getGroupId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("usergroup");
    }

    private Long getSscId() {
        // Falls back to -1 when the sharecenter parameter is blank; a non-numeric value throws
        // NumberFormatException.
        Long sscId = -1l;
        if (StringUtils.isNotBlank((CharSequence) this.getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
    }

    protected Long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    private static QFilter userFilter(Long sscId, String userGroupId) {
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        // The group condition is added only for a real group id; blank or "-1" keeps the whole
        // center.
        if (!StringUtils.isBlank(userGroupId) && !"-1".equals(userGroupId)) {
            return userFilter.and("usergroup.id", "=", Long.parseLong(userGroupId));
        }
        return userFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Only the radio group triggers a reload; other field changes are ignored.
        if ("radiogroupfield".equals(keyName)) {
            initialTaskData();
        }
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        // Base parameters are filled first, then title and content are set, overwriting any same
        // keys.
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.ToDoTaskCard.getCaption());
        // The same formatted text is used for both the content and cellContent entries.
        String content = getShareContent(ResManager.loadKDString("当前待处理：%s", "SscToDoTaskCardFormPlugin_2", "ssc-task-mobile"));
        args.put("content", content);
        args.put("cellContent", content);
    }
}
