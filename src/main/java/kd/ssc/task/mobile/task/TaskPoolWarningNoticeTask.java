/*
 * Sends each user a daily mobile alert when the number of processing tasks in a shared center and
 * user group reaches that user's configured warning value, then stamps today's date into the
 * user's settings so later runs on the same day skip it. execute loads every user's settings JSON
 * and the full set of processing tasks once, and passes that task collection to every check and
 * count. Each settings key has the form card#sscId#groupId and each value the form
 * warning#switch#lastNoticeDate. Messages are sent before dates are stamped; if sending throws, no
 * date is written and the next run tries again.
 */
package kd.ssc.task.mobile.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.task.mobile.common.TaskFilterEnum;
import kd.ssc.task.mobile.enums.TaskPoolTypeEnum;

/**
 * 共享移动中心 任务池预警定时任务类，一天提醒一次
 */
public class TaskPoolWarningNoticeTask extends AbstractTask {

    /**
     * 定时任务入口函数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 1.读取所有用户的预警配置数据
        try (DataSet userNoticeDataSet = getAllUserWarningDataSet()) {
            // 2.当前处于处理中的所有任务数据
            DynamicObjectCollection allTasks = getAllTasks();

            // 3.所有用户、预警配置、今日未发送的预警数据
            Map<Long, Map<String, String>> filterWarningDataMap = new HashMap<>();
            // Column 0 is FUSERID and column 1 is FDATA, matching the SELECT order in
            // getAllUserWarningDataSet.
            for (Row next : userNoticeDataSet) {
                long userId = next.getLong(0);
                String jsonStr = next.getString(1);
                // Users with no matching warnings still get an entry holding an empty map. That
                // map produces no messages, and updateNoticeDateByUser keeps their settings from
                // being rewritten.
                filterWarningDataMap.put(userId, this.translateToNoticeMap(jsonStr, allTasks));
            }
            // The map is empty only when no user has a settings row, because every row adds an
            // entry even if its inner map is empty.
            if (CollectionUtils.isEmpty(filterWarningDataMap)) {
                return;
            }

            // 4.将预警数据MAP转换为消息列表对象
            List<MessageInfo> messageInfos = this.translateWarningDataMapToMessgeInfos(filterWarningDataMap, allTasks);
            // 5.发送消息
            messageInfos.forEach(MessageCenterServiceHelper::sendMessage);

            // 6.发送完成后更新发送时间
            this.updateNoticeDate(filterWarningDataMap);

        } catch (Exception ex) {
            // Any failure, including unparsable JSON or a non-numeric warning value, ends here, so
            // no dates are updated for any user in this run.
            throw new KDException(ex, BosErrorCode.systemError,
                ResManager.loadKDString("[共享任务中心移动端]任务池预警值通知定时任务，发送消息失败。", "TaskPoolWarningNoticeTask_2", "ssc-task-mobile", new Object[0]));
        }
    }

    /**
     * 发送完成后更新发送时间
     *
     * @param filterWarningDataMap 预警数据MAP
     */
    private void updateNoticeDate(Map<Long, Map<String, String>> filterWarningDataMap) {
        for (Entry<Long, Map<String, String>> entry : filterWarningDataMap.entrySet()) {
            Long userId = entry.getKey();
            // Reloads the stored settings instead of reusing the JSON read at the start, so the
            // date is merged into what is in the database now.
            Map<String, String> userWarningMapData = this.getUserCurrentWarningMapData(userId);
            updateNoticeDateByUser(userWarningMapData, entry);
        }
    }

    /**
     * 获取用户预警配置：
     * key=任务卡片名称#共享中心ID#用户组ID
     * value=currentWarningValue #notice #noticeTime 对应预警值#开关值（0未启动，1启用），最后一次信息提醒时间
     *
     * @param userId 用户ID
     * @return 用户当前的预警配置MAP对象
     */
    private Map<String, String> getUserCurrentWarningMapData(Long userId) {
        Map<String, String> jsonMap = new HashMap<>();
        String sql = " SELECT FDATA FROM T_BAS_USERPARAMETER WHERE FUSERID=? AND FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FUSERID", Types.BIGINT, userId));
        params.add(new SqlParameter(":FFORMID", Types.VARCHAR, "ssc_index_m"));
        params.add(new SqlParameter(":FEXTEND", Types.VARCHAR, "SSC_USERPARAMETER_KEY"));
        params.add(new SqlParameter(":FISLISTOPTION", Types.BOOLEAN, Boolean.FALSE));

        // Only the first matching row is read; no row gives null, which leaves jsonMap empty.
        ResultSetHandler<String> action = rs -> rs.next() ? rs.getString(1) : null;
        String jsonData = DB.query(DBRoute.base, sql, params.toArray(new SqlParameter[0]), action);
        if (StringUtils.isNotBlank(jsonData)) {
            // The parsed map is mutable and is written back whole by updateNoticeDateByUser.
            jsonMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonData, Map.class);
        }
        return jsonMap;
    }

    /**
     * Rewrites the last-notice date only for task pool card keys that were notified this run, then
     * saves the user's whole settings map. Keys of other cards and keys that were not notified go
     * back unchanged.
     */
    private void updateNoticeDateByUser(Map<String, String> userWarningMapData, Entry<Long, Map<String, String>> noticeSendEntry) {
        // 预警关键值与对应预警值MAP：key=任务卡片名称#共享中心ID#用户组ID,value=预警值#开关值#提醒日期
        Map<String, String> warningKeyValueMap = noticeSendEntry.getValue();
        if (CollectionUtils.isEmpty(warningKeyValueMap)) {
            return;
        }

        Long userId = noticeSendEntry.getKey();
        warningKeyValueMap.forEach((key, value) -> {
            // cardname#sscId#groupId=warning#isNotice#noticeTime
            String[] beforeUpdateDateStrArray = userWarningMapData.get(key).split("#");
            // Only task pool card keys were sent a message, so only they get today's date.
            if (beforeUpdateDateStrArray.length != 3 || !"scc_taskpool_card_m".equals(key.split("#")[0])) {
                return;
            }
            // Keeps the warning value and switch and replaces only the date part, e.g. "10#1#<old
            // date>" becomes "10#1#" plus today's ISO date (yyyy-MM-dd), which is the format
            // translateToNoticeMap compares against.
            String afterUpdateDateStr = beforeUpdateDateStrArray[0] + "#" + beforeUpdateDateStrArray[1] + "#" + LocalDate.now();
            userWarningMapData.put(key, afterUpdateDateStr);
        });

        // All entries are serialized, including untouched ones, so saving does not drop other card
        // settings.
        String jsonData = SerializationUtils.toJsonString(userWarningMapData);
        ParameterHelper.saveUserCustParameter(userId, "ssc_index_m", "SSC_USERPARAMETER_KEY", jsonData);
    }

    /**
     * 将预警数据MAP转换为消息列表对象 如 { 1=[scc_taskpool_card_m#1585755300276870144#-1_100_2,scc_taskpool_card_m#1585755300276870144#1_1_2], 1585755300276870145=[scc_taskpool_card_m#1585755300276870144#-1_100_2] }
     *
     * @param filterWarningDataMap 预警数据MAP
     * @return 消息列表对象
     */
    private List<MessageInfo> translateWarningDataMapToMessgeInfos(Map<Long, Map<String, String>> filterWarningDataMap, DynamicObjectCollection allTasks) {
        List<MessageInfo> messageInfos = new ArrayList<>();
        // A user gets one message for each notified task pool key, so two groups over their limits
        // give two messages.
        for (Entry<Long, Map<String, String>> entry : filterWarningDataMap.entrySet()) {
            Long userId = entry.getKey();
            Map<String, String> WarningKeyValueMap = entry.getValue();
            // Each message is addressed only to the user who owns the settings.
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);

            // Key=scc_taskpool_card_m#1585755300276870144#1_1_2
            for (Entry<String, String> WarningKeyValueEntry : WarningKeyValueMap.entrySet()) {
                String[] warningKeyValueSplit = WarningKeyValueEntry.getKey().split("#");
                String cardName = warningKeyValueSplit[0];
                // Only task pool card keys produce a message.
                if (!"scc_taskpool_card_m".equals(cardName)) {
                    continue;
                }
                String sscId = warningKeyValueSplit[1];
                String groupId = warningKeyValueSplit[2];
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setTag(ResManager.loadKDString("共享洞察", "TaskPoolWarningNoticeTask_3", "ssc-task-mobile", new Object[0]));
                messageInfo.setTitle(ResManager.loadKDString("共享洞察：任务池存量预警（当天不再提醒）", "TaskPoolWarningNoticeTask_0", "ssc-task-mobile", new Object[0]));
                // Recounts the stock with the same filter the threshold check used, so the number
                // shown matches the one that triggered the alert.
                messageInfo.setContent(String.format(ResManager.loadKDString("当前存量%s，已超过预警值，请点击链接查看。", "TaskPoolWarningNoticeTask_1", "ssc-task-mobile", new Object[0]),
                    filterCurrentStockBySscIdAndGroupId(sscId, groupId, allTasks)));
                messageInfo.setUserIds(userIds);
                messageInfo.setType("message");
                // The account comes from the context of the running job and appears twice in the
                // URL.
                String accountId = RequestContext.get().getAccountId();

                // The mobile link carries the shared center and user group from the settings key
                // so the page can open on that pool.
                messageInfo.setMobContentUrl(String.format("%s/mobile.html?accountId=%s&form=ssc_subject_card_m?notice=1&accountId=%s&sharecenter=%s&usergroup=%s&formIds=scc_taskpool_card_m",
                    UrlService.getDomainContextUrl(), accountId, accountId, sscId, groupId));
                messageInfo.setNotifyType("");

                messageInfos.add(messageInfo);
            }
        }
        return messageInfos;
    }

    /**
     * 查询当前所有处理中的任务数据
     *
     * @return 任务池中所有处理中任务的数据
     */
    private DynamicObjectCollection getAllTasks() {
        // Only tasks in the processing pool that are not quality-check samples count as stock.
        QFilter statusFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        // Only sscid and usergroup.id are read later, by filterCurrentStockBySscIdAndGroupId.
        return QueryServiceHelper.query("task_task", "id,sscid,usergroup.id", new QFilter[] {statusFilter, notQuaCheckTask});
    }

    /**
     * 将用户预警配置读取出的JSON对象过滤成预警通知对象
     * 对应为：key=任务卡片名称#共享中心ID#用户组ID value=预警值#开关值#最后提醒日期
     *
     * @param jsonStr 从数据库中读出的用户预警配置JSON对象
     * @return 任务卡片预警提醒数据，每个任务卡片根据共享中心、用户组不同，对应信息不同
     */
    private Map<String, String> translateToNoticeMap(String jsonStr, DynamicObjectCollection allCurrentTaskObjects) {
        HashMap<String, String> noticeWarningMap = new HashMap<>();
        // A blank settings string gives an empty map, so that user gets no messages.
        if (StringUtils.isBlank(jsonStr)) {
            return noticeWarningMap;
        }
        Map<String, String> warningMap = (Map<String, String>) SerializationUtils.fromJsonString(jsonStr, Map.class);
        // 遍历每个用户的所有预警数据
        for (Entry<String, String> entry : warningMap.entrySet()) {
            String[] keySplit = entry.getKey().split("#");
            // Keys without exactly three parts are skipped, so a malformed entry cannot cause an
            // index error later.
            if (keySplit.length != 3) {
                continue;
            }
            String sscId = keySplit[1];
            String groupId = keySplit[2];
            String[] valueSplit = entry.getValue().split("#");
            // Values must also split into warning, switch and date; with fewer parts the entry is
            // ignored.
            if (valueSplit.length != 3) {
                continue;
            }
            String warningValue = valueSplit[0];
            String isNotice = valueSplit[1];
            String noticeDate = valueSplit[2];
            // 发送条件为：1.当前处理中任务数量超过预警值 2.开启预警提示 3.关键字符串对应日期与现在的日期不同
            if (this.isExceedWarningValue(sscId, groupId, warningValue, allCurrentTaskObjects) && StringUtils.equals(isNotice, "1") && !LocalDate.now().toString().equals(noticeDate)) {
                // The original key and value are kept so later steps can split them again. The
                // card name is not checked here; that happens when messages are built.
                noticeWarningMap.put(entry.getKey(), entry.getValue());
            }
        }
        return noticeWarningMap;
    }

    /**
     * 判断当前共享中心、用户组任务数量是否超过预警值
     *
     * @param sscId 共享中心ID
     * @param groupId 用户组ID
     * @param warningValue 预警值
     * @return true超过，false未超过
     */
    private Boolean isExceedWarningValue(String sscId, String groupId, String warningValue, DynamicObjectCollection allCurrentTaskObjects) {
        // A warning value of "0" turns the check off and avoids dividing by zero.
        if (StringUtils.equals("0", warningValue)) {
            return false;
        }
        // 过滤出共享中心、用户组对应的当前存量
        long currentCountBySscIdAndGroupId = filterCurrentStockBySscIdAndGroupId(sscId, groupId, allCurrentTaskObjects);
        // The ratio is rounded down to one decimal: 9 tasks against 10 gives 0.9 (not exceeded);
        // 10 against 10 gives 1.0 (exceeded). For a positive warning value this means count >=
        // warning.
        BigDecimal percent = BigDecimal.valueOf(currentCountBySscIdAndGroupId).divide(new BigDecimal(warningValue), 1, RoundingMode.FLOOR);
        return percent.compareTo(new BigDecimal("1")) >= 0;
    }

    /**
     * 过滤出对应共享中心、用户组的当前存量
     *
     * @param sscId 共享中心ID
     * @param groupId 用户组ID
     * @return 符合共享中心、用户组过滤条件的当前存量
     */
    private long filterCurrentStockBySscIdAndGroupId(String sscId, String groupId, DynamicObjectCollection allCurrentTaskObjects) {
        return allCurrentTaskObjects.stream().filter(dy -> {
            // Group id "-1" counts every task in the shared center whatever its user group; both
            // ids are compared as strings.
            return StringUtils.equals(sscId, dy.getString("sscid")) && ("-1".equals(groupId) || StringUtils.equals(groupId, dy.getString("usergroup.id")));
        }).count();
    }

    /**
     * 读取所有用户任务池预警配置数据
     *
     * @return 所有配置数据对应的数据集，列（user,data）
     */
    private DataSet getAllUserWarningDataSet() {
        // Loads the settings rows of all users in one query, using the same form, extend key and
        // list flag as the per-user read.
        String sql = " SELECT FUSERID,FDATA FROM T_BAS_USERPARAMETER WHERE FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FFORMID", Types.VARCHAR, "ssc_index_m"));
        params.add(new SqlParameter(":FEXTEND", Types.VARCHAR, "SSC_USERPARAMETER_KEY"));
        params.add(new SqlParameter(":FISLISTOPTION", Types.BOOLEAN, Boolean.FALSE));
        // The returned DataSet is closed by the try-with-resources block in execute.
        return DB.queryDataSet(TaskPoolWarningNoticeTask.class.getName(), DBRoute.base, sql, params.toArray(new SqlParameter[params.size()]));
    }

}
