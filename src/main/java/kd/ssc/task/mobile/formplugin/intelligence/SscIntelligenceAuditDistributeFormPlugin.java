/*
 * Builds a mobile list that ranks every bill type of a share center by its share of auto-processed
 * completed tasks in a chosen date span, and opens a detail page for a tapped row. After
 * afterCreateNewData restores the date span from its JSON parameter, afterBindData queries task
 * history, narrows it to the span by completion time, fills the header panels, then groups the
 * tasks by bill type id. Each group becomes a parameter map holding the name, percent, count text
 * and id. Bill types of the center with no tasks are appended with a -1 percent, and the maps are
 * sorted before being written into the card entry. A row click reads that row's bill id and
 * forwards it, with the share center, user group and date span, to the detail form.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.CommonUtils;

public class SscIntelligenceAuditDistributeFormPlugin extends SscDateSpanCardTemplatePlugin implements RowClickEventListener {
	
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Row clicks on the card entry are routed to entryRowClick.
        CardEntry entryentity = (CardEntry )this.getControl("entryentity");
        entryentity.addRowClickListener(this);
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DateSpanPO dateSpanPO = null;
        // The span is restored from JSON. A blank parameter leaves it null, and that null is still
        // stored.
        String dateSpanStr = (String)this.getView().getFormShowParameter().getCustomParam("dateSpan");
        if (StringUtils.isNotBlank(dateSpanStr)) {
             dateSpanPO = SerializationUtils.fromJsonString(dateSpanStr, DateSpanPO.class);
        }
        this.setDateSpanPO(dateSpanPO);
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DateSpanPO dateSpanPO = getDateSpanPO();
        LocalDate startTime = CommonUtils.date2LocalDate(dateSpanPO.getStartDateSpan());
        LocalDate endTime = CommonUtils.date2LocalDate(dateSpanPO.getEndDateSpan());
        DataSet allCompletedTaskDataSet = getAllCompletedTaskDataSet();
        // Narrows all fetched history to tasks whose completetime lies between the span's start
        // and end dates.
        DataSet completedTaskDataSetofDateSpan = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet, "completetime", startTime, endTime);
        initialPermPanel();
        initialTaskPanel(completedTaskDataSetofDateSpan);
        // Both this step and initialTaskPanel read copies, so the span data set stays readable
        // until it is closed below.
        initialTaskListGroupedByBusinessBill(completedTaskDataSetofDateSpan);
        completedTaskDataSetofDateSpan.close();
        allCompletedTaskDataSet.close();
    }
	
	private void initialTaskListGroupedByBusinessBill(DataSet completedTaskDataSetofDateSpan) {
		// Each task row is keyed by its bill type id as a string. Every group holds at least one
		// task, so the later division by group size never sees zero.
		Map<String,List<DynamicObject>> tasksMapByBillType =ORM.create().toPlainDynamicObjectCollection(completedTaskDataSetofDateSpan.copy()).stream().collect(Collectors.groupingBy(dy -> dy.getString("billtype.id")));
		List<Map<String,Object>> listDataParameterMap = translateTasksToListDataParameters(tasksMapByBillType);
		fillDataIntoList(listDataParameterMap);
	}
	
	private List<Map<String,Object>> translateTasksToListDataParameters(Map<String,List<DynamicObject>> tasksMapByBillType){
		List<Map<String,Object>> parameterList = new ArrayList<>(tasksMapByBillType.size());
		// With no completed tasks, only the empty bill types are listed, and the sort is skipped
		// because all of them carry -1.
		if (CollectionUtils.isEmpty(tasksMapByBillType)) {
			fillDataWhichIsZero(parameterList, tasksMapByBillType);
			return parameterList;
		}
		for (Map.Entry<String, List<DynamicObject>> entry : tasksMapByBillType.entrySet()) {
			List<DynamicObject>allTaskOfBillType = entry.getValue();
			// Counts the tasks of this bill type flagged autoprocess.
			long inteAuditCount = allTaskOfBillType.stream().filter(dy -> dy.getBoolean("autoprocess")).count();
			Map<String,Object> parameterMap = new HashMap<>();
			parameterMap.put("bill_name", entry.getValue().get(0).getString("billtype.name"));
			// The percent is rounded to one decimal, half up, and kept as a BigDecimal so the list
			// can be sorted on it. For example, 1 of 4 gives 25.0, with a count text of "1/4".
			parameterMap.put("inte_audit_percent_entry", new BigDecimal(inteAuditCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskOfBillType.size()),1,RoundingMode.HALF_UP));			
			parameterMap.put("inteaudit_totaltask", inteAuditCount+"/"+allTaskOfBillType.size());
			// The bill type id is carried along so that a row click can open the matching detail
			// page.
			parameterMap.put("billId", entry.getValue().get(0).getString("billtype.id"));
			parameterList.add(parameterMap);
		}
		// Bill types with no completed tasks are appended after the real groups.
		fillDataWhichIsZero(parameterList, tasksMapByBillType);
		// Sorts by percent, highest first, so the -1 placeholders end up last, for example 100.0,
		// 66.7, -1. Collections.sort is stable, but the groups come from a HashMap, so ties
		// between real groups have no fixed order.
		Collections.sort(parameterList, (map1,map2) -> ((BigDecimal)map2.get("inte_audit_percent_entry")).compareTo((BigDecimal)map1.get("inte_audit_percent_entry")));
		return parameterList;
	}
	
	private void initialPermPanel() {
        Label sscLabel = (Label)this.getControl("label_ssc");
        sscLabel.setText(CommonQueryHelper.getNameById("bos_org", this.getSscId()));
        Label groupLabel = (Label)this.getControl("label_group");
        if (this.getGroupId() == -1L) {
            groupLabel.setText(ResManager.loadKDString("全部用户组", "SscIntelligenceAuditDistributeFormPlugin_0", "ssc-task-mobile", new Object[0]));
        } else {
            groupLabel.setText(CommonQueryHelper.getNameById("task_usergroup", this.getGroupId()));
        }
	}

	private void initialTaskPanel(DataSet completedTaskDataSetofDateSpan) {
        DateSpanPO dateSpanPO = getDateSpanPO();
		Label timeLabel = (Label)this.getControl("inte_audit_time");
        timeLabel.setText(dateSpanPO.getSpanTypeDesc());
        int inteAuditTaskCount = completedTaskDataSetofDateSpan.copy().filter("autoprocess = true").count("id", true);
        Label inteAuditTaskCountLabel = (Label)this.getControl("inte_audit_task_count");
        inteAuditTaskCountLabel.setText(String.valueOf(inteAuditTaskCount));
        int allTaskCount = completedTaskDataSetofDateSpan.copy().count("id",true);
        Label allTaskCountLabel = (Label)this.getControl("total_task_count");
        allTaskCountLabel.setText(String.valueOf(allTaskCount));
        BigDecimal currentPercent;
        // With no tasks the percent is zero, which avoids dividing by zero, and it shows as
        // "0.0%".
        if (allTaskCount == 0) {
        	currentPercent = new BigDecimal("0.0000");
        } else {
        	// Ten decimal places are kept before scaling. For example, 2 of 3 gives 0.6666666667,
        	// times 100 rounds to "66.7%".
        	currentPercent = new BigDecimal(inteAuditTaskCount).divide(new BigDecimal(allTaskCount), 10,RoundingMode.HALF_UP);
        }
        Label percentLabel = (Label)this.getControl("inte_audit_percent");
        percentLabel.setText(currentPercent.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
	}
	private Long getSscId() {
        long sscId = -1L;
        // Falls back to -1 when the sharecenter parameter is blank or absent.
        if (StringUtils.isNotBlank((CharSequence)this.getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
	}
	
	@SuppressWarnings("unchecked")
	private void fillDataIntoList(List<Map<String,Object>>listDataParameterMap) {
		// The list is empty only when there are no tasks and the center has no bill types; the
		// card entry is then hidden.
		if (CollectionUtils.isEmpty(listDataParameterMap)) {
			getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
			return;
		}
		getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
		IDataModel model = getModel();
		// Old rows are cleared so a repeated bind does not add duplicates, and the fill runs
		// between beginInit and endInit.
		model.deleteEntryData("entryentity");
		model.beginInit();
		int size = listDataParameterMap.size();
		// One row is created per map, so row i takes map i in the loop below.
		model.batchCreateNewEntryRow("entryentity", size);
		DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
		DynamicProperty billName = dynamicObjects.getDynamicObjectType().getProperty("bill_name");
		DynamicProperty inteAuditPercentEntry = dynamicObjects.getDynamicObjectType().getProperty("inte_audit_percent_entry");
		DynamicProperty inteauditTotaltask = dynamicObjects.getDynamicObjectType().getProperty("inteaudit_totaltask");
		// The map key billId is stored in the row property billid, which entryRowClick reads back.
		DynamicProperty billId = dynamicObjects.getDynamicObjectType().getProperty("billid");
		for (int i = 0; i < size ; i ++) {
			Map<String,Object> map = listDataParameterMap.get(i);
			DynamicObject entry = dynamicObjects.get(i); 
			billName.setValueFast(entry, map.get("bill_name"));
			// The -1 placeholder shows as "-". Any other value gets a percent sign, so 66.7
			// becomes "66.7%".
			inteAuditPercentEntry.setValueFast(entry, ((BigDecimal)map.get("inte_audit_percent_entry")).compareTo(new BigDecimal(-1))==0?"-":map.get("inte_audit_percent_entry")+"%");
			inteauditTotaltask.setValueFast(entry, map.get("inteaudit_totaltask"));
			billId.setValueFast(entry, map.get("billId"));
		}
		model.endInit();
		// Pushes the filled entry to the client.
		getView().updateView("entryentity");
	}

	private Long getGroupId() {
		// usergroup must be present and numeric, otherwise parsing throws.
		return Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("usergroup"));
	}

    private QFilter userFilter(Long sscId, Long userGroupId) {
        QFilter userFilter = new QFilter("sscid", QCP.equals, sscId);
        // The group condition is added only for a real group id. A null or -1 id filters by share
        // center alone.
        if (userGroupId != null && userGroupId != -1L) {
            return userFilter.and("usergroup.id", QCP.equals, userGroupId);
        }
        return userFilter;
    }
	
	@SuppressWarnings("unchecked")
	private void fillDataWhichIsZero(List<Map<String,Object>> parameterList,Map<String,List<DynamicObject>> tasksMapByBillType){
		// Reads every bill type registered for this share center. Those whose id is not among the
		// grouped task keys get a zero row.
		DynamicObjectCollection taskBills = QueryServiceHelper.query("task_taskbill", "id,number,name", new QFilter("ssccenter", QCP.equals, getSscId()).toArray());
		Set<String> billIdsWhichNotEmpty = tasksMapByBillType.keySet();
		// Ids are compared as strings, matching how the task groups were keyed.
		List<DynamicObject> billIdsWhichIsEmpty = taskBills.stream().filter(dy -> !billIdsWhichNotEmpty.contains(dy.getString("id"))).collect(Collectors.toList());
		for(DynamicObject dynamicObject:billIdsWhichIsEmpty) {
			Map<String,Object> parameterMap = new HashMap<>();
			parameterMap.put("bill_name", dynamicObject.getString("name"));
			// -1 marks a bill type without completed tasks, shown as "-"
			parameterMap.put("inte_audit_percent_entry", new BigDecimal(-1));			
			parameterMap.put("inteaudit_totaltask", "0/0");
			parameterMap.put("billId", dynamicObject.getString("id"));
			parameterList.add(parameterMap);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("entryentity".equals(key)) {
        	// The clicked row is taken from the model's current row index for the entry.
        	int currIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dynamicObject  = getModel().getEntryEntity("entryentity").get(currIndex);
            jumpToInteAuditConditionPage(dynamicObject);
        }
		
	}
	
    private void jumpToInteAuditConditionPage(DynamicObject currentClickDynamicObject){
        // The detail form is shown floating. It gets sharecenter, usergroup and dateSpan as this
        // page did, plus the row's billid as billTypeId; the span is sent back as JSON.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_inteaudit_condition_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("sharecenter", this.getSscId().toString());
        parameter.setCustomParam("usergroup", this.getGroupId().toString());
        parameter.setCustomParam("billTypeId", currentClickDynamicObject.getString("billid"));
        parameter.setCustomParam("dateSpan", SerializationUtils.toJsonString(this.getDateSpanPO()));
        this.getView().showForm(parameter);
    }
    
	private DataSet getAllCompletedTaskDataSet() {
		// Selects task history rows with pooltype "2" whose qualitysamplelibrary equals
		// TaskFilterEnum.NOTQUACHECKTASK, limited by share center and user group, with no
		// ordering.
		return QueryServiceHelper.queryDataSet("MobileTaskBusinessDataHelper_average", "task_taskhistory", "id,pooltype,costwaittime,autoprocess,createTime,completetime,personid,billtype.id,billtype.name", new QFilter[]{new QFilter("pooltype", QCP.equals, "2"), (new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK)), userFilter(this.getSscId(), this.getGroupId())}, (String)null);
	}

}
