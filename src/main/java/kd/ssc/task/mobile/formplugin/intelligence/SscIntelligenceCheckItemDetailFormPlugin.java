/*
 * Mobile form plugin that shows how much of one shared service center's checking is done by
 * intelligent rules. After data binding it loads the task-bill-to-checkpoint map from
 * SscIntelligenceCheckItemDataHelper once and feeds it to the header labels, the totals card and
 * the task bill card list. The list gets one row per task bill that has checkpoints, plus a '-'
 * row for each other task bill of the center, sorted by intelligent percentage. Clicking a row
 * opens the manual checkpoint form as a floating page, passing on the center id, the user group
 * and the task bill id.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;

/**
 * @Description: 智能点检体-点检项详情
 */
public class SscIntelligenceCheckItemDetailFormPlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the entryentity card list are routed to entryRowClick.
        super.registerListener(e);
        CardEntry entryentity = this.getControl("entryentity");
        entryentity.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The same map feeds both the totals card and the list, so the checkpoint data is queried
        // once per bind.
        super.afterBindData(e);
        //查询数据
        Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill = SscIntelligenceCheckItemDataHelper.getCheckItemIdListMapByTaskBill(this.getSscId());
        //初始化权限面板
        initialPermPanel();
        //初始化任务卡片
        initialTaskPanel(checkItemIdListMapByTaskBill);
        //初始化附属单据列表
        initialTaskList(checkItemIdListMapByTaskBill);
    }

    /**
     * 附属单据列表行点击事件
     * <p>
     * 显示人工检查点浮动
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("entryentity".equals(key)) {
            // The model's current row is taken as the clicked row, and its billid decides which
            // task bill the floating form shows.
            int currIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(currIndex);
            JumpToArtiCheckItemPage(dynamicObject);
        }
    }

    /**
     * 跳转到人工检查点界面
     *
     * @param currentClickDynamicObject 当前行的临时实体
     */
    private void JumpToArtiCheckItemPage(DynamicObject currentClickDynamicObject) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_checkitem_arti_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // Values are passed as strings, matching how getSscId and getGroupId parse them back.
        parameter.setCustomParam("sharecenter", this.getSscId().toString());
        parameter.setCustomParam("usergroup", this.getGroupId().toString());
        // 传入任务单id
        parameter.setCustomParam("task_bill_id", currentClickDynamicObject.getString("billid"));
        getView().showForm(parameter);
    }

    /**
     * 初始化权限面板
     */
    private void initialPermPanel() {
        // 1.获取控件
        Label sscLabel = this.getControl("label_ssc");
        // 2.填入数据
        sscLabel.setText(CommonQueryHelper.getNameById("bos_org", this.getSscId()));
        Label groupLabel = this.getControl("label_group");
        // The group label always shows the localized all-user-groups text, whatever the usergroup
        // parameter holds.
        groupLabel.setText(ResManager.loadKDString("全部用户组", "SscIntelligenceCheckItemDetailFormPlugin_0", "ssc-task-mobile"));
    }

    /**
     * 初始化任务卡片
     */
    private void initialTaskPanel(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill) {
        // 1.获取控件
        int allInteCheckItemCount = 0;
        int allArtiCheckItemCount = 0;
        Label inteCheckPercentLabel = this.getControl("inte_checkitem_percent");
        Label artificialCountLabel = this.getControl("arti_check_count");
        Label intelligenceCountLabel = this.getControl("inte_check_count");
        // 若接收数据为空则全部为0
        if (CollectionUtils.isEmpty(checkItemIdListMapByTaskBill)) {
            // With no task bills the percentage shows '-' and both counts show 0.
            inteCheckPercentLabel.setText("-");
            artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
            intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
            return;
        }
        // 2.获取共享中心下所有人工检查点和智能检查点数量
        allInteCheckItemCount = SscIntelligenceCheckItemDataHelper.getInteCheckItemCountByInteScheme(checkItemIdListMapByTaskBill,-1L);

        // The manual count is the sum of every task bill's false-set size; e.g. bills with 2 and 3
        // checkpoints give 5.
        allArtiCheckItemCount = checkItemIdListMapByTaskBill.values().stream()
                .map(booleanSetMap -> booleanSetMap.get(Boolean.FALSE).size())
                .reduce(Integer::sum).orElse(0);
        // 3.数据转换
        if (allArtiCheckItemCount + allInteCheckItemCount == 0) {
            inteCheckPercentLabel.setText("0.0%");
        } else {
            // The percentage is intelligent / (intelligent + manual) * 100, rounded half-up to one
            // decimal; e.g. 3 intelligent and 5 manual give 300 / 8 = 37.5, shown as '37.5%'.
            String inteCheckPercent = new BigDecimal(allInteCheckItemCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allArtiCheckItemCount + allInteCheckItemCount), 1, RoundingMode.HALF_UP).toString();
            inteCheckPercentLabel.setText(inteCheckPercent + "%");
        }
        artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
        intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
    }

    /**
     * 初始化附属单据列表
     */
    private void initialTaskList(Map<Long, Map<Boolean,Set<Long>>> checkItemIdListMapByTaskBill) {
        // 1.若不存在计划任务单,则隐藏附属单据列表
        if (CollectionUtils.isEmpty(checkItemIdListMapByTaskBill)) {
            // With no task bills the card list is hidden and nothing is queried for it.
            getView().setVisible(Boolean.FALSE, "entryentity");
            return;
        }
        getView().setVisible(Boolean.TRUE, "entryentity");
        // 2.计划任务单转换为ListData参数
        List<Map<String, Object>> listDataParameterMap = translateTasksToListDataParameters(checkItemIdListMapByTaskBill);
        // 3.填充数据
        fillDataIntoList(listDataParameterMap);
    }

    /**
     * 计划任务单转换为ListData参数
     *
     * @param checkItemIdListMapByTaskBill key：任务单id；value：附属的检查点 key：是否为智能检查点；value：检查点id
     */
    private List<Map<String, Object>> translateTasksToListDataParameters(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill) {
        List<Map<String, Object>> parameterList = new ArrayList<>(checkItemIdListMapByTaskBill.size());
        // 0.若不存在计划任务单,只填入没有点检项的附属单据
        if (CollectionUtils.isEmpty(checkItemIdListMapByTaskBill)) {
            // With an empty map every task bill of the center gets a '-' row.
            fillDataWhichIsZero(parameterList, checkItemIdListMapByTaskBill.keySet());
            return parameterList;
        }
        // 1.获取计划任务单名称
        Map<Long, String> taskBillNameMap = new HashMap<>();
        // All names are fetched in one query; an id without a matching row leaves bill_name null
        // in its list row.
        DynamicObjectCollection taskBills = QueryServiceHelper.query(
                "task_taskbill",
                "id,number,name",
                new QFilter("id", "in", checkItemIdListMapByTaskBill.keySet()).toArray());
        for (DynamicObject taskBill : taskBills) {
            taskBillNameMap.put(taskBill.getLong("id"), taskBill.getString("name"));
        }
        // 2.计算各点检项数量
        for (Map.Entry<Long, Map<Boolean, Set<Long>>> entry : checkItemIdListMapByTaskBill.entrySet()) {
            // 2.1找到智能检查点数量
            int allInteCheckItemCount = SscIntelligenceCheckItemDataHelper.getInteCheckItemCountByInteScheme(checkItemIdListMapByTaskBill,entry.getKey());

            // 2.2找到人工检查点数量
            int allArtiCheckItemCount = entry.getValue().get(Boolean.FALSE).size();
            // 3.填入ListData参数表
            Map<String, Object> parameterMap = new HashMap<>();
            // Each row carries billid for the click handler, bill_name, the 'intelligent/total'
            // text, the percentage, and total_count, which is used only for sorting.
            parameterMap.put("billid", entry.getKey());
            parameterMap.put("bill_name", taskBillNameMap.get(entry.getKey()));
            // E.g. 3 intelligent and 5 manual items give the text "3/8" and a total_count of 8.
            parameterMap.put("intecheckitem_total", allInteCheckItemCount + "/" + (allInteCheckItemCount + allArtiCheckItemCount));
            parameterMap.put("total_count", allInteCheckItemCount + allArtiCheckItemCount);
            // 智能检查点百分比,总数为0时设置为0.0
            if (allInteCheckItemCount + allArtiCheckItemCount == 0) {
                parameterMap.put("inte_checkitem_percent_e", BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP));
            } else {
                BigDecimal inteCheckPercent = new BigDecimal(allInteCheckItemCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allArtiCheckItemCount + allInteCheckItemCount), 1, RoundingMode.HALF_UP);
                parameterMap.put("inte_checkitem_percent_e", inteCheckPercent);
            }

            parameterList.add(parameterMap);
        }
        /**
         * 未使用智能检查点地附属单据数填入ListData参数表
         */
        fillDataWhichIsZero(parameterList, checkItemIdListMapByTaskBill.keySet());
        /**
         * 3.排序,使用智能检查点百分比和附属单据数多的降序展示
         */
        parameterList.sort((map1, map2) -> {
            // Rows are ordered by percentage descending, then by total_count descending; e.g.
            // 50.0% comes before 37.5%, and of two 50.0% rows the one with total 8 comes before
            // the one with total 4. The -1.0 marker rows therefore land after every real
            // percentage.
            int inteCheckItemPercentSort = ((BigDecimal) map2.get("inte_checkitem_percent_e")).compareTo((BigDecimal) map1.get("inte_checkitem_percent_e"));
            return inteCheckItemPercentSort != 0 ? inteCheckItemPercentSort : (int) map2.get("total_count") - (int) map1.get("total_count");
        });
        return parameterList;
    }

    /**
     * 将没有使用智能点检项的附属单据数量填入列表
     *
     * @param parameterList 参数表
     * @param taskBillIds   有使用智能点检项的附属单据的id 主要是防止有未启用智能点检项而在参数表中不存在的id
     */
    private void fillDataWhichIsZero(List<Map<String, Object>> parameterList, Set<Long> taskBillIds) {
        // Each task bill of the center whose id is not in taskBillIds gets a placeholder row.
        DynamicObjectCollection taskBills = QueryServiceHelper.query(
                "task_taskbill",
                "id,number,name",
                new QFilter("ssccenter", "=", this.getSscId()).toArray());
        // 找到数据库中的任务单id在listData中不存在,即没有点检项
        List<DynamicObject> billIdsWhichIsEmpty = taskBills.stream()
                .filter(dy -> !taskBillIds.contains(dy.getLong("id")))
                .collect(Collectors.toList());
        for (DynamicObject dynamicObject : billIdsWhichIsEmpty) {
            Map<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("billid", dynamicObject.getLong("id"));
            parameterMap.put("bill_name", dynamicObject.getString("name"));
            parameterMap.put("intecheckitem_total", "-");
            // -1.0 is a marker for no intelligent items. fillDataIntoList shows any negative
            // percent as "-". A total_count of 0 lets the sort break ties between these rows.
            parameterMap.put("inte_checkitem_percent_e", new BigDecimal(-1).setScale(1, RoundingMode.HALF_UP));
            parameterMap.put("total_count", 0);
            parameterList.add(parameterMap);
        }
    }

    /**
     * 填充数据至列表
     */
    private void fillDataIntoList(List<Map<String, Object>> listDataParameterMap) {
        // 若未找到附属单据则隐藏
        if (CollectionUtils.isEmpty(listDataParameterMap)) {
            // An empty parameter list hides the card list instead of showing empty cards.
            getView().setVisible(Boolean.FALSE, "entryentity");
            return;
        }
        getView().setVisible(Boolean.TRUE, "entryentity");
        IDataModel model = this.getModel();
        // Existing rows are removed first, so a rebind replaces the old cards rather than adding
        // to them; new rows are then created in one batch.
        model.deleteEntryData("entryentity");
        model.beginInit();
        int size = listDataParameterMap.size();
        model.batchCreateNewEntryRow("entryentity", size);
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
        // 分录属性
        DynamicProperty billid = dynamicObjects.getDynamicObjectType().getProperty("billid");
        DynamicProperty billName = dynamicObjects.getDynamicObjectType().getProperty("bill_name");
        DynamicProperty intecheckitemTotal = dynamicObjects.getDynamicObjectType().getProperty("intecheckitem_total");
        DynamicProperty inteCheckitemPercentOfEntry = dynamicObjects.getDynamicObjectType().getProperty("inte_checkitem_percent_e");
        // Row i of the entry is filled from map i, so the card order follows the sorted parameter
        // list.
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = listDataParameterMap.get(i);
            DynamicObject entry = dynamicObjects.get(i);
            // 任务单id 附属单据名称 智能规则点检项与总点检项 智能点检项百分比
            billid.setValueFast(entry, map.get("billid"));
            billName.setValueFast(entry, map.get("bill_name"));
            intecheckitemTotal.setValueFast(entry, map.get("intecheckitem_total"));
            BigDecimal inte_checkitem_percent = (BigDecimal) map.get("inte_checkitem_percent_e");
            // Zero and positive percentages get a '%' suffix, so a bill with no items at all shows
            // '0.0%'.
            if (inte_checkitem_percent.compareTo(BigDecimal.ZERO) >= 0) {
                inteCheckitemPercentOfEntry.setValueFast(entry, inte_checkitem_percent + "%");
            } else {
                inteCheckitemPercentOfEntry.setValueFast(entry, "-");
            }
        }
        // endInit closes the init block opened above, and updateView refreshes the entry so the
        // client shows the new rows.
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 获取用户组ID
     */
    private Long getGroupId() {
        // usergroup must be present as a numeric string; a null or non-numeric value makes
        // parseLong throw.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("usergroup"));
    }

    /**
     * 获取共享中心
     */
    private Long getSscId() {
        // Returns -1 when sharecenter is blank or absent; the helper then filters task bills by
        // center id -1.
        Long sscId = -1L;
        if (StringUtils.isNotBlank((CharSequence) getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
    }
}
