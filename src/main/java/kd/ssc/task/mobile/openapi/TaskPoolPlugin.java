/*
 * Serves a mobile web API call that fills a data panel card with three task counts for the calling
 * user's shared center: tasks received, tasks processed and tasks still pending. doCustomService
 * picks one center from those TeamLeaderApi lists for the current user. It then runs three count
 * queries. All three share userFilter for the center scope and getCommonFilter, which excludes
 * quality-check tasks and can add a date window. The optional startDate and endDate parameters
 * must match yyyy-MM-dd. A bad date or a non-numeric center value makes the result a failure with
 * error code 2000 instead of throwing.
 */
package kd.ssc.task.mobile.openapi;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.kuep.capp.model.card.DataPanelCard;
import kd.kuep.capp.sdk.DataPanelCardProxy;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.common.TeamLeaderApi;
import kd.ssc.task.mobile.utils.DateSpanCommonUtils;

public class TaskPoolPlugin implements IBillWebApiPlugin {

    public static final Log logger = LogFactory.getLog(TaskPoolPlugin.class);

    /**
     * default value for user groups
     */
    private static final String DEFUALT_GROUPID = "-1";
    /**
     * Keys read from the request map by getCommonFilter; an absent or empty value passes null to
     * DateSpanCommonUtils.timeSection for that end of the window.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    public TaskPoolPlugin() {

    }


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        logger.info("TaskPoolPlugin request parameters：" + params);
        ApiResult result = new ApiResult();
        // Success is set up front; only the no-center early return and the catch below switch it
        // to false.
        result.setSuccess(true);
        try {
            long userId = RequestContext.get().getCurrUserId();
            logger.info("the operator : " + userId);
            List<ComboItem> items = TeamLeaderApi.getSscenters(userId, "ssc_index_m");
            // Values are compared as strings, not numbers, so between "12" and "9" the center "12"
            // wins, because '1' sorts before '9'.
            ComboItem item = items.stream().min((o1, o2) -> o1.getValue().compareTo(o2.getValue())).orElse(null);
            // An empty center list leaves item null, which gives a failure message without an
            // error code.
            if (item == null) {
                result.setSuccess(false);
                result.setMessage("no shared center");
                return result;
            }
            String value = item.getValue();
            logger.info("the orgId : " + value);
            // according to the current organization to get data
            int currentCount = getCurrentCount(Long.parseLong(value),DEFUALT_GROUPID ,params);
            int decreaseCount = getDecreaseCount(Long.parseLong(value), DEFUALT_GROUPID, params);
            int increaseCount = getIncreaseCount(Long.parseLong(value), DEFUALT_GROUPID, params);
            logger.info(String.format("currentCount:%s ,decreaseCount:%s ,increaseCount:%s", currentCount, decreaseCount, increaseCount));
            DataPanelCardProxy dataPanelCardProxy = new DataPanelCardProxy();
            DataPanelCard dataPanelCard = dataPanelCardProxy.getDataPanelCard();
            dataPanelCard.setCardTitle(ResManager.loadKDString("共享任务处理进度","TaskPoolPlugin_0", "ssc-task-mobile"));
            // Labels come from the resource bundle, with the literals as default text; counts are
            // shown as strings in the order new, processed, pending.
            dataPanelCardProxy.addDataList(ResManager.loadKDString("新增","TaskPoolPlugin_1", "ssc-task-mobile"), increaseCount + "", null, null, null, null, null, null);
            dataPanelCardProxy.addDataList(ResManager.loadKDString("已处理","TaskPoolPlugin_2", "ssc-task-mobile"), decreaseCount + "", null, null, null, null, null, null);
            dataPanelCardProxy.addDataList(ResManager.loadKDString("待处理","TaskPoolPlugin_3", "ssc-task-mobile"), currentCount + "", null, null, null, null, null, null);
            result.setData(dataPanelCard);
        } catch (NumberFormatException | DateTimeParseException e) {
            logger.error("TaskPoolPlugin handle failed ", e);
            result.setSuccess(false);
            result.setErrorCode("2000");
            result.setMessage("data parsing failed");
        }
        return result;
    }

    /**
     * The quality-sample condition is always applied; the date window on the field named by param
     * is added only when isCur is true. Dates are parsed on every call, so a month written without
     * a leading zero fails the pattern and throws DateTimeParseException.
     */
    private static QFilter getCommonFilter(Map<String, Object> params, String param, boolean isCur) {
        LocalDate startLocalDate = null;
        LocalDate endLocalDate = null;
        if (!ObjectUtils.isEmpty(params.get(START_DATE))) {
            startLocalDate = LocalDate.parse(params.get(START_DATE).toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        if (!ObjectUtils.isEmpty(params.get(END_DATE))) {
            endLocalDate = LocalDate.parse(params.get(END_DATE).toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // getCurrentCount passes isCur false and a null field, so the pending count ignores the
        // date window.
        if (isCur) {
            return notQuaCheckTask.and(DateSpanCommonUtils.timeSection(param, startLocalDate, endLocalDate));
        } else {
            return notQuaCheckTask;
        }
    }


    /**
     * get the number of new tasks received in a given time period
     *
     * @param sscId       shared center id
     * @param userGroupId user group id
     */
    private static int getIncreaseCount(Long sscId, String userGroupId, Map<String, Object> params) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter statusFilter = new QFilter("pooltype", "=", "1");
        QFilter commonFilter = getCommonFilter(params, "receivetime", true);

        // New tasks are pool-type 1 rows in task_task plus every task_taskhistory row whose
        // receivetime is in the window; the history query has no pool-type condition. Both
        // datasets are closed by try-with-resources.
        try (DataSet dataSetTask = QueryServiceHelper.queryDataSet("ssc", "task_task", "id", new QFilter[]{userFilter, commonFilter, statusFilter}, null);
             DataSet dataSetTaskHis = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id", new QFilter[]{userFilter, commonFilter}, null);) {
            return dataSetTask.count("id", false) + dataSetTaskHis.count("id", false);
        }

    }


    /**
     * get the number of treated tasks in a given time period
     *
     * @param sscId       shared center id
     * @param userGroupId user group id
     */
    private static int getDecreaseCount(Long sscId, String userGroupId, Map<String, Object> params) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter commonFilter = getCommonFilter(params, "completetime", true);

        // Processed tasks are history rows whose completetime falls in the window.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ssc", "task_taskhistory", "id", new QFilter[]{userFilter, commonFilter}, null)) {
            return dataSet.count("id", false);
        }
    }

    /**
     * get the number of tasks currently pending
     *
     * @param sscId       shared center id
     * @param userGroupId user group id
     */
    private static int getCurrentCount(Long sscId, String userGroupId, Map<String, Object> params) {
        QFilter userFilter = userFilter(sscId, userGroupId);
        QFilter statusFilter = new QFilter("pooltype", "=", "1");
        QFilter commonFilter = getCommonFilter(params, null, false);

        // Pending tasks are current pool-type 1 rows in task_task, with no time limit.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ssc", "task_task", "id", new QFilter[]{userFilter, statusFilter, commonFilter}, null)) {
            return dataSet.count("id", false);
        }
    }

    /**
     * build the filter by shared center and, unless it is the default, user group
     *
     * @param sscId       shared center id
     * @param userGroupId user group id
     */
    private static QFilter userFilter(Long sscId, String userGroupId) {
        QFilter userFilter = new QFilter("sscid", "=", sscId);
        // Null, empty or "-1" all skip the group condition. Every caller in this class passes
        // DEFUALT_GROUPID, so the counts cover the whole center. Any other non-numeric group id
        // would make Long.valueOf throw NumberFormatException.
        if (userGroupId == null || "".equals(userGroupId) || DEFUALT_GROUPID.equals(userGroupId)) {
            return userFilter;
        } else {
            return userFilter.and("usergroup.id", "=", Long.valueOf(userGroupId));
        }
    }

}
