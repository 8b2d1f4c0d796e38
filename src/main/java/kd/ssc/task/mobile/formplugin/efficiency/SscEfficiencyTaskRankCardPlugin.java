/*
 * Builds a mobile dashboard card that ranks the users of one shared centre by the weighted volume
 * of tasks they completed this month, and shows the top five with their rank change against last
 * month. afterCreateNewData checks the "sharecenter" custom parameter and then calls
 * refreshTaskRankList. That method loads the centre's user-group members and the completed task
 * history of last month and this month, sums coefficients per user for each month, assigns tied
 * ranks for both months and computes the change. fillEntry then writes the first five rows into
 * the entry grid, and refreshErrorCountFP reports how many of this month's tasks had a coefficient
 * of zero or less. The detail button opens a floating form that carries the same "sharecenter"
 * parameter.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 * @Description: 共享中心效能看板 -- 本月完成任务量排行
 */
public class SscEfficiencyTaskRankCardPlugin extends SscCardTemplatePlugin {
    /**
     * Key of the entry grid that fillEntry clears and refills with ranking rows.
     */
    public static final String KEY_ENTRY = "entryentity";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The click source is cast to Control to read its key; only "detailbtn" is handled here,
        // and every other key is left to the superclass call above.
        String key = ((Control) evt.getSource()).getKey();
        if ("detailbtn".equals(key)) {
            jumpToTaskRankDetailPage();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the detail button so that click receives its events.
        addClickListeners("detailbtn");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The shared centre id arrives as a string custom parameter. A missing value stops form
        // creation with a business exception, and refreshTaskRankList later parses it with
        // Long.parseLong, so the value must also be numeric.
        String sscIdStr = (String) getView().getFormShowParameter().getCustomParam("sharecenter");
        if (sscIdStr == null) {
            throw new KDBizException(ResManager.loadKDString("未指定共享中心。", "SscEfficiencyTaskRankCardPlugin_2", "ssc-task-mobile", new Object[0]));
        }
        refreshTaskRankList();
    }

    /**
     * Loads, computes and displays the ranking, and returns early with the default panel visible
     * when the centre has no group members or no task completed this month. Ranks follow the "1,
     * 2, 2, 4" scheme: equal counts share the rank of the first of them, and the next distinct
     * count takes its position plus one.
     */
    private void refreshTaskRankList() {
        // 共享中心Id
        Long sscId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("sharecenter"));
        // 查询当前共享中心下用户组的全体人员
        DynamicObjectCollection userEntry = QueryServiceHelper.query("task_usergroup",
                "entryentity.userfield userId, entryentity.userfield.name username, entryentity.userfield.picturefield picture",
                new QFilter("createorg", "=", sscId).toArray());
        // Keeps one row per distinct user: a user in several groups keeps only the first row read,
        // and ids of zero or less are dropped.
        HashMap<Long, DynamicObject> userMap = new HashMap<>();
        userEntry.forEach(ue -> {
            long userId = ue.getLong("userId");
            if (userId > 0 && !userMap.containsKey(userId)) {
                userMap.put(userId, ue);
            }
        });
        IFormView view = getView();
        // With no members there is nothing to rank, so the content area, the detail button and the
        // popover icon are hidden, and the default panel is shown with its label text left
        // unchanged.
        if (userMap.isEmpty()) {
            view.setVisible(Boolean.FALSE, "contentflexcore", "detailbtn", "cc_icon_popover");
            view.setVisible(Boolean.TRUE, "defaultflex");
            return;
        }

        LocalDate now = LocalDate.now();
        LocalDate firstDayOfLastMonth = now.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()); // 上个月第一天
        Date beginQueryDate = CommonUtils.localDate2Date(firstDayOfLastMonth);
        // The window runs from the first day of last month up to, but not including, the first day
        // of next month, so one query covers both months; any day in month M gives the range
        // [first of M-1, first of M+1).
        Date endQueryDate = CommonUtils.localDate2Date(now.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1));

        // 当前共享中心上月及本月已完成任务
        final QFilter filters = new QFilter("sscid", "=", sscId).and("pooltype", "=", "2")
                .and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK)
                .and("completetime", ">=", beginQueryDate)
                .and("completetime", "<", endQueryDate);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id, personid, coefficient, completetime", filters.toArray());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // Tasks are split by the "yyyy-MM" of completetime. The keys for this month and last month
        // are built from today and from beginQueryDate with the same format, so both lookups match
        // the grouping.
        Map<String, List<DynamicObject>> taskGroupByMonth = tasks.stream().collect(Collectors.groupingBy(t -> format.format(t.getDate("completetime"))));
        List<DynamicObject> taskOfCurMonth = taskGroupByMonth.get(format.format(new Date()));
        List<DynamicObject> taskOfLastMonth = taskGroupByMonth.get(format.format(beginQueryDate));
        // 当前共享中心本月未处理任务
        if (taskOfCurMonth == null || taskOfCurMonth.isEmpty()) {
            // Tasks from last month alone are not enough for this card: when this month has no
            // task, the label explains this and the default panel replaces the content.
            final String text = ResManager.loadKDString("本月未发现已处理任务，请确认是否已开展审核工作。", "SscEfficiencyTaskRankCardPlugin_3", "ssc-task-mobile", new Object[0]);
            ((Label) view.getControl("defaultlabel")).setText(text);
            view.setVisible(Boolean.FALSE, "contentflexcore", "detailbtn", "cc_icon_popover");
            view.setVisible(Boolean.TRUE, "defaultflex");
            return;
        }
        // 按人分组
        Map<Long, List<DynamicObject>> taskGroupByUserOfCurMonth = taskOfCurMonth.stream().collect(Collectors.groupingBy(e -> e.getLong("personid")));
        // Last month may have no tasks; an empty map then gives every user a last-month count of
        // zero instead of a null lookup.
        Map<Long, List<DynamicObject>> taskGroupByUserOfLastMonth = taskOfLastMonth != null ?
                taskOfLastMonth.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))) : Collections.emptyMap();
        final ArrayList<EfficiencyModel> entryList = new ArrayList<>();
        final HashMap<Long, EfficiencyModel> dataOfLastMonth = new HashMap<>();
        // 遍历共享中心下的人员
        BigDecimal zero = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        // errorCount counts only this month's tasks whose coefficient was replaced by 1;
        // replacements in last month's sum below are not counted.
        BigDecimal errorCount = BigDecimal.ZERO;
        // Every member gets a model for both months even without tasks, so idle users rank with a
        // count of 0.0 and every current row has a last-month model to compare with.
        for (Entry<Long, DynamicObject> e : userMap.entrySet()) {
            Long userId = e.getKey();
            DynamicObject user = e.getValue();

            // 每人本月处理任务取任务量系数, 系数不大于0时按1计
            List<DynamicObject> taskOfOneUser = taskGroupByUserOfCurMonth.get(userId);
            List<DynamicObject> taskOfOneUserOfLastMonth = taskGroupByUserOfLastMonth.get(userId);
            BigDecimal taskCount = zero;
            if (taskOfOneUser != null) {
                for (DynamicObject task : taskOfOneUser) {
                    BigDecimal curTask = task.getBigDecimal("coefficient");
                    // A coefficient of zero or less counts as one task; e.g. coefficients 0.5, 0
                    // and 1.2 sum to 0.5 + 1 + 1.2 = 2.7.
                    if (curTask.compareTo(BigDecimal.ZERO) <= 0) {
                        curTask = BigDecimal.ONE;
                        errorCount = errorCount.add(BigDecimal.ONE);
                    }
                    taskCount = taskCount.add(curTask);
                }
            }
            // The sum is rounded to one decimal place before ranking, so counts that differ only
            // beyond the first decimal tie.
            entryList.add(new EfficiencyModel(userId, user.getString("username"), user.getString("picture"), taskCount.setScale(1, RoundingMode.HALF_UP)));
            BigDecimal taskCountOfLastMonth = zero;
            if (taskOfOneUserOfLastMonth != null) {
                // Applies the same replacement rule as a stream; reduce yields an empty Optional
                // only for an empty list, and zero is used then.
                taskCountOfLastMonth = taskOfOneUserOfLastMonth.stream().map(t -> t.getBigDecimal("coefficient")).map(c -> c.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : c).reduce(BigDecimal::add).orElse(zero);
            }
            dataOfLastMonth.put(userId, new EfficiencyModel(userId, null, null, taskCountOfLastMonth.setScale(1, RoundingMode.HALF_UP)));
        }
        refreshErrorCountFP(errorCount);

        // 上个月获取排名
        if (!dataOfLastMonth.isEmpty()) {
            // Sorted highest count first. Only the ranks written here are used later, read back
            // through dataOfLastMonth by user id.
            List<EfficiencyModel> sortedLastData = dataOfLastMonth.values().stream().sorted((a, b) -> b.getTaskOfUser().compareTo(a.getTaskOfUser())).collect(Collectors.toList());
            int size = sortedLastData.size();
            sortedLastData.get(0).setTaskRankOfUser(1);
            for (int i = 1; i < size; i++) {
                EfficiencyModel cur = sortedLastData.get(i);
                EfficiencyModel last = sortedLastData.get(i - 1);
                // Tie handling: counts 10, 8, 8, 5 get ranks 1, 2, 2, 4.
                if (cur.getTaskOfUser().compareTo(last.getTaskOfUser()) == 0) {
                    cur.setTaskRankOfUser(last.getTaskRankOfUser());
                } else {
                    cur.setTaskRankOfUser(i + 1);
                }
            }
        }

        // 本月排序并获取排名
        entryList.sort((a, b) -> b.getTaskOfUser().compareTo(a.getTaskOfUser()));
        // entryList was sorted in descending order just above. List.sort is stable, so tied users
        // keep the iteration order of the userMap HashMap.
        int size = entryList.size();
        for (int i = 0; i < size; i++) {
            EfficiencyModel cur = entryList.get(i);
            if (i == 0) {
                cur.setTaskRankOfUser(1);
            } else {
                EfficiencyModel last = entryList.get(i - 1);
                if (cur.getTaskOfUser().compareTo(last.getTaskOfUser()) == 0) {
                    cur.setTaskRankOfUser(last.getTaskRankOfUser());
                } else {
                    cur.setTaskRankOfUser(i + 1);
                }
            }
            // 设置本月和上月排名变化
            EfficiencyModel compareData = dataOfLastMonth.get(cur.getUserId());
            if (compareData != null) {
                // A positive value means the user moved up. Last rank 5 and current rank 2 give 3,
                // shown as "+3"; last 2 and current 4 give -2, shown as "-2"; no change is shown
                // as "+0".
                int rank = compareData.getTaskRankOfUser() - cur.getTaskRankOfUser();
                cur.setChangedTaskRankOfUser(rank < 0 ? rank + "" : rank > 0 ? "+" + rank : "+0");
            }
        }

        fillEntry(entryList);
    }

    /**
     * Replaces the grid content with the first five models of the already sorted list; a centre
     * with fewer members gets fewer rows.
     */
    private void fillEntry(ArrayList<EfficiencyModel> entryList) {
        List<EfficiencyModel> top5EntryData = entryList.stream().limit(5).collect(Collectors.toList());
        IDataModel model = getModel();
        model.deleteEntryData(KEY_ENTRY);

        model.beginInit();
        int size = top5EntryData.size();
        // Rows are created in one batch and then filled by index, so row i receives model i.
        // setValueFast writes straight into the row objects between beginInit and endInit.
        model.batchCreateNewEntryRow(KEY_ENTRY, size);
        DynamicObjectCollection efficiencyEntryEntity = model.getEntryEntity(KEY_ENTRY);
        DynamicProperty rank = efficiencyEntryEntity.getDynamicObjectType().getProperty("rank");
        DynamicProperty username = efficiencyEntryEntity.getDynamicObjectType().getProperty("username");
        DynamicProperty taskCount = efficiencyEntryEntity.getDynamicObjectType().getProperty("taskcount");
        DynamicProperty rankChange = efficiencyEntryEntity.getDynamicObjectType().getProperty("rankchange");
        DynamicProperty picture = efficiencyEntryEntity.getDynamicObjectType().getProperty("picture");

        for (int i = 0; i < size; i++) {
            EfficiencyModel efficiencyModel = top5EntryData.get(i);
            DynamicObject entry = efficiencyEntryEntity.get(i);
            rank.setValueFast(entry, efficiencyModel.getTaskRankOfUser());
            username.setValueFast(entry, efficiencyModel.getUserName());
            taskCount.setValueFast(entry, efficiencyModel.getTaskOfUser());
            rankChange.setValueFast(entry, efficiencyModel.getChangedTaskRankOfUser());
            picture.setValueFast(entry, efficiencyModel.getPicture());
        }

        model.endInit();
        IFormView view = getView();
        // updateView pushes the refilled entry to the client after endInit.
        view.updateView(KEY_ENTRY);
        setPropDataTag(1);
    }

    private void jumpToTaskRankDetailPage() {
        // Opens form "ssc_effic_taskrank_d_m" as a floating mobile page and forwards the
        // "sharecenter" parameter unchanged, so the opened form works on the same shared centre.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_effic_taskrank_d_m");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(ResManager.loadKDString("本月完成任务量排行", "SscEfficiencyTaskRankCardPlugin_0", "ssc-task-mobile", new Object[0]));
        parameter.setCustomParam("sharecenter", getView().getFormShowParameter().getCustomParam("sharecenter"));
        getView().showForm(parameter);
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        // Adds this card's title and a fixed prompt to the arguments the superclass collects; the
        // same prompt text is used for both "content" and "cellContent".
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.EfficiencyTaskRankCard.getCaption());
        String content = ResManager.loadKDString("点击查看本月完成任务量排行", "SscEfficiencyTaskRankCardPlugin_1", "ssc-task-mobile", new Object[0]);
        args.put("content", content);
        args.put("cellContent", content);
    }

    private void refreshErrorCountFP(BigDecimal errorCount) {
        // Shows the warning panel only when at least one coefficient was replaced, with the count
        // filling the %s of the localized message. Otherwise the panel is hidden, so a later
        // refresh clears an earlier warning.
        if (errorCount.compareTo(BigDecimal.ZERO) > 0) {
            ((Label) getControl("errorcountlabel")).setText(String.format(ResManager.loadKDString("%s条任务获取任务量系数失败，默认为标准系数1.00。", "SscEfficiencyTaskRankCardPlugin_4", "ssc-task-mobile", new Object[0]), errorCount));
            getView().setVisible(Boolean.TRUE, "errorcountfp");
        } else {
            getView().setVisible(Boolean.FALSE, "errorcountfp");
        }
    }
}
