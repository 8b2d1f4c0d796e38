/*
 * Scheduled job that warns users when the current month's quality-check failure rate reaches their
 * threshold. execute first builds a rate map with one entry per shared center and user group, plus
 * a center-wide total stored under user group -1, all keyed by WarnkeyModel.textkey(). It then
 * loads each user who has a warning parameter row and reads that user's warning map. An entry
 * sends a message-center notice when it is enabled, was not already notified today and its rate is
 * at or above the user's threshold. The entry is then stamped with today's yyyyMMdd and the map is
 * saved per user, so each entry is notified at most once per day.
 */
package kd.ssc.task.mobile.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.task.mobile.common.UserParameterHelper;
import kd.ssc.task.mobile.formplugin.warn.WarnValueModel;
import kd.ssc.task.mobile.formplugin.warn.WarnkeyModel;
import kd.ssc.task.mobile.utils.CommonUtils;

public class SscWarningNoticeTask extends AbstractTask {

    /**
     * 日志器
     */
    private final static Log log = LogFactory.getLog(SscWarningNoticeTask.class);

    /**
     * 发送质检不合格率预警通知
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // 获取当天的时间字符串
        String yyyyMMdd = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // mapKey: "公式序号3_sscid_usergroup", mapValue: 质检不合格率(百分比值,n.nn, 只保留两位小数位.不做%号的处理!)
        Map<String/* 公式序号3_sscid_usergroup */, BigDecimal/* 质检不合格率(百分比值,n.nn)*/> ratiodataMap
                = this.getQualityTaskUnqualifiedRatiodataMap();

        // 获取所有用户的属性数据
        Set<Long> userIds = this.getAllUserWarningData();
        // Users are handled one by one; the rate map is computed once and shared by all of them.
        for (Long userId : userIds) {

            // 读取某用户的属性值
            // key: sscid_usergroup_formid, value: 通知时间yyyyMMdd_预警启用标志0|1_预警值(百分比n.nn)
            Map<String, String> map = UserParameterHelper.getWarnningValueMap(userId);
            log.info("开始 - 发送质检不合格率预警通知:" + userId + ":" + map);

            // Any exception from parsing, sending or saving is rethrown as a KDException carrying
            // the user's map. This ends the run, and the remaining users are not processed.
            try {
                // 逐行遍历用户定义的预警数据
                for (Map.Entry<String, String> keyvalue : map.entrySet()) {

                    String key = keyvalue.getKey();
                    String value = keyvalue.getValue();

                    // key模型实例
                    WarnkeyModel keyModel = WarnkeyModel.parse(key);

                    // 值模型实例
                    WarnValueModel valueModle = WarnValueModel.parse(value);
                    // Compared with today's yyyyMMdd below to suppress a second notice on the same
                    // day.
                    String noticetime = valueModle.getNoticetime();              // 通知时间yyyyMMdd

                    // 获取质检不合格率(百分比值,n.nn, 只保留两位小数位.不做%号的处理!)
                    BigDecimal ratio = ratiodataMap.get(keyModel.textkey());
                    // No rate means the center or group had no quality-checked task this month;
                    // those entries and zero rates are skipped, and the map is left as it was.
                    if (ratio == null || ratio.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 计算预警
                    // 条件: 1.预警已开启 2.目前的日期当天没有通知过 3.当月质检不合格率超出预警值
                    if (StringUtils.equals(valueModle.getWarningNotice(), "1")
                            && !StringUtils.equals(yyyyMMdd, noticetime)) {

                        // A null threshold skips the entry; a non-numeric one makes new BigDecimal
                        // throw, which the outer catch rethrows.
                        String warningValue = valueModle.getWarningValue();
                        if (warningValue == null) {
                            continue;
                        }

                        BigDecimal setValue = new BigDecimal(warningValue);
                        // The check is inclusive and compareTo ignores scale, so a rate of 12.50
                        // against a threshold of "12.5" sends a notice.
                        if (ratio.compareTo(setValue) >= 0) {

                            // 组装消息内容
                            MessageInfo messageInfo = createMessageInfo(userId, keyModel, ratio);

                            // 发送消息
                            MessageCenterServiceHelper.sendMessage(messageInfo);

                            // 更新map里该key对应的值-跟新通知日期
                            valueModle.setNoticetime(yyyyMMdd);
                            // 更新valueMap
                            map.put(key, valueModle.textValue());
                        }

                    }
                }
                // 保存用户的预警属性值
                UserParameterHelper.saveWarningValueMap(userId, map);
                // Logged after the save, so it shows the map with the new notice dates.
                log.info("完成 - 发送质检不合格率预警通知:" + userId + ":" + map);

            } catch (Exception ex) {
                throw new KDException(ex, BosErrorCode.systemError,
                        String.format(ResManager.loadKDString("[共享洞察]质检不合格率预警值通知定时任务,发送消息失败:%s", "SscWarningNoticeTask_2", "ssc-task-mobile"), map));
            }
        }
    }

    /**
     * 创建消息
     */
    public static MessageInfo createMessageInfo(Long userId, WarnkeyModel keyModel, BigDecimal ratio) {
        // Builds a notice for a single recipient; the user and key come from the entry that
        // crossed its threshold.
        MessageInfo messageInfo = new MessageInfo();

        // 消息内容的标签
        messageInfo.setTag(ResManager.loadKDString("共享洞察", "SscWarningNoticeTask_3", "ssc-task-mobile"));
        // 消息标题
        String title = ResManager.loadKDString("共享洞察：质检不合格率超过预警值(当天不再提醒)",
                "SscWarningNoticeTask_0", "ssc-task-mobile");
        messageInfo.setTitle(title);
        // 消息内容
        String text = ResManager.loadKDString("当月质检不合格率%s%%，已超过预警值，请点击链接查看详细",
                "SscWarningNoticeTask_1", "ssc-task-mobile");
        // The rate is shown with one decimal, rounded half up, so 12.35 appears as 12.4; %% in the
        // template becomes a literal percent sign.
        messageInfo.setContent(String.format(text, ratio.setScale(1, RoundingMode.HALF_UP)));

        // 接收人id:userId
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        // 消息类型：系统消息
        messageInfo.setType("message");
        // 消息链接地址
        String accountId = RequestContext.get().getAccountId();
        // The mobile link carries the account id twice, plus notice=1, the center and group from
        // the key, and the two card form ids to open.
        messageInfo.setMobContentUrl(String.format("%s/mobile.html?accountId=%s&form=ssc_subject_card_m" +
                        "?notice=1&accountId=%s&sharecenter=%s&usergroup=%s&formIds=ssc_unqualified_card_m,ssc_unqualified_trend_m"
                , UrlService.getDomainContextUrl(), accountId, accountId, keyModel.getSscid(), keyModel.getUsergroup()));
        // 消息渠道
        messageInfo.setNotifyType("");
        return messageInfo;
    }

    /**
     * 获取质检不合格率数据
     */
    private Map<String/* 公式序号3_sscid_usergroup */, BigDecimal/* 质检不合格率(百分比值,n.nn, 只保留两位小数位.不做%号的处理!)*/>
    getQualityTaskUnqualifiedRatiodataMap() {

        // sql结果数据
        // 1.取当月创建的任务数据
        // 2.取有质检单据的数据(质检样本库主键大于0)
        // 3.按照sscid 和 usergroup 分组,
        Map<String/* 公式序号3_sscid_usergroup */, BigDecimal/* 质检不合格率(百分比值,n.nn, 只保留两位小数位.不做%号的处理!)*/>
                dataMap = new HashMap<>();
        // 按sscid 和 usergroup 分组
        try (DataSet taskDataSet = getQualityTaskDataSet();
             DataSet groupDataSet = taskDataSet// 分组数据
                     .groupBy(new String[]{"sscid", "usergroup"})//
                     .count("taskcount")// 总数
                     .sum("(case when qualityresult='0' then 1 else 0 end) as unpass", "nopasscount")
                     .finish();
             DataSet sscDataSet = groupDataSet.copy().select(new String[]{"sscid", "taskcount", "nopasscount"})
                     // 每个sscid的数据
                     .groupBy(new String[]{"sscid"}).sum("taskcount").sum("nopasscount").finish()) {

            // 构建sscid和usergroup(明细)记录行
            for (Row row : groupDataSet) {
                // Each row is one center and user group pair that has at least one quality-checked
                // task, so taskcount is at least 1.
                Long sscid = row.getLong("sscid");
                Long usergroup = row.getLong("usergroup");

                // 计算数据
                Integer taskcount = row.getInteger("taskcount");
                Integer nopasscount = row.getInteger("nopasscount");
                // 百分比, 当月质检不合格率
                BigDecimal ratio = CommonUtils.divide(nopasscount * 100, taskcount, 2);

                // key:计算公式序号_sscid_usergroup
                WarnkeyModel warnkeyModel = new WarnkeyModel(//
                        "ssc_unqualified_trend_m", sscid, usergroup);

                // 将计算公式序号_sscid_usergroup 和结果保存到数据集合
                dataMap.put(warnkeyModel.textkey(), ratio);
            }
            // 构建sscid(汇总值)记录行
            for (Row row : sscDataSet) {
                // Center totals are re-summed from the group rows. For example, a group with 1
                // failure out of 4 and another with 3 out of 6 give 4 out of 10, which is 40.00.
                Long sscid = row.getLong("sscid");
                // 汇总值的usergroup记录为-1
                Long usergroup = -1L;

                // 计算数据
                Integer taskcount = row.getInteger("taskcount");
                Integer nopasscount = row.getInteger("nopasscount");
                // 百分比, 当月质检不合格率
                BigDecimal ratio = CommonUtils.divide(nopasscount * 100, taskcount, 2);

                // key:计算公式序号_sscid_usergroup
                WarnkeyModel warnkeyModel = new WarnkeyModel(//
                        "ssc_unqualified_trend_m", sscid, usergroup);
                // 保存数据
                dataMap.put(warnkeyModel.textkey(), ratio);
            }
        }
        // The map is empty when no quality-checked task exists this month; every user entry is
        // then skipped.
        return dataMap;
    }

    /**
     * 获取所有设置了预警属性的用户
     */
    private Set<Long> getAllUserWarningData() {
        // The positional ? markers are bound in list order. A user can own several matching rows,
        // and the set keeps each id once.
        String sql = " SELECT FUSERID FROM T_BAS_USERPARAMETER WHERE FFORMID=? AND FEXTEND=? AND FISLISTOPTION=? ";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FFORMID", Types.VARCHAR, "ssc_index_m"));
        params.add(new SqlParameter(":FEXTEND", Types.VARCHAR, "SSC_UK_WARNINGValue"));
        params.add(new SqlParameter(":FISLISTOPTION", Types.BOOLEAN, Boolean.FALSE));
        try (DataSet dsAll = DB.queryDataSet(
                "kd.ssc.task.mobile.task.AbstactWarningNoticeTask_userIds",
                DBRoute.base, sql, params.toArray(new SqlParameter[0]))) {

            Set<Long> set = new HashSet<>();
            for (Row row : dsAll) {
                long userId = row.getLong(0);
                set.add(userId);
            }
            return set;
        }
    }

    /**
     * 获取质检单据sql
     * <p>
     * 1.取当月创建的任务数据
     * 2.取有质检单据的数据(质检样本库主键大于0)
     */
    private DataSet getQualityTaskDataSet() {
        // Self-join on the history table: t1 supplies the center, quality result and
        // sample-library id, and the source task row t2 supplies the user group. Rows are taken
        // from the first day of the current month by server date, with no upper bound.
        return DB.queryDataSet("kd.ssc.task.mobile.task.AbstactWarningNoticeTask_getQualityTaskDataSet", DBRoute.of("ssc"),
                "SELECT t1.FSSCID as sscid,t2.FUSERGROUP as usergroup,t1.FID as id,t1.fqualityresult as qualityresult"
                        + " FROM T_TK_TASKHISTORY t1, T_TK_TASKHISTORY t2"
                        + " WHERE t1.FSOURCETASKID = t2.FID AND t1.fqualitysamplelibraryid > 0"
                        + " AND t1.FTASKCREATETIME >= ? ",
                new Object[]{LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())});
    }
}
