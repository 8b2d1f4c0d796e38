/*
 * Shows, for one shared service center and one user group or all groups, each handler with pending
 * tasks, their task count and whether they are on duty. afterBindData runs a single task_task
 * query and passes the same result to the header count and to the list, so the two always agree.
 * The list groups tasks by handler, sorts handlers by count with the highest first, and takes the
 * on-duty flag from SscWorkCalendarApi for the same center and group. The "sharecenter" and
 * "usergroup" parameters come as strings from the group card page, with -1 meaning all groups.
 */
package kd.ssc.task.mobile.formplugin.workload;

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
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;

/**
 * <b>待办任务用户分析表单插件</b><br/>
 * */
public class SscToDoTaskUserDetailFormPlugin extends AbstractMobFormPlugin {

	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		DynamicObjectCollection toDoTasks = getToDoTasks();
		initialPermPanel();
		initialTaskPanel(toDoTasks);
		initialTaskList(toDoTasks);
	}

	private void initialPermPanel(){
		Label sscLabel = this.getControl("label_ssc");
		sscLabel.setText(CommonQueryHelper.getNameById("bos_org", getSscId()));
		Label groupLabel = this.getControl("label_group");
		if (getGroupId() == -1L) {
			groupLabel.setText(ResManager.loadKDString("全部用户组", "SscToDoTaskUserDetailFormPlugin_1",
					"ssc-task-mobile", new Object[0]));
		} else {
			groupLabel.setText(CommonQueryHelper.getNameById("task_usergroup", getGroupId()));
		}
	}

	private void initialTaskPanel(DynamicObjectCollection toDoTasks){
		int taskNumer = CollectionUtils.isEmpty(toDoTasks) ? 0 : toDoTasks.size();
		Label taskNumberLabel = (Label)this.getView().getControl("label_todo_number");
		taskNumberLabel.setText(String.valueOf(taskNumer));
	}

	private void initialTaskList(DynamicObjectCollection toDoTasks){
		// With no tasks the entry is hidden and the model is left untouched.
		if (CollectionUtils.isEmpty(toDoTasks)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
			return;
		}
		this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
		// Tasks are grouped by the handler id string, and each group's first task gives the
		// handler's display name.
		Map<String, List<DynamicObject>> tasksMapByPersonId = toDoTasks.stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("personid.id")));
		List<List<DynamicObject>> tasks = tasksMapByPersonId.values().stream()
				.sorted((o1, o2) -> o2.size() - o1.size()).collect(Collectors.toList());
		// The map is keyed by Long person id. A missing entry or a value other than TRUE is
		// written as "0", meaning not on duty.
		Map<Long, Boolean> workStatusMapOfGroudId = SscWorkCalendarApi.isPersonsWork(getSscId().toString(),
				getGroupId().toString());
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		model.beginInit();
		// Row count equals the number of handler groups and the sorted list holds the same groups,
		// so every created row is filled.
		int size = tasksMapByPersonId.size();
		model.batchCreateNewEntryRow("entryentity", size);
		DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
		DynamicProperty userName = dynamicObjects.getDynamicObjectType().getProperty("user_name");
		DynamicProperty isOnWork = dynamicObjects.getDynamicObjectType().getProperty("is_onwork");
		DynamicProperty taskNumber = dynamicObjects.getDynamicObjectType().getProperty("task_number");
		// i walks the created rows in the sorted order, so row 0 is the handler with the most
		// tasks.
		int i = 0;
		for (List<DynamicObject> objects : tasks) {
			DynamicObject dynamicObject = dynamicObjects.get(i);
			userName.setValueFast(dynamicObject, objects.get(0).getString("personid.name"));
			Boolean isWork = workStatusMapOfGroudId.get(objects.get(0).getLong("personid.id"));
			isOnWork.setValueFast(dynamicObject, Boolean.TRUE.equals(isWork) ? "1" : "0");
			taskNumber.setValueFast(dynamicObject, objects.size());
			i++;
		}
		model.endInit();
		this.getView().updateView("entryentity");
	}

	private DynamicObjectCollection getToDoTasks(){
		// The filters match the group card page's query, so the counts here add up to the total
		// shown there for the same center and group.
		QFilter userFilter = userFilter(getSscId(), getGroupId());
		QFilter statusFilter = new QFilter("pooltype", "=", "1");
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
		return QueryServiceHelper.query("task_task", "id,personid.id,personid.name",
				new QFilter[]{userFilter, statusFilter, notQuaCheckTask});
	}

	private Long getSscId(){
		Long sscId = -1L;
		// A missing or blank "sharecenter" gives -1.
		if (StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"))) {
			sscId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"));
		}
		return sscId;
	}

	private Long getGroupId(){
		return Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("usergroup"));
	}

	private static QFilter userFilter(Long sscId, Long userGroupId){
		QFilter userFilter = new QFilter("sscid", "=", sscId);
		// A null or -1 group id filters by center only.
		if (userGroupId != null && userGroupId != -1L) {
			return userFilter.and("usergroup.id", "=", userGroupId);
		}
		return userFilter;
	}
}
