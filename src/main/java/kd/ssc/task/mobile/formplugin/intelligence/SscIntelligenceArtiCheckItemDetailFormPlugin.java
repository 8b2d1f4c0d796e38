/*
 * Mobile form plugin that, after data binding, fills a detail page for one task bill's manual
 * check items within a shared-service centre. afterBindData loads one map keyed by task bill id,
 * where each value splits check-item ids into sets under Boolean keys, and passes it to each init
 * step. The FALSE set is counted as manual items, and the intelligent count comes from
 * SscIntelligenceCheckItemDataHelper. The centre id and the bill id come from the custom
 * parameters sharecenter and task_bill_id. The page shows centre-wide counts and coverage, the
 * bill's own counts and coverage, and an entry grid listing the bill's manual items by name.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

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
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;

/**
 * 人工检查项详情表单插件
 */
public class SscIntelligenceArtiCheckItemDetailFormPlugin extends AbstractMobFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取共享中心的数据
        Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill = SscIntelligenceCheckItemDataHelper.getCheckItemIdListMapByTaskBill(getSscId());
        // 初始化共享中心的数据
        initialPermPanel();
        // 初始化任务面板数据
        initialTaskPanel(checkItemIdListMapByTaskBill);
        // 初始化当前单据的数据
        initialTaskBillPanel(checkItemIdListMapByTaskBill);
        // 初始化当前单据的人工检查项数据
        initialArtiCheckItemList(checkItemIdListMapByTaskBill);
    }

    /**
     * 初始化共享中心信息
     */
    private void initialPermPanel() {
        Label sscLabel = getControl("label_ssc");
        // Org name looked up in bos_org by the centre id from getSscId. The group label always
        // shows the fixed localized all-groups text.
        sscLabel.setText(CommonQueryHelper.getNameById("bos_org", getSscId()));
        Label groupLabel = getControl("label_group");
        groupLabel.setText(ResManager.loadKDString("全部用户组", "SscIntelligenceArtiCheckItemDetailFormPlugin_0", "ssc-task-mobile"));
    }

    /**
     * 初始化任务面板数据
     */
    private void initialTaskPanel(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill) {
        // Counters start at zero so the empty-map branch can print 0 for both counts. The
        // centre-wide intelligent count is asked for with bill id -1L, while initialTaskBillPanel
        // passes the real bill id.
        int allInteCheckItemCount = 0;
        int allArtiCheckItemCount = 0;
        Label inteCheckPercentLabel = getControl("inte_checkitem_percent");
        Label artificialCountLabel = getControl("arti_check_count");
        Label intelligenceCountLabel = getControl("inte_check_count");
        // With no data at all, coverage shows "-". This keeps the case apart from "0.0%", which is
        // shown when data exists but both counts are zero.
        if (CollectionUtils.isEmpty(checkItemIdListMapByTaskBill)) {
            inteCheckPercentLabel.setText("-");
            artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
            intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
            return;
        }


        // 获取所有任务智能检查项的数量
        allInteCheckItemCount = SscIntelligenceCheckItemDataHelper.getInteCheckItemCountByInteScheme(checkItemIdListMapByTaskBill, -1L);
        // 获取所有任务人工检查项的数量
        allArtiCheckItemCount = checkItemIdListMapByTaskBill.values().stream()
                .map(booleanSetMap -> booleanSetMap.get(Boolean.FALSE).size())
                .reduce(Integer::sum).orElse(0);
        // 设置智能检查项覆盖率
        if (allArtiCheckItemCount + allInteCheckItemCount == 0) {
            // Avoids dividing by zero when no bill has any items.
            inteCheckPercentLabel.setText("0.0%");
        } else {
            // Coverage is intelligent / (intelligent + manual) × 100, kept to one decimal and
            // rounded half up. For example, 3 intelligent and 5 manual give 300/8 = 37.5, shown as
            // "37.5%"; 1 and 2 give 33.333…, shown as "33.3%".
            String inteCheckPercent = new BigDecimal(allInteCheckItemCount)
                    .multiply(new BigDecimal(100))
                    .divide(new BigDecimal(allArtiCheckItemCount + allInteCheckItemCount), 1, RoundingMode.HALF_UP)
                    .toString();
            inteCheckPercentLabel.setText(inteCheckPercent + "%");
        }
        // 设置人工检查项
        artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
        // 设置智能检查项
        intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
    }

    /**
     * 初始化当前单据的数据
     */
    private void initialTaskBillPanel(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill) {
        // The task_bill_id parameter is cast to String, so it must arrive as a string of digits; a
        // missing value makes Long.valueOf throw NumberFormatException.
        Long taskBillId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("task_bill_id"));

        // A bill that is not a key of the map (no check-item data in the centre) counts zero items.
        Map<Boolean, Set<Long>> checkItemIdsOfBill = checkItemIdListMapByTaskBill.get(taskBillId);
        int allInteCheckItemCount = checkItemIdsOfBill == null ? 0 : SscIntelligenceCheckItemDataHelper.getInteCheckItemCountByInteScheme(checkItemIdListMapByTaskBill, taskBillId);

        int allArtiCheckItemCount = checkItemIdsOfBill == null ? 0 : checkItemIdsOfBill.get(Boolean.FALSE).size();
        // 获取任务单据的名称
        DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "id,number,name", new QFilter("id", "=", taskBillId).toArray());

        Label billName = getControl("bill_name");
        billName.setText(taskBill.getString("name"));

        Label intecheckitemTotalcount = getControl("intecheckitem_totalcount");
        // Shows intelligent over total: 3 intelligent and 5 manual give "3/8".
        intecheckitemTotalcount.setText(allInteCheckItemCount + "/" + (allInteCheckItemCount + allArtiCheckItemCount));


        Label inteCheckitemOfBill = getControl("inte_checkitem_bill");
        // Same zero guard and one-decimal half-up rounding as the centre-wide coverage, applied to
        // this bill alone.
        if (allArtiCheckItemCount + allInteCheckItemCount == 0) {
            inteCheckitemOfBill.setText("0.0%");
        } else {
            String inteCheckPercent = new BigDecimal(allInteCheckItemCount)
                    .multiply(new BigDecimal(100))
                    .divide(new BigDecimal(allArtiCheckItemCount + allInteCheckItemCount), 1, RoundingMode.HALF_UP)
                    .toString();
            inteCheckitemOfBill.setText(inteCheckPercent + "%");
        }
    }

    /**
     * 初始化当前单据的人工检查项数据
     */
    private void initialArtiCheckItemList(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill) {
        // Reads the bill id again from the same parameter as initialTaskBillPanel.
        Long taskBillId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("task_bill_id"));
        // getOrDefault with an empty map means a bill with no data yields a null set here, instead
        // of failing on the map lookup.
        Set<Long> artiCheckItemIds = checkItemIdListMapByTaskBill.getOrDefault(taskBillId, Collections.emptyMap()).get(Boolean.FALSE);


        if (CollectionUtils.isEmpty(artiCheckItemIds)) {
            // With no manual items, the entry grid is hidden and task_checkpoint is not queried.
            getView().setVisible(Boolean.FALSE, "entryentity");
            return;
        }

        DynamicObjectCollection artiCheckItems = QueryServiceHelper.query("task_checkpoint", "id,number,name", new QFilter("id", "in", artiCheckItemIds).toArray());
        IDataModel model = getModel();
        // Existing rows are cleared so a reload never appends to an earlier list. beginInit and
        // endInit wrap the bulk fill.
        model.deleteEntryData("entryentity");
        model.beginInit();
        int size = artiCheckItems.size();
        // Creates exactly one blank row per queried check item, so row i below lines up with
        // result i.
        model.batchCreateNewEntryRow("entryentity", size);
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
        // Properties are resolved once, outside the loop, and then written through setValueFast.
        DynamicProperty itemSequence = dynamicObjects.getDynamicObjectType().getProperty("item_sequence");
        DynamicProperty itemDetail = dynamicObjects.getDynamicObjectType().getProperty("item_detail");
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = artiCheckItems.get(i);
            DynamicObject entry = dynamicObjects.get(i);
            // The localized prefix takes a 1-based number: the first row gets 1, the second 2,
            // following the order in which the query returned the items.
            itemSequence.setValueFast(//设置当前单据下检查项顺序号
                    entry, String.format(ResManager.loadKDString("人工检查项%s：", "SscIntelligenceArtiCheckItemDetailFormPlugin_1", "ssc-task-mobile"), i + 1)
            );
            itemDetail.setValueFast(entry, dynamicObject.getString("name"));
        }
        model.endInit();
        // Pushes the rows filled during init to the client view.
        getView().updateView("entryentity");
    }


    private Long getGroupId() {
        // Parses the usergroup parameter; a missing or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("usergroup"));
    }

    private Long getSscId() {
        // Returns -1 when sharecenter is absent or blank, and that value then flows into the
        // check-item and org-name lookups.
        Long sscId = -1L;
        if (StringUtils.isNotBlank((CharSequence) getView().getFormShowParameter().getCustomParam("sharecenter"))) {
            sscId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("sharecenter"));
        }
        return sscId;
    }
}
