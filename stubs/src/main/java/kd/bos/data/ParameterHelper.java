// Stand-in for the host platform: user parameters kept in t_bas_userparameter (one FDATA text per user, form and key).
package kd.bos.data;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.db.Database;
import kd.bos.dataentity.SqlParameter;
import kd.bos.param.ParameterCache;

public final class ParameterHelper {
    private static final String WHERE = " where fuserid = ? and fformid = ? and fextend = ? and fislistoption = false";

    private ParameterHelper() {
    }

    /** The stored text, or null when there is no row. */
    public static String getUserCustParameter(Long userId, String formId, String paramKey) {
        List<Map<String, Object>> rows = Database.query(
                "select fdata from t_bas_userparameter" + WHERE + " order by fid", userId, formId, paramKey);
        return rows.isEmpty() ? null : (String) rows.get(0).get("fdata");
    }

    /** Inserts or replaces the text; the thread-cached copy is dropped. */
    public static void saveUserCustParameter(Long userId, String formId, String paramKey, String value) {
        int n = Database.update("update t_bas_userparameter set fdata = ?" + WHERE, value, userId, formId, paramKey);
        if (n == 0) {
            Database.update("insert into t_bas_userparameter (fuserid, fformid, fextend, fdata, fislistoption)"
                    + " values (?, ?, ?, ?, false)", userId, formId, paramKey, value);
        }
        ThreadCache.remove(ParameterCache.custParamKey(userId, formId, paramKey));
    }

    /** Deletes the rows matching the given where clause; its '?' take the parameter values in order. */
    public static void deleteUserCustParameter(String where, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        Database.update("delete from t_bas_userparameter where " + where, values);
    }
}
