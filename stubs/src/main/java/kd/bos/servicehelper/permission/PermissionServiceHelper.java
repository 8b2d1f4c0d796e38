// Stand-in for the host platform: permissions, read from perm_superuser and perm_userperm (super users hold every permission).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.Database;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(Long userId) {
        return userId != null && !Database.query("select userid from perm_superuser where userid = ?", userId).isEmpty();
    }

    /** Whether the user holds the permission item on the form in any organisation (appId null: in any application). */
    public static boolean hasSpecificPerm(long userId, String appId, String formId, String permItem) {
        return isSuperUser(userId) || !grants("userid", userId, appId, formId, permItem).isEmpty();
    }

    /**
     * The organisations where the user holds the permission item on the form, with their subordinates in the
     * structure of viewType when the grant includes them; a super user gets every organisation.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String formId, String permItem) {
        Set<Long> orgs = new LinkedHashSet<>();
        if (isSuperUser(userId)) {
            for (Map<String, Object> row : Database.query("select id from bos_org order by id")) {
                orgs.add(((Number) row.get("id")).longValue());
            }
            return new HasPermOrgResult(new ArrayList<>(orgs));
        }
        for (Map<String, Object> grant : grants("org, includesuborg", userId, appId, formId, permItem)) {
            long org = ((Number) grant.get("org")).longValue();
            orgs.add(org);
            if (Boolean.TRUE.equals(grant.get("includesuborg"))) {
                orgs.addAll(OrgUnitServiceHelper.subordinates(viewType, List.of(org), false));
            }
        }
        return new HasPermOrgResult(new ArrayList<>(orgs));
    }

    /** The user's rows of perm_userperm for the form and item; a row without appid counts for every application. */
    private static List<Map<String, Object>> grants(String columns, long userId, String appId, String formId, String permItem) {
        String sql = "select " + columns + " from perm_userperm where userid = ? and formid = ? and permitem = ?";
        if (appId == null) {
            return Database.query(sql + " order by org", userId, formId, permItem);
        }
        return Database.query(sql + " and (appid is null or appid = ?) order by org", userId, formId, permItem, appId);
    }
}
