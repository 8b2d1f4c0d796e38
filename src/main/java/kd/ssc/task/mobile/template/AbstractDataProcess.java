/*
 * Provides the default data side of the mobile analysis templates: getListData picks one of four
 * analysis hooks by the transfer key, and each hook returns an empty model until a subclass
 * overrides it. getGroupNode supplies the drill-down tree, and only structure analysis has levels.
 * The filter helpers stack on one another: baseQFilter gives shared-service-center and user-group
 * conditions, dateRangeFilter adds the date window, and groupQFilter adds the drill-down filters.
 * buildDatas and fillDatas pad query results to a full month range or a full base-data list. They
 * pass every slot, found or missing, through formatItem, which subclasses override to render
 * values.
 */
package kd.ssc.task.mobile.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.task.ITransferDataBuilder;
import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.data.GNode;
import kd.ssc.task.mobile.template.data.GroupData;
import kd.ssc.task.mobile.template.data.HeadDataModel;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.DateRange;
import kd.ssc.task.mobile.template.datespan.IDateRange;
import kd.ssc.task.mobile.template.enums.BaseDataEnum;
import kd.ssc.task.mobile.template.enums.TabContainerEnum;
import kd.ssc.task.mobile.utils.CommonUtils;
import kd.ssc.task.mobile.utils.DateUtil;

public abstract class AbstractDataProcess implements ITemplateDataProcess, ITransferDataBuilder {

    /**
     * Shared with subclasses as a ready-made condition on qualitysamplelibrary equal to
     * TaskFilterEnum.NOTQUACHECKTASK.
     */
    protected static final QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

    /**
     * 取得模板查询分组节点
     * @param key 模板Key
     * @return 分组节点
     */
    @Override
    public GNode getGroupNode(String key) {
        // Only structure analysis gets a tree: root branches to user group (with person beneath
        // it), organization and bill type. Any other key gets an empty GroupData node, so its rows
        // never offer a next level.
        if (TabContainerEnum.structure_analyse.name().equals(key)) {
            GroupData root = new GroupData("root", "root");
            root.next(BaseDataEnum.USERGROUP.toData().next(BaseDataEnum.PERSONID.toData()));
            root.next(BaseDataEnum.ORGID.toData());
            root.next(BaseDataEnum.BILLTYPE.toData());
            return root.toNode();
        }
        return new GroupData().toNode();
    }

    @Override
    public BasicDataModel getCardData(TransferData transferData) {
        return new BasicDataModel();
    }

    /**
     * Builds a TransferData through build from ITransferDataBuilder, then goes through the
     * overridable single-argument overload.
     */
    public BasicDataModel getCardData(Long sscid, Long usergroup, IDateRange dateRange) {
        return getCardData(build(sscid, usergroup, dateRange));
    }

    @Override
    public HeadDataModel getTemplateHeadData(TransferData transferData) {
        return new HeadDataModel();
    }

    @Override
    public ListDataModel getListData(TransferData transferData) {
        // Keys are compared with TabContainerEnum names. A key matching none of the four returns
        // null instead of an empty model.
        if (TabContainerEnum.structure_analyse.name().equals(transferData.getKey())) {
            return structureAnalyse(transferData);
        }
        if (TabContainerEnum.trend_analyse.name().equals(transferData.getKey())) {
            return trendAnalyse(transferData);
        }
        if (TabContainerEnum.ascribe_analyse.name().equals(transferData.getKey())) {
            return ascribeAnalyse(transferData);
        }
        if (TabContainerEnum.aging_analyse.name().equals(transferData.getKey())) {
            return agingAnalyse(transferData);
        }
        return null;
    }

    /**
     * 结构分析的数据
     * @return 列表模型
     */
    protected ListDataModel structureAnalyse(TransferData transferData) {
        return new ListDataModel();
    }

    protected ListDataModel trendAnalyse(TransferData transferData) {
        return new ListDataModel();
    }

    protected ListDataModel ascribeAnalyse(TransferData transferData) {
        return new ListDataModel();
    }

    protected ListDataModel agingAnalyse(TransferData transferData) {
        return new ListDataModel();
    }

    /**
     * 取得框上出来的条件QFilter
     *
     * @param transferData 框上传递参数
     * @param dateProperty 日期字段
     * @return QFilters
     */
    public List<QFilter> dateRangeFilter(TransferData transferData, String dateProperty) {
        List<QFilter> qFilters = baseQFilter(transferData.getSscid(), transferData.getUsergroup());
        DateRange dateRange = transferData.getDateRange();
        // A missing start or end simply leaves that side of the window open.
        if (dateRange.getStartDate() != null) {
            qFilters.add(new QFilter(dateProperty, ">=", dateRange.getStartDate()));
        }
        if (dateRange.getEndDate() != null) {
            // The upper bound is exclusive at CommonUtils.nextDate of the end date, rather than
            // "<=" on the end date itself.
            qFilters.add(new QFilter(dateProperty, "<", CommonUtils.nextDate(dateRange.getEndDate())));
        }
        return qFilters;
    }

    /**
     * 取得点击跳转出来的条件QFilter，在日期QFilter的基础上，再加上其他分组QFilter
     * 若跳转条件含用户组，且用户组不为只展示自己用户组，则优先使用跳转的参数
     *
     * @param transferData 框上传递参数
     * @param dateProperty 日期字段
     * @return QFilters
     */
    public List<QFilter> groupQFilter(TransferData transferData, String dateProperty) {
        List<QFilter> qFilters = dateRangeFilter(transferData, dateProperty);
        Map<String, Long> filterMap = transferData.getFilterMap();
        for (Map.Entry<String, Long> longEntry : filterMap.entrySet()) {
            // The filterMap usergroup entry is only applied when the transfer covers all groups
            // (-1). Otherwise baseQFilter has already fixed the user group, and adding a second
            // usergroup condition would conflict.
            if (longEntry.getKey().equals("usergroup") && !transferData.getUsergroup().equals(-1L)) {
                continue;
            }
            qFilters.add(new QFilter(longEntry.getKey(), "=", longEntry.getValue()));
        }
        return qFilters;
    }

    public List<QFilter> baseQFilter(TransferData transferData) {
        return baseQFilter(transferData.getSscid(), transferData.getUsergroup());
    }

    /**
     * 取得基础条件过滤，数据中心sacid，用户组usergroup
     *
     * @param sscid     共享中心id
     * @param usergroup 用户组id
     * @return 查询过滤
     */
    public List<QFilter> baseQFilter(Long sscid, Long usergroup) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("sscid", "=", sscid));
        // -1 means no user-group restriction, so only the sscid condition remains.
        if (!usergroup.equals(-1L)) {
            qFilters.add(new QFilter("usergroup", "=", usergroup));
        }
        return qFilters;
    }

    /**
     * 组装初始数据格式，根据itemname进行填充，若存在需填充的数据，该数据需要填充的数据也顺带传入
     *
     * @param items 填充的数据
     * @return 所有数据
     */
    protected List<ItemModel> buildDatas(List<ItemModel> items) {
        // Empty input is returned as is, so no month padding happens when the query found nothing.
        if (items.isEmpty()) {
            return items;
        }
        // Collectors.toMap throws IllegalStateException if two items share an itemname.
        Map<String, ItemModel> itemModelMap = items.stream().collect(Collectors.toMap(ItemModel::getItemname, o -> o));

        // The last item's itemname must be a "yyyy-MM" month and is taken as the earliest month.
        // Otherwise the parse below throws DateTimeParseException.
        ItemModel itemModel = items.get(items.size() - 1);
        String itemname = itemModel.getItemname();

        List<ItemModel> results = new ArrayList<>(items.size());

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
        LocalDate startDate = LocalDate.parse(itemname + "-01", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        LocalDate pDate = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());

        // 6月，或者当前月在开始月前，只填充6月
        int i = 0;
        // Walks backward from the current month. It keeps going while fewer than six entries exist
        // or the month, compared as year*100+month, is not before the start month. Example:
        // current month M and start month M-7 in the same year gives eight entries, M down to M-7.
        // A start month after the current month still gives six.
        for (; i < 6 || pDate.getYear() * 100 + pDate.getMonthValue() >= startDate.getYear() * 100 + startDate.getMonthValue(); i++) {
            String name = pDate.format(dateTimeFormatter);
            ItemModel item = itemModelMap.get(name);
            // Months absent from the query pass a null item, so formatItem must accept null.
            results.add(formatItem(item, null, name));
            pDate = pDate.minusMonths(1);
        }
        return results;
    }

    /**
     * 展示近6个月，小于等于开始时间，11月-5月，小于截止时间，开始时间往前推移一个月
     *
     * @param startDate 开始时间
     * @param endDate   截止时间
     * @return yyyy-MM
     */
    protected List<String> getMonthList(Date startDate, Date endDate) {
        List<String> list = new ArrayList<>(6);
        // Null bounds give an empty list.
        if (startDate == null || endDate == null) {
            return list;
        }
        int i = 0;
        // At least six months are listed from endDate backward. endDate then jumps to the first
        // day of the previous month through DateUtil, and that value is what gets compared with
        // startDate. So beyond six entries, the start month appears only if that first-of-month
        // value is not before startDate.
        for (; i < 6 || !endDate.before(startDate); i++) {
            String monthStr = DateUtil.format(endDate, "yyyy-MM");
            list.add(monthStr);
            endDate = DateUtil.addMonth(DateUtil.getFirstDayOfMonth(endDate), -1);
        }
        return list;
    }

    /**
     * Hook for subclasses. The default ignores item and always returns the "-" placeholder.
     */
    public ItemModel formatItem(ItemModel item, Long id, String name) {
        return emptyItem(id, name);
    }

    public ItemModel emptyItem(Long id, String name) {
        ItemModel item = new ItemModel();
        item.setGroupid(id);
        item.setItemname(name);
        item.setItemvalue("-");
        return item;
    }

    /**
     * 用基础资料查询的资料来填充合计的数据
     *
     * @param groupby 填充字段
     * @param datas   查询结果
     * @return 所有数据
     */
    protected List<ItemModel> fillDatas(Long sscid, Long usergroup, String groupby, List<ItemModel> datas) {
        // Empty query results skip the base-data lookup entirely.
        if (datas.isEmpty()) {
            return datas;
        }
        // A duplicate groupid makes toMap throw. A null groupid fails on unboxing in the ids
        // stream below.
        Map<Long, ItemModel> resultMap = datas.stream().collect(Collectors.toMap(ItemModel::getGroupid, o -> o));
        Set<Long> ids = datas.stream().mapToLong(ItemModel::getGroupid).boxed().collect(Collectors.toSet());

        // sscid is passed as parentid. For the orgid dimension, getBaseData adds related org ids
        // into this ids set.
        List<DynamicObject> baseData = BaseDataHelper.getBaseData(groupby, usergroup, sscid, ids);
        assert baseData != null;
        // The output follows the base data, not the query rows. Rows whose id has no base record
        // are dropped, and base records with no row get a null item for formatItem. Sorting uses
        // ItemModel's natural order.
        return baseData.stream().map(dynamicObject -> {
            long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");
            ItemModel item = resultMap.get(id);
            return formatItem(item, id, name);
        }).sorted().collect(Collectors.toList());
    }

    /**
     * 数据集中读取部分和合计数
     *
     * @param dataSet 查询结果
     * @return 合计
     */
    protected ItemModel readPortionTotal(DataSet dataSet) {
        ItemModel item = new ItemModel();
        // Only the first row is read, and an empty data set returns an ItemModel with nothing set.
        if (dataSet.hasNext()) {
            Row row = dataSet.next();
            Integer portion = row.getInteger("portion");
            Integer total = row.getInteger("total");
            item.portionAndTotal(portion, total);
        }
        return item;
    }

    /**
     * 计算百分比
     * @param partion 部分数
     * @param total 总数
     * @return 百分比
     */
    protected String percent(Integer partion, Integer total) {
        // A null or zero total yields "-", the same placeholder emptyItem uses.
        if (total == null || total == 0) {
            return "-";
        }
        // One decimal, half-up: partion 1 and total 3 give 100/3, which is "33.3%". partion must
        // be non-null here.
        return new BigDecimal(partion * 100).divide(new BigDecimal(total), 1, RoundingMode.HALF_UP) + "%";
    }

}
