/*
 * Builds a mobile card page of pending tasks for one shared service center and either one user
 * group or all groups, both read from the form's custom parameters "sharecenter" and "usergroup".
 * After binding, it fills the header labels, the task, handler and average summary, and then a
 * card list grouped by user group. Selecting a tab regroups the same query by org or bill type.
 * Each list build runs its own query on task_task, adds zero-count rows for groups, orgs or bill
 * types that have no tasks, and sorts the rows by task count. Clicking a row on the user-group tab
 * opens the per-user detail form with the same center and the clicked group.
 */
package kd.ssc.task.mobile.formplugin.workload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.OrgRelationQueryHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;

/**
 * <b>待办任务用户组分析表单插件</b><br/>
 * */
public class SscToDoTaskGroupDetailCardFormPlugin extends AbstractMobFormPlugin implements TabSelectListener, RowClickEventListener{

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		Tab tab = this.getControl("tabap");
		if(tab != null){
			tab.addTabSelectListener(this);
		}
		CardEntry entryentity = this.getControl("entryentity");
		entryentity.addRowClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e){
		// Labels and summary come first, then the list is built with the user-group grouping;
		// entryRowClick reacts only while the tab control reports tab_usergroup as the current
		// tab.
		super.afterBindData(e);
		initialPermPanel();
		initialTaskPanel();
		initialTaskList("tab_usergroup");
	}

	private void initialPermPanel(){
		Label sscLabel = this.getControl("label_ssc");
		sscLabel.setText(CommonQueryHelper.getNameById("bos_org", getSscId()));
		Label groupLabel = this.getControl("label_group");
		// -1 is the sentinel for all groups, the same value userFilter treats as "no group
		// condition".
		if (getGroupId() == -1L) {
			groupLabel.setText(ResManager.loadKDString("全部用户组", "SscToDoTaskGroupDetailCardFormPlugin_0",
					"ssc-task-mobile", new Object[0]));
		}
		else
		{
			groupLabel.setText(CommonQueryHelper.getNameById("task_usergroup", getGroupId()));
		}
	}

	private void initialTaskPanel(){
		// One query result feeds all three summary labels, so the count, handler number and
		// average always agree.
		DynamicObjectCollection toDoTasks = getToDoTasks();
		initTaskLabel(toDoTasks);
		initTaskDealerNumberLabel(toDoTasks);
		initAverageTaskLabel(toDoTasks);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent){
		initialTaskList(tabSelectEvent.getTabKey());
	}

	private void initialTaskList(String type){
		// The task list is queried again on every call, so switching tabs always shows current
		// data. A tab key not matched below leaves the list as it was.
		DynamicObjectCollection toDoTasks = getToDoTasks();
		switch (type) {
		case "tab_usergroup":
			Map<String, List<DynamicObject>> tasksMapByGroupId = toDoTasks.stream().collect(Collectors.groupingBy(dy -> {
				return dy.getString("usergroup.id");
			}));
			initialListData(type, tasksMapByGroupId);
			break;
		case "tab_org":
			Map<String, List<DynamicObject>> tasksMapByOrg = toDoTasks.stream().collect(Collectors.groupingBy(dy -> {
				return dy.getString("orgid.id");
			}));
			initialListData(type, tasksMapByOrg);
			break;
		case "tab_business_doc":
			Map<String, List<DynamicObject>> tasksMapByBillType = toDoTasks.stream().collect(Collectors.groupingBy(dy -> {
				return dy.getString("billtype.id");
			}));
			initialListData(type, tasksMapByBillType);
			break;
		default:
			break;
		}
	}

	private void initialListData(String type, Map<String, List<DynamicObject>> tasksMapByGroupId){
		// Grouped tasks become row maps, then the row maps are written into the card entry.
		List<Map<String, Object>> listDataParameterMap = translateTasksToListDataParameters(tasksMapByGroupId, type);
		fillDataIntoList(listDataParameterMap);
	}

	private void fillDataIntoList(List<Map<String, Object>> listDataParameterMap){
		// With no rows the entry is hidden and the method returns before touching the model.
		if (CollectionUtils.isEmpty(listDataParameterMap)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
			return;
		}
		this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
		IDataModel model = this.getModel();
		// Old rows are removed first so that the new rows, created below, occupy indexes 0 to
		// size-1 and match list positions one to one.
		model.deleteEntryData("entryentity");
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		// Scrolls the card list back to the top so a new grouping is shown from its first row.
		clientViewProxy.invokeControlMethod("entryentity", "setCardScrollBartoTop", new Object[]{Boolean.TRUE});
		// Rows are filled with setValueFast between beginInit and endInit, and updateView then
		// pushes the whole entry to the client.
		model.beginInit();
		int size = listDataParameterMap.size();
		model.batchCreateNewEntryRow("entryentity", size);
		DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
		DynamicProperty typeName = dynamicObjects.getDynamicObjectType().getProperty("type_name");
		DynamicProperty averageTaskNumber = dynamicObjects.getDynamicObjectType().getProperty("average_task_number");
		DynamicProperty taskNumber = dynamicObjects.getDynamicObjectType().getProperty("task_number");
		DynamicProperty tabType = dynamicObjects.getDynamicObjectType().getProperty("tab_type");
		DynamicProperty groupId = dynamicObjects.getDynamicObjectType().getProperty("groupid");
		// Row i takes list element i, so the sort done in translateTasksToListDataParameters is
		// the display order.
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = listDataParameterMap.get(i);
			DynamicObject entry = dynamicObjects.get(i);
			typeName.setValueFast(entry, map.get("type_name"));
			averageTaskNumber.setValueFast(entry, map.get("average_task_number"));
			taskNumber.setValueFast(entry, map.get("task_number"));
			tabType.setValueFast(entry, map.get("tab_type"));
			groupId.setValueFast(entry, map.get("groupid"));
		}
		model.endInit();
		this.getView().updateView("entryentity");
	}

	private List<Map<String, Object>> translateTasksToListDataParameters(Map<String, List<DynamicObject>> tasksMapByGroupId, String type){
		// Each group becomes one row map. Its name comes from the group's first task, and groups
		// from groupingBy are never empty, so get(0) is safe here. tab_type is "1", "2" or "3" for
		// user group, org or bill type, and only user-group rows carry groupid, which the row
		// click needs. With an empty map only the zero rows are returned, without sorting.
		List<Map<String, Object>> parameterList = new ArrayList<>(tasksMapByGroupId.size());
		if (CollectionUtils.isEmpty(tasksMapByGroupId)) {
			fillDataWhichIsZero(parameterList, tasksMapByGroupId, type);
			return parameterList; }
		for (Map.Entry<String, List<DynamicObject>> entry : tasksMapByGroupId.entrySet()) {
			Map<String, Object> parameterMap = new HashMap<>();
			switch (type) {
			case "tab_usergroup":
				parameterMap.put("type_name", entry.getValue().get(0).getString("usergroup.name"));
				parameterMap.put("tab_type", "1");
				parameterMap.put("groupid", entry.getValue().get(0).getString("usergroup.id"));
				break;
			case "tab_org":
				parameterMap.put("type_name", entry.getValue().get(0).getString("orgid.name"));
				parameterMap.put("tab_type", "2");
				break;
			case "tab_business_doc":
				parameterMap.put("type_name", entry.getValue().get(0).getString("billtype.name"));
				parameterMap.put("tab_type", "3");
				break;
			default:
				break;
			}
			parameterMap.put("average_task_number", getAverageTaskNumber(entry.getValue()));
			parameterMap.put("task_number", entry.getValue().size());
			parameterList.add(parameterMap);
		} 
		
		fillDataWhichIsZero(parameterList, tasksMapByGroupId, type);
		// Sorts by task count, highest first, so counts 5, 0 and 2 display as 5, 2, 0. Counts are
		// non-negative list sizes, so the subtraction cannot overflow.
		parameterList.sort((map1, map2) -> {
			return (Integer)map2.get("task_number") - (Integer)map1.get("task_number");
		});
		return parameterList;
	}

	private void fillDataWhichIsZero(List<Map<String, Object>> parameterList, Map<String, List<DynamicObject>> tasksMapByGroupId, String type){
		// Adds rows with count 0 and average 0.0 for every candidate whose id is not a key of the
		// task map. Ids are compared as strings, matching the getString keys used for grouping.
		switch (type) {
		case "tab_usergroup":
			// For all groups, the candidates are the groups that CommonQueryHelper returns for
			// this center and the current user.
			if (getGroupId() == -1L) {
				DynamicObjectCollection allGroupBySscId = CommonQueryHelper.getAllGroupBySscId(getSscId(),getUserId());
				Set<String> groupIdsWhichNotEmpty = tasksMapByGroupId.keySet();
				List<DynamicObject> groupIdsWhichIsEmpty = allGroupBySscId.stream()
						.filter(dy -> !groupIdsWhichNotEmpty.contains(dy.getString("id")))
						.collect(Collectors.toList());
				for (DynamicObject dynamicObject : groupIdsWhichIsEmpty) {
					Map<String, Object> parameterMap = new HashMap<>();
					parameterMap.put("type_name", dynamicObject.getString("name"));
					parameterMap.put("tab_type", "1");
					parameterMap.put("groupid", dynamicObject.getString("id"));
					parameterMap.put("average_task_number", 0.0D);
					parameterMap.put("task_number", 0);
					parameterList.add(parameterMap);
				}
			} else if (CollectionUtils.isEmpty(parameterList)){
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_usergroup", "id,number,name", (new QFilter("id", "=", getGroupId())).toArray());
				Map<String, Object> parameterMap = new HashMap<>();
				parameterMap.put("type_name", dynamicObject.getString("name"));
				parameterMap.put("tab_type", "1");
				parameterMap.put("groupid", dynamicObject.getString("id"));
				parameterMap.put("average_task_number", 0.0D);
				parameterMap.put("task_number", 0);
				parameterList.add(parameterMap);
			}

			break;
		case "tab_org":
			Set<String> orgIdsWhichNotEmpty = tasksMapByGroupId.keySet();
			// Org candidates are the orgs that OrgRelationQueryHelper lists for this center,
			// queried for their names.
			List<Long> allToOrg = OrgRelationQueryHelper.getFromOrgList(getSscId());
			DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", (new QFilter("id", "in", allToOrg)).toArray());
			List<DynamicObject> orgIdsWhichIsEmpty = orgs.stream().filter(dy -> {
				return !orgIdsWhichNotEmpty.contains(dy.getString("id"));
			}).collect(Collectors.toList());
			for (DynamicObject dynamicObject : orgIdsWhichIsEmpty) {
				Map<String, Object> parameterMap = new HashMap<>();
				parameterMap.put("type_name", dynamicObject.getString("name"));
				parameterMap.put("tab_type", "2");
				parameterMap.put("average_task_number", 0.0D);
				parameterMap.put("task_number", 0);
				parameterList.add(parameterMap);
			}
			break;
		case "tab_business_doc":
			// Bill-type candidates are the task_taskbill records whose ssccenter is this center.
			DynamicObjectCollection taskBills = QueryServiceHelper.query("task_taskbill", "id,number,name", (new QFilter("ssccenter", "=", getSscId())).toArray());
			Set<String> billIdsWhichNotEmpty = tasksMapByGroupId.keySet();
			List<DynamicObject> billIdsWhichIsEmpty = taskBills.stream().filter(dy -> {
				return !billIdsWhichNotEmpty.contains(dy.getString("id"));
			}).collect(Collectors.toList());
			for (DynamicObject dynamicObject : billIdsWhichIsEmpty) {
				Map<String, Object> parameterMap = new HashMap<>();
				parameterMap.put("type_name", dynamicObject.getString("name"));
				parameterMap.put("tab_type", "3");
				parameterMap.put("average_task_number", 0.0D);
				parameterMap.put("task_number", 0);
				parameterList.add(parameterMap);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tasks per distinct handler, to one decimal place, rounded half up. For
	 * example, 7 tasks over 3 people gives 2.3. The list passed in always comes from a non-empty
	 * group, so the divisor is at least 1.
	 */
	private String getAverageTaskNumber(List<DynamicObject> tasks){
		long personNum = tasks.stream().map(dy -> {
			return dy.getLong("personid");
		}).distinct().count();
		return (new BigDecimal(tasks.size())).divide(new BigDecimal(personNum), 1, RoundingMode.HALF_UP).toString();
	}

	private DynamicObjectCollection getToDoTasks(){
		// Tasks are limited to this center, to the chosen group unless it is -1, to pooltype "1"
		// and to TaskFilterEnum.NOTQUACHECKTASK. The selected fields cover both the grouping ids
		// and the display names for all three tabs.
		QFilter userFilter = userFilter(getSscId(), getGroupId());
		QFilter statusFilter = new QFilter("pooltype", "=", "1");
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
		return QueryServiceHelper.query("task_task", "id,personid,usergroup.id,usergroup.number,usergroup.name,orgid.id,orgid.name,billtype.id,billtype.name", new QFilter[]{userFilter, statusFilter, notQuaCheckTask});
	}

	@Override
	public void entryRowClick(RowClickEvent evt){
		String key = ((Control)evt.getSource()).getKey();
		// Only user-group rows have a groupid, so clicks on other tabs or other controls are
		// ignored.
		if (!("entryentity".equals(key)) || !("tab_usergroup".equals(((Tab)this.getControl("tabap")).getCurrentTab()))) {return;}
		
		int currIndex = getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject dynamicObject = getModel().getEntryEntity("entryentity").get(currIndex);
		String groupId = dynamicObject.getString("groupid");
		// A blank or "0" groupid shows a tip instead of opening the detail form.
		if (StringUtils.isBlank(groupId) || "0".equals(groupId)) {
			this.getView().showTipNotification(ResManager.loadKDString("找不到该用户组。", "SscToDoTaskGroupDetailCardFormPlugin_3",
					"ssc-task-mobile", new Object[0]));
			return;
		}
		JumpToToDoTaskUserDetailPage(groupId);
	}

	private void JumpToToDoTaskUserDetailPage(String groupId){
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("ssc_todotask_userdetail_m");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCaption(ResManager.loadKDString("待处理任务分布", "SscToDoTaskGroupDetailCardFormPlugin_2",
				"ssc-task-mobile", new Object[0]));
		// Both ids are passed as strings, and the detail form parses them back with
		// Long.parseLong.
		parameter.setCustomParam("sharecenter", getSscId().toString());
		parameter.setCustomParam("usergroup", groupId);
		this.getView().showForm(parameter);
	}

	private void initTaskLabel(List<DynamicObject> toDoTasks){
		int taskNumer = CollectionUtils.isEmpty(toDoTasks) ? 0 : toDoTasks.size();
		Label taskNumberLabel = (Label)this.getView().getControl("label_todo_number");
		taskNumberLabel.setText(String.valueOf(taskNumer));
	}

	private void initAverageTaskLabel(List<DynamicObject> toDoTasks){
		// Distinct personid values count the handlers. For example, 10 tasks over 4 handlers gives
		// 2.5, with one decimal place rounded half up, and an empty list shows 0.0.
		long TaskDealerNumber = toDoTasks.stream().map(dy -> {
			return dy.getLong("personid");
		}).distinct().count();
		BigDecimal average;
		if (TaskDealerNumber == 0L) {
			if (toDoTasks.size() == 0) {
				average = new BigDecimal("0.0");
			} else {
				average = new BigDecimal("-1.0");
			}
		}
		else {
			average = (new BigDecimal(toDoTasks.size())).divide(new BigDecimal(TaskDealerNumber), 1, RoundingMode.HALF_UP);
		}
		Label taskNumberLabel = (Label)this.getView().getControl("label_average_number");
		taskNumberLabel.setText(String.valueOf(average));
	}

	private void initTaskDealerNumberLabel(List<DynamicObject> toDoTasks){
		long TaskDealerNumber = toDoTasks.stream().map(dy -> {
			return dy.getLong("personid");
		}).distinct().count();
		Label taskNumberLabel = (Label)this.getView().getControl("label_dealer_number");
		taskNumberLabel.setText(String.valueOf(TaskDealerNumber));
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
		// Unlike getSscId, this parses "usergroup" with no blank check, so the parameter must hold
		// a number, and -1 means all groups.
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
	
	protected Long getUserId() {
		// The current request user, used to narrow the list of candidate groups in the all-groups
		// case.
		return Long.parseLong(RequestContext.get().getUserId());
	}
}
