/*
 * Looks up display names and user groups for the mobile pages through the platform query services.
 * Name lookups return "-" when the record is absent, and getAllGroupBySscId narrows the groups a
 * user sees according to their role in the shared service center.
 */
package kd.ssc.task.mobile.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.TeamLeaderApi;

/**
 * <p>公共查询辅助类
 *
 */
public class CommonQueryHelper {

    /**
     * 根据BOS为组织ID获取名称
     *
     * @param sharecenter
     * @return
     */
    public static String getShareCenterName(Long sharecenter) {
        QFilter qFilter = new QFilter("id", "=", sharecenter);
        // queryOne returns null when no organization has this id, which is reported as "-".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return "-";
        }
        String name = dynamicObject.getString("name");
        // The stored name is round-tripped through JSON into a LocaleString so the value for the
        // current locale can be returned.
        LocaleString localeName = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(name), LocaleString.class);
        return localeName.getLocaleValue();
    }

    /**
     * 根据用户组ID获取名称
     *
     * @param usergroup
     * @return
     */
    public static String getUserGroupName(Long usergroup) {
        // Null or -1 stands for no group filter and is shown as the localized all-groups label
        // instead of a lookup.
        if (usergroup == null || usergroup.equals(-1L)) {
            return ResManager.loadKDString("全部用户组", "CommonQueryHelper_0", "ssc-task-mobile", new Object[0]);
        }
        return getNameById("task_usergroup", usergroup);
    }

    /**
     * 根据共享中心ID获取所有用户组对象，如果是普通用户，只取其所在的用户组
     * @param sscid
     * @param userid
     * @return
     */
    public static DynamicObjectCollection getAllGroupBySscId(Long sscid, Long userid) {
        QFilter qFilter = new QFilter("createorg", "=", sscid);
        // Administrators keep only the center filter and so see every group created by the center;
        // the permission-item code is passed as is.
        boolean isAdmin = TeamLeaderApi.isAdminRole(String.valueOf(sscid),userid, "HXLFBW8ZGNH");
        // 不是管理员
        if (!isAdmin) {
            // A non-admin sees only groups with an entry naming them as user, and, when
            // team-leader mode is on for the center, also an entry flagged as team leader.
            qFilter.and("entryentity.userfield", "=", userid);
            if( TeamLeaderApi.isOpenTeamleader(String.valueOf(sscid))){
                qFilter.and("entryentity.teamleader", "=", true);
            }
        }

        return QueryServiceHelper.query("task_usergroup", "id,number,name",  new QFilter[]{qFilter});
    }

    /**
     * 根据实体编码和主键获取名称
     *
     * @param entityNumber
     * @param pkId
     * @return
     */
    public static String getNameById(String entityNumber, Object  pkId) {
        // Reads through the business-data cache; "-" is returned when nothing is found.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNumber);
        if (dynamicObject == null) {
            return "-";
        }
        return dynamicObject.getString("name");
    }
}
