/*
 * Builds a mobile summary of workload efficiency per user group for one shared service center over
 * one calendar month. afterBindData checks the sharecenter parameter and calls
 * refreshGroupEfficiencyList, which also runs again whenever the date field changes. That method
 * picks the groups, queries the month's completed task history, sums task coefficients and
 * distinct people per group, then fills the grid through createRows and the summary labels. A row
 * click opens a floating per-user page and passes on the group, the center name that the refresh
 * cached in the page cache, and the selected date.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.TeamLeaderApi;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.utils.CommonUtils;

public class SscEfficiencyGroupMobFormPlugin extends SscCardTemplatePlugin implements RowClickEventListener {

	private static final String ALGO_KEY = SscEfficiencyGroupMobFormPlugin.class.getName();

	/**
	 * 分录标识
	 */
	public static final String KEY_ENTRY = "entryentity";
	/**
	 * Key of the container around the group list; it is hidden when no groups are found and shown
	 * again after createRows fills the grid.
	 */
	public static final String KEY_LISTFP = "listfp";

	/**
	 * 选择时间标识
	 */
	public static final String KEY_SELECTED_DATE = "datefield";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the date field triggers a refresh; other property changes are left to the parent
		// plugin.
		if (KEY_SELECTED_DATE.equals(e.getProperty().getName())) {
			// 切换时间后刷新页面
			refreshGroupEfficiencyList();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AbstractGrid expenseGrid = this.getView().getControl(KEY_ENTRY);
		// Without this registration entryRowClick never fires for the group grid.
		expenseGrid.addRowClickListener(this);
	}

	/**
	 * 单击分组明细 详细页
	 *
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRY);
		// The row index maps straight into the entry collection because createRows writes rows in
		// the same sorted order it displays.
		DynamicObject curRow = entryEntity.get(row);

		String userGroupId = curRow.getString("usergroupid");
		String userGroupName = curRow.getString("usergroupname");
		// The center name comes from the page cache written by refreshGroupEfficiencyList, so it
		// is present only after a refresh got past the empty-group return.
		String sscName = this.getPageCache().get("sscName");
		Date selectedDate = (Date) model.getValue(KEY_SELECTED_DATE);

		jumpToUserEfficiencyPage(userGroupId, userGroupName, sscName, selectedDate);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String sscIdStr = (String) this.getView().getFormShowParameter().getCustomParam("sharecenter");
		if (sscIdStr == null) {
			// Checked here because the refresh parses this parameter with Long.parseLong, which
			// cannot take null.
			throw new KDBizException(ResManager.loadKDString("未指定共享中心。", "SscEfficiencyGroupMobFormPlugin_0", "ssc-task-mobile"));
		}
		refreshGroupEfficiencyList();
	}

	/**
	 * 刷新分组效能列表
	 */
	private void refreshGroupEfficiencyList() {
		IFormView view = this.getView();
		Long sscId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("sharecenter"));
		String userGroupId = (String) view.getFormShowParameter().getCustomParam("usergroup");
		String singleGroupName = null;
		// 查询出用户组
		DynamicObjectCollection groups;
		// A null, empty or "-1" usergroup parameter means all groups; userFilter treats these
		// three values the same way.
		if (userGroupId == null || "".equals(userGroupId) || "-1".equals(userGroupId)) {
			long userId = Long.parseLong(RequestContext.get().getUserId());
			QFilter qFilter = new QFilter("createorg", "=", sscId);
			// Admins see every group of the center; other users only see groups listing them as
			// members, and only as team leader when the team-leader option is on for the center.
			boolean isAdmin = TeamLeaderApi.isAdminRole(String.valueOf(sscId), userId, "HXLFBW8ZGNH");
			if (!isAdmin) {//组长
				qFilter.and("entryentity.userfield", "=", userId);
				if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
					qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
				}
			}
			groups = QueryServiceHelper.query("task_usergroup", "id,number,name", new QFilter[]{qFilter});
		} else {
			DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,number,name", new QFilter[]{
					new QFilter("id", "=", Long.valueOf(userGroupId))});
			groups = new DynamicObjectCollection();
			groups.add(group);
			singleGroupName = group.getString("name");
		}

		// With no groups, the list is hidden and the totals show 0.0, 0.0 and 0, skipping all task
		// queries.
		if (groups.size() == 0) {
			view.setVisible(false, KEY_LISTFP);
			BigDecimal zero = new BigDecimal("0.0");
			((Label) view.getControl("efficiency")).setText(zero.toString());
			((Label) view.getControl("taskcount")).setText(zero.toString());
			((Label) view.getControl("peoplecount")).setText("0");
			return;
		}
		// 查询效能
		// A cleared date field means the current month, the field's default.
		Date date = (Date) getModel().getValue(KEY_SELECTED_DATE);
		// The date is converted in the system default zone, so the month boundaries follow server
		// time.
		LocalDate selectedDate = (date == null ? new Date() : date).toInstant()
				.atZone(ZoneId.systemDefault()).toLocalDate();
		// The range is half-open: a date on the 17th of a 30-day month gives the 1st as begin and
		// the 1st of the next month as the exclusive end, so the whole last day is included.
		Date beginQueryDate = CommonUtils.localDate2Date(selectedDate.with(TemporalAdjusters.firstDayOfMonth()));
		Date endQueryDate = CommonUtils
				.localDate2Date(selectedDate.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1));

		// userFilter narrows tasks to the center and, when one group was requested, to that group;
		// the remaining conditions keep pool type "2", non-quality-check tasks and the selected
		// month.
		QFilter filters = userFilter(sscId, userGroupId).and("pooltype", "=", "2")
				.and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK)
				.and("completetime", ">=", beginQueryDate).and("completetime", "<", endQueryDate);

		// id,personid,usergroup.id,coefficient,completetime
		DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id,personid,usergroup.id,coefficient,completetime", filters.toArray());
		// 通过用户组 将任务分组
		Map<Long, List<DynamicObject>> taskGroupByUserGroup = tasks.stream().collect(Collectors.groupingBy(e -> e.getLong("usergroup.id")));

		ArrayList<EfficiencyModel> entryList = new ArrayList<>();

		// Scale 1 makes groups without tasks display "0.0" like the computed values.
		BigDecimal zero = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
		//分组计算 team的整体任务量
		BigDecimal totalTaskCount = BigDecimal.ZERO;
		// 将用户id 放入集合， 去重处理
		HashSet<Long> totalPeopleSet = new HashSet<>();

		for (DynamicObject group : groups) {
			long usergroup = group.getLong("id");
			// 取出某个组的任务
			List<DynamicObject> taskOfOneGroup = taskGroupByUserGroup.get(usergroup);
			// Groups with no completed tasks still get a row, with zero workload and zero people.
			if (taskOfOneGroup == null) {
				entryList.add(new EfficiencyModel(group.getLong("id"), group.getString("name"), zero, zero, 0));
				continue;
			}

			// 某个组的任务量求和
			BigDecimal taskCount = BigDecimal.ZERO;
			for (DynamicObject task : taskOfOneGroup) {
				BigDecimal curTask = task.getBigDecimal("coefficient");
				// A coefficient of zero or below counts as one task: coefficients 2.5, 0 and 1 sum
				// to 4.5.
				if (curTask.compareTo(BigDecimal.ZERO) <= 0) {
					curTask = BigDecimal.ONE;
				}
				taskCount = taskCount.add(curTask);
			}
			//加入总任务量统计
			totalTaskCount = totalTaskCount.add(taskCount);

			// 某个组人员统计(userId)并去重
			Set<Long> userOfOneGroup = taskOfOneGroup.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))).keySet();
			//加入总人数统计(userId)并 去重
			totalPeopleSet.addAll(userOfOneGroup);
			int peopleCount = userOfOneGroup.size();
			//计算效能：效能 = 任务量/人数
			BigDecimal efficiencyOfOneGroup = taskCount.divide(new BigDecimal(peopleCount), 1, RoundingMode.HALF_UP);
			entryList.add(new EfficiencyModel(group.getLong("id"), group.getString("name"), taskCount.setScale(1, RoundingMode.HALF_UP), efficiencyOfOneGroup, peopleCount));
		}

		// 根据效能由高到低排序
		entryList.sort((a, b) -> b.getEfficiency().compareTo(a.getEfficiency()));
		// The sort is stable, so groups with equal efficiency keep their query order in the grid.
		createRows(entryList);

		//计算总的效能
		int totalPeopleCount = totalPeopleSet.size();
		// The guard covers the case where every group had no tasks, which leaves the people set
		// empty.
		BigDecimal totalEfficiency = totalPeopleCount > 0 ? totalTaskCount.divide(new BigDecimal(totalPeopleCount), 1, RoundingMode.HALF_UP) : new BigDecimal("0.0");
		((Label) view.getControl("efficiency")).setText(totalEfficiency.toString());
		((Label) view.getControl("taskcount")).setText(totalTaskCount.setScale(1, RoundingMode.HALF_UP).toString());
		((Label) view.getControl("peoplecount")).setText(totalPeopleCount + "");
		String name = CommonQueryHelper.getNameById("bos_org", sscId);
		// Cached so that entryRowClick can pass the center name to the per-user page.
		getPageCache().put("sscName", name);
		((Label) view.getControl("sscentername")).setText(name);
		// singleGroupName is set only when a specific group was requested, so the all-groups label
		// shows otherwise.
		if (singleGroupName == null) {
			((Label) view.getControl("usergrouplabel")).setText(ResManager.loadKDString("全部用户组", "SscEfficiencyGroupMobFormPlugin_1", "ssc-task-mobile"));
		} else {
			((Label) view.getControl("usergrouplabel")).setText(singleGroupName);
		}
	}

	/**
	 * 将数据插入到组效能表
	 *
	 * @param entryList 组数据
	 */
	private void createRows(ArrayList<EfficiencyModel> entryList) {
		IDataModel model = this.getModel();
		// Clearing first stops a date change from appending rows to the previous month's list.
		model.deleteEntryData(KEY_ENTRY);
		// Values are written with setValueFast between beginInit and endInit, which skips change
		// events, so updateView is needed afterwards to send the rows to the client.
		model.beginInit();
		int size = entryList.size();
		model.batchCreateNewEntryRow(KEY_ENTRY, size);
		// entryModel赋值
		DynamicObjectCollection efficiencyEntryEntity = model.getEntryEntity(KEY_ENTRY);
		DynamicProperty userGroupId = efficiencyEntryEntity.getDynamicObjectType().getProperty("usergroupid");
		DynamicProperty userGroupName = efficiencyEntryEntity.getDynamicObjectType().getProperty("usergroupname");
		DynamicProperty taskAndPeople = efficiencyEntryEntity.getDynamicObjectType().getProperty("taskpeople");
		DynamicProperty effciencyOfGroup = efficiencyEntryEntity.getDynamicObjectType().getProperty("effciencyofgroup");

		for (int i = 0; i < size; i++) {
			EfficiencyModel efficiencyModel = entryList.get(i);
			DynamicObject entry = efficiencyEntryEntity.get(i);
			userGroupId.setValueFast(entry, efficiencyModel.getGroupId());
			userGroupName.setValueFast(entry, efficiencyModel.getGroupName());
			// Shows workload and head count together, for example "4.5/2".
			taskAndPeople.setValueFast(entry, efficiencyModel.getTaskOfGroup() + "/" + efficiencyModel.getPeopleCount());
			effciencyOfGroup.setValueFast(entry, efficiencyModel.getEfficiency());
		}
		model.endInit();
		IFormView view = this.getView();
		getView().updateView(KEY_ENTRY);
		view.setVisible(true, KEY_LISTFP);
	}

	private void jumpToUserEfficiencyPage(String userGroupId, String userGroupName, String sscName, Date selectedDate) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		// 切换页面
		parameter.setFormId("ssc_effic_user_m");
		parameter.getOpenStyle().setShowType(ShowType.Floating);

		parameter.setCaption(ResManager.loadKDString("人均效能分布", "SscEfficiencyGroupMobFormPlugin_2", "ssc-task-mobile"));

		// The center id is forwarded unchanged as the original string parameter.
		parameter.setCustomParam("sharecenter", this.getView().getFormShowParameter().getCustomParam(("sharecenter")));
		parameter.setCustomParam("usergroup", userGroupId);
		// 共享中心名字与用户组名字
		parameter.setCustomParam("sscName", sscName);
		parameter.setCustomParam("userGroupName", userGroupName);
		parameter.setCustomParam("selectedDate", selectedDate);
		this.getView().showForm(parameter);
	}

	/**
	 * Builds the task-history filter used by refreshGroupEfficiencyList; it always limits by
	 * center and adds a group id only for a specific group value.
	 */
	private static QFilter userFilter(Long sscid, String usergroup) {
		QFilter userFilter = new QFilter("sscid", "=", sscid);
		if (usergroup == null || "".equals(usergroup) || "-1".equals(usergroup)) {
			return userFilter;
		} else {
			return userFilter.and("usergroup.id", "=", Long.valueOf(usergroup));
		}
	}

}
