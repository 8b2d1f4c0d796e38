/*
 * Fills a full-page mobile list that ranks every user of one shared centre by this month's
 * weighted completed-task volume, with each user's rank change against last month.
 * afterCreateNewData checks the "sharecenter" parameter and then calls refreshTaskRankList. That
 * method shows the centre name, loads the group members and the completed task history of last
 * month and this month, sums coefficients per user and month, and ranks both months with shared
 * ranks for ties. createRows writes every user into the entry grid and swaps the default panel for
 * the content panel. Coefficients of zero or less are counted as one without any warning.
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
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;
import kd.ssc.task.mobile.utils.CommonUtils;

/**
 * @Description: 共享中心效能看板 -- 本月完成任务量排行 -- 完整版
 */
public class SscEfficiencyTaskRankDetailMobFormPlugin extends SscCardTemplatePlugin {
    /**
     * Key of the entry grid that createRows clears and refills.
     */
    public static final String KEY_ENTRY = "entryentity";
    /**
     * KEY_DEFUALTFP names the panel shown when there is nothing to rank, and KEY_CONTENTFP the
     * panel holding the grid; each exit of refreshTaskRankList or createRows makes one visible and
     * hides the other.
     */
    public static final String KEY_DEFUALTFP = "defaultfp";
    public static final String KEY_CONTENTFP = "contenfp";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        // The shared centre id must be passed as a string custom parameter. Null aborts with a
        // business exception before any query, and a non-numeric value fails in Long.parseLong
        // below.
        String sscIdStr = (String) getView().getFormShowParameter().getCustomParam("sharecenter");
        if (sscIdStr == null) {
            throw new KDBizException(ResManager.loadKDString("未指定共享中心。", "SscEfficiencyTaskRankDetailMobFormPlugin_0", "ssc-task-mobile", new Object[0]));
        }
        refreshTaskRankList();
    }

    private void refreshTaskRankList() {
        // 共享中心Id
        Long sscId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("sharecenter"));
        Label ssclabel = (Label) getView().getControl("ssclabel");
        // The header label shows the value that CommonQueryHelper.getNameById returns for the
        // centre id in "bos_org".
        ssclabel.setText(CommonQueryHelper.getNameById("bos_org", sscId));
        // 查询当前共享中心下用户组的全体人员
        DynamicObjectCollection userEntry = QueryServiceHelper.query("task_usergroup",
                "entryentity.userfield userId, entryentity.userfield.name username, entryentity.userfield.picturefield picture",
                new QFilter("createorg", "=", sscId).toArray());
        // Keeps one row per distinct user with a positive id; when a user belongs to several
        // groups, the first row read wins.
        HashMap<Long, DynamicObject> userMap = new HashMap<>();
        userEntry.forEach(ue -> {
            long userId = ue.getLong("userId");
            if (userId > 0 && !userMap.containsKey(userId)) {
                userMap.put(userId, ue);
            }
        });
        // With no members, only the default panel is shown, and its label text is left as it is.
        if (userMap.isEmpty()) {
            IFormView view = getView();
            view.setVisible(Boolean.FALSE, KEY_CONTENTFP);
            view.setVisible(Boolean.TRUE, KEY_DEFUALTFP);
            return;
        }

        LocalDate now = LocalDate.now();
        LocalDate firstDayOfLastMonth = now.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()); // 上个月第一天
        Date beginQueryDate = CommonUtils.localDate2Date(firstDayOfLastMonth);
        // One query covers both months: from the first day of last month up to, but excluding, the
        // first day of next month.
        Date endQueryDate = CommonUtils.localDate2Date(now.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1));

        // 当前共享中心上月及本月已完成任务
        final QFilter filters = new QFilter("sscid", "=", sscId).and("pooltype", "=", "2")
                .and("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK)
                .and("completetime", ">=", beginQueryDate)
                .and("completetime", "<", endQueryDate);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_taskhistory", "id, personid, coefficient, completetime", filters.toArray());
        // 当前共享中心未处理任务
        if (tasks.isEmpty()) {
            final String text = ResManager.loadKDString("本月未发现已处理任务，请确认是否已开展审核工作。", "SscEfficiencyTaskRankDetailMobFormPlugin_1", "ssc-task-mobile", new Object[0]);
            ((Label) getControl("defaultlabel")).setText(text);
            IFormView view = getView();
            view.setVisible(Boolean.FALSE, KEY_CONTENTFP);
            view.setVisible(Boolean.TRUE, KEY_DEFUALTFP);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        Map<String, List<DynamicObject>> taskGroupByMonth = tasks.stream().collect(Collectors.groupingBy(t -> format.format(t.getDate("completetime"))));
        // Month keys use the same "yyyy-MM" format as the grouping and are built from today and
        // from the first day of last month.
        List<DynamicObject> taskOfCurMonth = taskGroupByMonth.get(format.format(new Date()));
        List<DynamicObject> taskOfLastMonth = taskGroupByMonth.get(format.format(beginQueryDate));

        // 按人分组
        Map<Long, List<DynamicObject>> taskGroupByUserOfCurMonth = taskOfCurMonth != null ?
                taskOfCurMonth.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))) : Collections.emptyMap();
        Map<Long, List<DynamicObject>> taskGroupByUserOfLastMonth = taskOfLastMonth != null ?
                taskOfLastMonth.stream().collect(Collectors.groupingBy(e -> e.getLong("personid"))) : Collections.emptyMap();
        final ArrayList<EfficiencyModel> entryList = new ArrayList<>();
        final HashMap<Long, EfficiencyModel> dataOfLastMonth = new HashMap<>();
        // 遍历共享中心下的人员
        BigDecimal zero = BigDecimal.ZERO.setScale(1, RoundingMode.HALF_UP);
        // Every member is ranked in both months, including users with no tasks, so each current
        // row finds a last-month model to compare with.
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
                    // A coefficient of zero or less counts as 1; e.g. 0.5, 0 and 1.2 add up to
                    // 2.7. Nothing here records how many coefficients were replaced.
                    if (curTask.compareTo(BigDecimal.ZERO) <= 0) {
                        curTask = BigDecimal.ONE;
                    }
                    taskCount = taskCount.add(curTask);
                }
            }
            // Counts are rounded to one decimal place before ranking, so values that are equal at
            // one decimal tie.
            entryList.add(new EfficiencyModel(userId, user.getString("username"), user.getString("picture"), taskCount.setScale(1, RoundingMode.HALF_UP)));
            BigDecimal taskCountOfLastMonth = zero;
            if (taskOfOneUserOfLastMonth != null) {
                taskCountOfLastMonth = taskOfOneUserOfLastMonth.stream().map(t -> t.getBigDecimal("coefficient")).map(c -> c.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : c).reduce(BigDecimal::add).orElse(zero);
            }
            dataOfLastMonth.put(userId, new EfficiencyModel(userId, null, null, taskCountOfLastMonth.setScale(1, RoundingMode.HALF_UP)));
        }

        // 上个月获取排名
        if (!dataOfLastMonth.isEmpty()) {
            List<EfficiencyModel> sortedLastData = dataOfLastMonth.values().stream().sorted((a, b) -> b.getTaskOfUser().compareTo(a.getTaskOfUser())).collect(Collectors.toList());
            int size = sortedLastData.size();
            sortedLastData.get(0).setTaskRankOfUser(1);
            // Tied counts share the earlier rank, and the next distinct count takes its position
            // plus one: 10, 8, 8, 5 rank as 1, 2, 2, 4.
            for (int i = 1; i < size; i++) {
                EfficiencyModel cur = sortedLastData.get(i);
                EfficiencyModel last = sortedLastData.get(i - 1);
                if (cur.getTaskOfUser().compareTo(last.getTaskOfUser()) == 0) {
                    cur.setTaskRankOfUser(last.getTaskRankOfUser());
                } else {
                    cur.setTaskRankOfUser(i + 1);
                }
            }
        }

        // 本月排序并获取排名
        entryList.sort((a, b) -> b.getTaskOfUser().compareTo(a.getTaskOfUser()));
        // Ties keep the order in which the userMap HashMap yielded the users, because List.sort is
        // stable.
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
                // Last rank minus current rank: moving from 5 to 2 gives "+3", moving from 2 to 4
                // gives "-2", and no move gives "+0".
                int rank = compareData.getTaskRankOfUser() - cur.getTaskRankOfUser();
                cur.setChangedTaskRankOfUser(rank < 0 ? rank + "" : rank > 0 ? "+" + rank : "+0");
            }
        }

        createRows(entryList);
    }

    /**
     * Writes one row per model in the given order, so the grid shows the whole sorted list.
     */
    private void createRows(ArrayList<EfficiencyModel> entryData) {
        IDataModel model = getModel();
        model.deleteEntryData(KEY_ENTRY);

        model.beginInit();
        int size = entryData.size();
        // Rows are created in one batch and then filled by index between beginInit and endInit,
        // using setValueFast on the resolved properties.
        model.batchCreateNewEntryRow(KEY_ENTRY, size);
        DynamicObjectCollection efficiencyEntryEntity = model.getEntryEntity(KEY_ENTRY);
        DynamicProperty rank = efficiencyEntryEntity.getDynamicObjectType().getProperty("rank");
        DynamicProperty username = efficiencyEntryEntity.getDynamicObjectType().getProperty("username");
        DynamicProperty taskCount = efficiencyEntryEntity.getDynamicObjectType().getProperty("taskcount");
        DynamicProperty rankChange = efficiencyEntryEntity.getDynamicObjectType().getProperty("rankchange");
        DynamicProperty picture = efficiencyEntryEntity.getDynamicObjectType().getProperty("picture");

        for (int i = 0; i < size; i++) {
            EfficiencyModel efficiencyModel = entryData.get(i);
            DynamicObject entry = efficiencyEntryEntity.get(i);
            rank.setValueFast(entry, efficiencyModel.getTaskRankOfUser());
            username.setValueFast(entry, efficiencyModel.getUserName());
            taskCount.setValueFast(entry, efficiencyModel.getTaskOfUser());
            rankChange.setValueFast(entry, efficiencyModel.getChangedTaskRankOfUser());
            picture.setValueFast(entry, efficiencyModel.getPicture());
        }

        model.endInit();
        IFormView view = getView();
        // After the grid is refreshed, the content panel replaces the default panel; in this
        // class, only this path makes the content visible.
        view.updateView(KEY_ENTRY);
        view.setVisible(Boolean.FALSE, KEY_DEFUALTFP);
        view.setVisible(Boolean.TRUE, KEY_CONTENTFP);
    }
}
