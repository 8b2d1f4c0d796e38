/*
 * Builds a mobile page that shows, for one bill type and a chosen date span, how many completed
 * shared-service tasks were processed automatically, along with the distribution rules tied to the
 * center's robot user group. Its inputs come from custom show parameters: a JSON date span, the
 * share center id, the user group id and the bill type id. afterCreateNewData has to store the
 * date span before afterBindData runs. afterBindData queries task history once, narrows it to the
 * span by completion time and hands the result to each panel builder in turn. Both data sets are
 * closed once every panel is filled.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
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

public class SscIntelligenceAuditConditionFormPlugin extends SscDateSpanCardTemplatePlugin {

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DateSpanPO dateSpanPO = null;
        // The date span arrives as JSON. When the parameter is blank, the span stays null and is
        // still stored.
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
        // All matching task history is fetched first, then narrowed to tasks whose completetime
        // falls between the span's start and end dates.
        DataSet allCompletedTaskDataSet = getAllCompletedTaskDataSet();
        DataSet completedTaskDataSetofDateSpan = SscIntelligenceAuditPercentDataHelper.getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet, "completetime", startTime, endTime);
        // Order matters here. initialTaskPanel reads only copies of the span data set, while
        // initialTaskConditionList filters the data set itself, so it runs last.
        initialPermPanel();
        initialTaskPanel(completedTaskDataSetofDateSpan);
        initialTaskConditionList(completedTaskDataSetofDateSpan);
        // Both data sets are released here, after every panel has read them.
        completedTaskDataSetofDateSpan.close();
        allCompletedTaskDataSet.close();
    }

	@SuppressWarnings("unchecked")
	private void initialTaskConditionList(DataSet completedTaskDataSetofDateSpan) {
		// billTypeId must be a numeric string. A missing or blank value makes Long.parseLong throw
		// NumberFormatException.
		long billTypeId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("billTypeId"));
		Map<String,Object> params = new HashMap<>();
		params.put("billTypeId", billTypeId);
		// The filter expression names billTypeId, which is bound from params. The matching rows
		// become plain objects for the bill panel.
		DynamicObjectCollection completedDynamicObjectsOfBillId = ORM.create().toPlainDynamicObjectCollection(completedTaskDataSetofDateSpan.filter("billtype.id = billTypeId",params));
		fillBusinessBillPanel(completedDynamicObjectsOfBillId);
		// the robot user group of the shared service center
		QFilter sscIdfilter = new QFilter("createorg", QCP.equals, getSscId());
		// Looks up the user group numbered "robots" that this share center created; queryOne reads
		// at most one row.
		QFilter groupNumberfilter = new QFilter("number", QCP.equals, "robots");
		DynamicObject robotGroup = QueryServiceHelper.queryOne("task_usergroup", "id", new QFilter[]{sscIdfilter,groupNumberfilter});
		// Without such a group there are no robot rules to show, so the list is hidden and the
		// rule query never runs.
		if (robotGroup == null) {
			getView().setVisible(Boolean.FALSE,new String[]{"entryentity"});
			return;
		}
		getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
		QFilter sscIdFilter = new QFilter("ssccenter", QCP.equals, getSscId());
		QFilter groupIdFilter = new QFilter("entryentity1.usergroup", QCP.equals, robotGroup.getLong("id"));
		// Reads the distribution rules of this center that reference the robot group, together
		// with their entry fields.
		DynamicObjectCollection disruleList = QueryServiceHelper.query("task_disrule", "id,tasktype.name,entryentity.billtype,entryentity.filterrule,entryentity.fremark", new QFilter[]{sscIdFilter,groupIdFilter});
		// Keeps only rows whose entry bill type equals the requested one, compared as long values.
		List<DynamicObject> disruleListOfCurrentBillType =  disruleList.stream().filter(dy-> dy.getLong("entryentity.billtype") == billTypeId).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(disruleListOfCurrentBillType)) {
			getView().setVisible(Boolean.TRUE, new String[]{"entryentity"});
			IDataModel model = getModel();
			// Old rows are removed first so that repeated binds do not add duplicates. beginInit
			// and endInit wrap the fill so the writes happen in initialization mode.
			model.deleteEntryData("entryentity");
			model.beginInit();
			int size = disruleListOfCurrentBillType.size();
			// One row is created per matching rule, so row i receives rule i in the loop below.
			model.batchCreateNewEntryRow("entryentity", size);
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
			DynamicProperty taskType = dynamicObjects.getDynamicObjectType().getProperty("tasktype");
			DynamicProperty condition = dynamicObjects.getDynamicObjectType().getProperty("condition");
			DynamicProperty remark = dynamicObjects.getDynamicObjectType().getProperty("fremark");
			for (int i = 0; i < size ; i ++) {
				DynamicObject disrule = disruleListOfCurrentBillType.get(i);
				DynamicObject dynamicObject = dynamicObjects.get(i);
				// setValueFast writes straight into the row; updateView afterwards pushes the
				// whole entry to the client.
				taskType.setValueFast(dynamicObject, disrule.getString("tasktype.name"));
				condition.setValueFast(dynamicObject, disrule.get("entryentity.filterrule"));
				remark.setValueFast(dynamicObject, disrule.get("entryentity.fremark"));
			}
			model.endInit();
			getView().updateView("entryentity");	
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
		}
	}

	private void fillBusinessBillPanel(DynamicObjectCollection completedDynamicObjectsOfBillId) {
		// When no task of this bill type completed in the span, the name comes from task_taskbill
		// by id, the percent shows "-" and the count shows "0/0".
		if (completedDynamicObjectsOfBillId.size() == 0) {
			DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "id,number,name", new QFilter("id",QCP.equals,Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("billTypeId"))).toArray());
	        Label billNameLabel = (Label)this.getControl("bill_name");
	        billNameLabel.setText(taskBill.getString("name"));
	        Label inteAuditPercentBill = (Label)this.getControl("inte_audit_percent_bill");
	        inteAuditPercentBill.setText("-");
	        Label inteauditTotalcount = (Label)this.getControl("inteaudit_totalcount");
	        inteauditTotalcount.setText("0/0");

		} else {
			DynamicObject dynamicObject = completedDynamicObjectsOfBillId.get(0);
			// Counts the tasks flagged autoprocess. The first row supplies the bill type name,
			// since every row was filtered to the same bill type.
			long inteAuditCount = completedDynamicObjectsOfBillId.stream().filter(dy -> dy.getBoolean("autoprocess")).count();
	        Label billNameLabel = (Label)this.getControl("bill_name");
	        billNameLabel.setText(dynamicObject.getString("billtype.name"));
	        Label inteAuditPercentBill = (Label)this.getControl("inte_audit_percent_bill");
	        // Share of auto-processed tasks, to one decimal, rounding half up. Example: 2
	        // of 3 gives 200/3 = 66.666…, shown as "66.7%".
	        inteAuditPercentBill.setText(new BigDecimal(inteAuditCount).multiply(new BigDecimal(100)).divide(new BigDecimal(completedDynamicObjectsOfBillId.size()),1,RoundingMode.HALF_UP)+"%");
	        Label inteauditTotalcount = (Label)this.getControl("inteaudit_totalcount");
	        // Shows auto-processed tasks over all tasks, for example "2/3".
	        inteauditTotalcount.setText(inteAuditCount+"/"+completedDynamicObjectsOfBillId.size());
		}
	}

	private void initialTaskPanel(DataSet completedTaskDataSetofDateSpan) {
        DateSpanPO dateSpanPO = getDateSpanPO();
		Label timeLabel = (Label)this.getControl("inte_audit_time");
        timeLabel.setText(dateSpanPO.getSpanTypeDesc());
        // Counts auto-processed tasks and all tasks of the span, each on its own copy of the data
        // set.
        int inteAuditTaskCount = completedTaskDataSetofDateSpan.copy().filter("autoprocess = true").count("id", true);
        Label inteAuditTaskCountLabel = (Label)this.getControl("inte_audit_task_count");
        inteAuditTaskCountLabel.setText(String.valueOf(inteAuditTaskCount));
        int allTaskCount = completedTaskDataSetofDateSpan.copy().count("id",true);
        Label allTaskCountLabel = (Label)this.getControl("total_task_count");
        allTaskCountLabel.setText(String.valueOf(allTaskCount));
        BigDecimal currentPercent;
        // With no tasks the percent is zero, which avoids dividing by zero. 0.0000 times 100,
        // scaled to one place, shows as "0.0%".
        if (allTaskCount == 0) {
        	currentPercent = new BigDecimal("0.0000");
        } else {
        	// The ratio is kept to ten places before scaling. For example, 1 of 3 gives
        	// 0.3333333333; times 100 that is 33.33333333, shown as "33.3%".
        	currentPercent = new BigDecimal(inteAuditTaskCount).divide(new BigDecimal(allTaskCount), 10,RoundingMode.HALF_UP);
        }
        Label percentLabel = (Label)this.getControl("inte_audit_percent");
        percentLabel.setText(currentPercent.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
	}

	private DataSet getAllCompletedTaskDataSet() {
		// Selects task history rows with pooltype "2" whose qualitysamplelibrary equals
		// TaskFilterEnum.NOTQUACHECKTASK, limited by share center and user group. No ordering is
		// requested.
		return QueryServiceHelper.queryDataSet("MobileTaskBusinessDataHelper_average", "task_taskhistory", "id,pooltype,costwaittime,autoprocess,createTime,completetime,personid,billtype.id,billtype.name", new QFilter[]{new QFilter("pooltype", QCP.equals, "2"), (new QFilter("qualitysamplelibrary", QCP.equals, TaskFilterEnum.NOTQUACHECKTASK)), userFilter(this.getSscId(), this.getGroupId())}, (String)null);
	}

	private void initialPermPanel() {
        Label sscLabel = (Label)this.getControl("label_ssc");
        sscLabel.setText(CommonQueryHelper.getNameById("bos_org", this.getSscId()));
        Label groupLabel = (Label)this.getControl("label_group");
        // A group id of -1 stands for all user groups and shows a localized label instead of a
        // group name.
        if (this.getGroupId() == -1L) {
            groupLabel.setText(ResManager.loadKDString("全部用户组", "SscIntelligenceAuditConditionFormPlugin_0", "ssc-task-mobile", new Object[0]));
        } else {
            groupLabel.setText(CommonQueryHelper.getNameById("task_usergroup", this.getGroupId()));
        }
	}

	private Long getSscId() {
        // Falls back to -1 when the sharecenter parameter is blank or absent.
        long sscId = -1L;
        if (StringUtils.isNotBlank((CharSequence)this.getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("sharecenter"));
        }

        return sscId;
	}

	private Long getGroupId() {
		// usergroup must be present and numeric, otherwise parsing throws; -1 means no group
		// restriction.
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
}
