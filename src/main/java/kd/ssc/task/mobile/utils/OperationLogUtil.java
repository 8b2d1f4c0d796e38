/*
 * Records system operation logs for the current request. buildLogInfo fills an AppLogInfo from
 * RequestContext (user, organization, client and login IP) plus the current time from
 * TimeServiceHelper, and log hands that entry to the ILogService obtained from ServiceFactory,
 * tagging it with the app id held in APP_ID.
 */
package kd.ssc.task.mobile.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 操作日志工具类
 */
public class OperationLogUtil {

    private OperationLogUtil() {
    }

    /**
     * Looked up once, when the class is first initialized, and then reused by every log call.
     */
    private static final String APP_ID = AppMetadataCache.getAppInfo("ssc").getId();

    /**
     * 构建日志信息
     */
    public static AppLogInfo buildLogInfo(String opName,String opDescription,String bizAppId,String bizEntityNumber){
        // Needs an active request context, since every user, organization and client field is read
        // from it.
        RequestContext context = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(context.getCurrUserId());
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOrgID(context.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(context.getClient());
        logInfo.setClientIP(context.getLoginIP());
        // The same client value fills both client type and client name.
        logInfo.setClientName(context.getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }

    /**
     * 新增一条系统操作日志
     */
    public static void log(String opName,String opDescription, String bizEntityNumber){
        ILogService service  = ServiceFactory.getService(ILogService.class);
        // bizAppId is always APP_ID here, so only the entity number varies per call.
        service.addLog(OperationLogUtil.buildLogInfo(
                opName,
                opDescription,
                APP_ID,
                bizEntityNumber
        ));
    }
}
