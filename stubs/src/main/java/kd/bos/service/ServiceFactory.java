// Stand-in for the host platform: platform services; the log service writes to table bos_operationlog and prints "oplog: ...".
package kd.bos.service;

import kd.bos.db.Database;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(new LogService());
        }
        // Any service type but ILogService throws here, whereas the platform's factory also
        // supplies its other service interfaces.
        throw new IllegalArgumentException("no such service: " + type.getName());
    }

    private static final class LogService implements ILogService {
        @Override
        public void addLog(AppLogInfo log) {
            Database.update("insert into bos_operationlog (userid, bizappid, bizobjid, orgid, optime, clienttype,"
                    + " clientname, clientip, opname, opdescription) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    log.getUserID(), log.getBizAppID(), log.getBizObjID(), log.getOrgID(), log.getOpTime(),
                    log.getClientType(), log.getClientName(), log.getClientIP(), log.getOpName(), log.getOpDescription());
            System.out.println("oplog: " + log.getBizObjID() + " " + log.getOpName() + ": " + log.getOpDescription());
        }
    }
}
