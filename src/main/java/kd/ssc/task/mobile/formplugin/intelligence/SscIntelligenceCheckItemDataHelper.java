/*
 * Gathers, for one shared service center, the intelligent rule schemes and manual checkpoints
 * attached to each task bill, and counts how many check items the enabled intelligent rules
 * contain. getCheckItemIdListMapByTaskBill builds a map from task bill id to a Boolean-keyed map:
 * true holds intelligent scheme ids and false holds manual checkpoint ids. Callers pass that map
 * back into getInteCheckItemCountByInteScheme. That method gets a per-scheme item count from
 * getSchemeItemCountMap, which parses each scheme's rule_tag JSON and counts its enabled
 * decisions, expanding invoice decisions through getCheckItemCountOfInvoice.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 点检智能体获取数据帮助类
 */
public class SscIntelligenceCheckItemDataHelper {

    private static final Log log = LogFactory.getLog(SscIntelligenceCheckItemDataHelper.class);

    /**
     * 根据单据类型获得对应的智能规则或人工检查点
     */
    protected static Map<Long, Map<Boolean,Set<Long>>> getCheckItemIdListMapByTaskBill(Long sscId) {
        // Keyed by task bill id; once an id is added, its inner map holds both the true and the
        // false key.
        Map<Long, Map<Boolean,Set<Long>>> checkItemsMapOfTaskBill = new HashMap<>();
        //1.根据共享中心id查出该共享中心下的所有单据类型（包括实体和外部对象）
        DynamicObjectCollection taskBills = QueryServiceHelper.query(
                "task_taskbill",
                "id,number,name,entryentity.childpkid",
                new QFilter("ssccenter", "=", sscId).toArray()
        );
        // A center with no task bills yields an empty map, which the form treats as nothing to
        // show.
        if (CollectionUtils.isEmpty(taskBills)) {
            return checkItemsMapOfTaskBill;
        }

        // The query flattens entry rows, so a task bill with several entries appears once per
        // entry, each with its own childpkid; these ids form the IN list for both config tables.
        List<Long> childPkIds = taskBills.stream()
                .map(dy -> dy.getLong("entryentity.childpkid"))
                .collect(Collectors.toList());

        /**
         * t_tk_idischemaconf 智能规则
         * t_tk_articheckpointconfig 人工检测点
         */
        DataSet InteCheckItemDataSet = DB.queryDataSet("kd.ssc.task.mobile.formplugin.intelligence.SscIntelligenceCheckItemDataHelper", DBRoute.of("ssc"), "SELECT fid,fbasedataid FROM t_tk_idischemaconf where " + new QFilter("fid", "in", childPkIds.toArray()));
        DataSet artiCheckItemDataSet = DB.queryDataSet("kd.ssc.task.mobile.formplugin.intelligence.SscIntelligenceCheckItemDataHelper", DBRoute.of("ssc"), "SELECT fid,fbasedataid FROM t_tk_articheckpointconfig where " + new QFilter("fid", "in", childPkIds.toArray()));

        // 2.根据单据类型查询其对应智能规则配置
        ORM.create();
        for (DynamicObject taskBill : taskBills) {
            // 智能规则
            Set<Long> inteBaseDataIds = new HashSet<>();
            // A copy is filtered instead of the shared set, so the original stays usable for the
            // task bills that follow; the shared sets are closed only after the loop.
            DataSet inteBaseIdDataSet = InteCheckItemDataSet.copy()
                    .filter("fid = " + taskBill.getLong("entryentity.childpkid"))
                    .select("fbasedataid");
            for (Row row : inteBaseIdDataSet) {
                inteBaseDataIds.add(row.getLong("fbasedataid"));
            }
            inteBaseIdDataSet.close();
            // 人工检查点
            Set<Long> artiBaseDataIds = new HashSet<>();
            DataSet artiBaseIdDataSet = artiCheckItemDataSet.copy()
                    .filter("fid = " + taskBill.getLong("entryentity.childpkid"))
                    .select("fbasedataid");
            for (Row row : artiBaseIdDataSet) {
                artiBaseDataIds.add(row.getLong("fbasedataid"));
            }
            artiBaseIdDataSet.close();

            // 如果map中已存储了这些附属单据id的key值,将获得的Set合并
            Map<Boolean, Set<Long>> oldCheckItemMap = checkItemsMapOfTaskBill.get(taskBill.getLong("id"));
            // Repeated rows of one task bill (one per entry) merge into the sets stored for its
            // first row; e.g. entries with scheme sets {10} and {11} leave true -> {10, 11}.
            if (CollectionUtils.isEmpty(oldCheckItemMap)) {
                Map<Boolean, Set<Long>> InteOrArtiCheckItem = new HashMap<>();
                InteOrArtiCheckItem.put(true, inteBaseDataIds);
                InteOrArtiCheckItem.put(false, artiBaseDataIds);
                checkItemsMapOfTaskBill.put(taskBill.getLong("id"), InteOrArtiCheckItem);
            } else {
                oldCheckItemMap.get(Boolean.TRUE).addAll(inteBaseDataIds);
                oldCheckItemMap.get(Boolean.FALSE).addAll(artiBaseDataIds);
            }
        }
        InteCheckItemDataSet.close();
        artiCheckItemDataSet.close();
        return checkItemsMapOfTaskBill;
    }

    /**
     * Sums the item counts of intelligent schemes for one task bill, or for every task bill when
     * taskBillId is -1. In the -1 case a scheme shared by two bills is counted once per bill,
     * because each bill's set is walked separately, while getSchemeItemCountMap keeps one count
     * per scheme.
     */
    public static int getInteCheckItemCountByInteScheme(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill,Long taskBillId) {

        int totalItemCount = 0;
        Map<Long, Integer> schemeItemCountMap = getSchemeItemCountMap(checkItemIdListMapByTaskBill, taskBillId);

        // 指定任务单时只统计该任务单,否则统计全部任务单
        if (taskBillId != -1) {
            Set<Long> inteSchemeIds = checkItemIdListMapByTaskBill.get(taskBillId).get(Boolean.TRUE);
            for (Long inteSchemeId : inteSchemeIds) {
                totalItemCount += schemeItemCountMap.get(inteSchemeId);
            }
        } else {
            for (Map.Entry<Long, Map<Boolean, Set<Long>>> longMapEntry : checkItemIdListMapByTaskBill.entrySet()) {
                Set<Long> inteSchemeIds = longMapEntry.getValue().get(Boolean.TRUE);
                for (Long inteSchemeId : inteSchemeIds) {
                    totalItemCount += schemeItemCountMap.get(inteSchemeId);
                }
            }
        }
        return totalItemCount;
    }

    /**
     * 获取规则中的总规则数
     *
     * @return key：智能规则id；value：点检项数量
     */
    private static Map<Long, Integer> getSchemeItemCountMap(Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill,Long taskBillId) {
        // 1.查出所有智能规则配置
        Set<Long> inteCheckSchemSet = new HashSet<>();
        // 根据单据获得点检项
        if (taskBillId != -1) {
            inteCheckSchemSet.addAll(checkItemIdListMapByTaskBill.get(taskBillId).get(Boolean.TRUE)) ;
        } else {
            for (Map.Entry<Long, Map<Boolean, Set<Long>>> longMapEntry : checkItemIdListMapByTaskBill.entrySet()) {
                inteCheckSchemSet.addAll(longMapEntry.getValue().get(Boolean.TRUE));
            }
        }
        // 2.解析其json结构，获得规则类型+规则组合的数量
        HashMap<Long, Integer> itemCountByScheme = new HashMap<>();

        // Scheme rows come from idi_schema; their rule_tag column holds the rule JSON parsed
        // below.
        DynamicObjectCollection schemeJsons = QueryServiceHelper.query(
                "idi_schema",
                "id,rule_tag",
                new QFilter("id", "in", inteCheckSchemSet).toArray()
        );
        // 使用ObjectMapper进行解析
        ObjectMapper objectMapper = new ObjectMapper();
        for (DynamicObject schemeJson : schemeJsons) {
            int inteCheckSchemeItemCount = 0;
            try {
                JsonNode rootNode = objectMapper.readTree(schemeJson.getString("rule_tag"));
                JsonNode areaList = rootNode.path("area");
                // A missing area or decision node is a missing node of size zero, so these loops
                // then do not run.
                for (int i = 0; i < areaList.size(); i++) {
                    JsonNode decisionList = areaList.get(i).path("decision");
                    for (int i1 = 0; i1 < decisionList.size(); i1++) {
                        JsonNode currentDecision = decisionList.get(i1);
                        // 如果规则没有启用,则跳过
                        if (!currentDecision.path("enabled").booleanValue()) {
                            continue;
                        }
                        // 如果规则是票据核对,统计其中已启用的子规则数
                        if ("\"invoice\"".equals(currentDecision.path("matchType").toString())) {
                            inteCheckSchemeItemCount += getCheckItemCountOfInvoice(currentDecision);
                        } else {
                            inteCheckSchemeItemCount += 1;
                        }
                    }
                }
            } catch (JsonProcessingException e) {
                // On a parse failure the count gathered so far, possibly 0, is still stored for
                // the scheme below.
                log.error("反序列化异常 ：" + e.getMessage());
            }

            itemCountByScheme.put(schemeJson.getLong("id"), inteCheckSchemeItemCount);
        }
        return itemCountByScheme;
    }

    /**
     * 获得票据核对规则内的规则数
     *
     * @param invoiceDecision 票据核对
     * @return 点检项数量
     */
    private static int getCheckItemCountOfInvoice(JsonNode invoiceDecision) {
        // Adds one for each of the nine fixed invoice flags that is true, plus the number of
        // customList entries. Missing flags read as false and a missing customList has size 0;
        // e.g. buyerTaxCode and duplicate true with two custom rules give 4.
        int itemCount = 0;
        JsonNode invoiceConfig = invoiceDecision.path("invoiceConfig");
        // 已启用的子规则及自定义规则
        itemCount += invoiceConfig.path("buyerTaxCode").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("certifiedOfInvoice").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("checkInvoiceHeader").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("completedOfBuyerInfo").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("completedOfSalerInfo").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("completedOfStamp").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("crossOneYear").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("duplicate").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("fullAmountOfAllInvoices").booleanValue() ? 1 : 0;
        itemCount += invoiceConfig.path("customList").size();
        return itemCount;
    }
}
