// Stand-in for the host platform: application parameters per organisation, read from bos_appparameter.
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.Database;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The value of one parameter of param's application and organisation, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        if (param.getOrgId() == null) {
            return null;
        }
        List<Map<String, Object>> rows = Database.query("select paramvalue, valuetype from bos_appparameter"
                + " where appid = ? and orgid = ? and paramkey = ?", param.getAppId(), param.getOrgId(), key);
        return rows.isEmpty() ? null : value(rows.get(0));
    }

    /** For each organisation id given (as text): its parameters of param's application, key to value. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>();
            for (Map<String, Object> row : Database.query("select paramkey, paramvalue, valuetype from bos_appparameter"
                    + " where appid = ? and orgid = ?", param.getAppId(), orgId)) {
                values.put((String) row.get("paramkey"), value(row));
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
    }

    /** The stored text as its type says: boolean, int, long, decimal, else string. */
    private static Object value(Map<String, Object> row) {
        String text = (String) row.get("paramvalue");
        String type = (String) row.get("valuetype");
        if (text == null) {
            return null;
        }
        switch (type == null ? "string" : type.trim().toLowerCase()) {
            case "boolean":
                return "true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim());
            case "int":
                return Integer.valueOf(text.trim());
            case "long":
                return Long.valueOf(text.trim());
            case "decimal":
                return new BigDecimal(text.trim());
            default:
                return text;
        }
    }
}
