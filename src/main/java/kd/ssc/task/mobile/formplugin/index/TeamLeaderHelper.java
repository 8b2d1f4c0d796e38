/*
 * Works out which shared-service-centre orgs a user may see on the ssc_index_m form, and returns
 * them as a QFilter or as an id set. Super users skip the permission lookup. Every other user goes
 * through getAllSscIds, which takes the permitted orgs with the IS_SCC duty from getSscIds and
 * subtracts getNopermissionSscIdSet. That subtraction set starts as the orgs whose usegrouptl
 * parameter is true. clearOpenOrgIds then drops from it the orgs where the user holds the checked
 * role code or leads a task_usergroup, so only the orgs left over are excluded. Overloads with no
 * user argument read the current user from RequestContext.
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.mobile.common.TeamLeaderApi;

public class TeamLeaderHelper {

    /**
     * Algorithm key passed to queryDataSet in getTop1SscId, built from the class name.
     */
    private static String AlgoKey = TeamLeaderHelper.class.getName();

    /**
     * 默认配置的共享中心Q过滤
     */
    public static QFilter getPermSscOrgsQFilters(){
        long userId = RequestContext.get().getCurrUserId();
        return getPermSscOrgsQFilters(userId);
    }

    /**
     * 默认配置的共享中心Q过滤
     */
    public static QFilter getPermSscOrgsQFilters(long userId) {
        // 1、如果是超级管理员，不添加管控范围
        if(PermissionServiceHelper.isSuperUser(userId)){
            // For a super user the filter is not bounded by ids: it matches every org whose IS_SCC
            // field key equals "1".
            return new QFilter(OrgViewTypeEnum.IS_SCC.getFieldKey(), "=", "1");
        }

        // 2、校验当前共享中心，是否在权限中
        List<Long> orgs = TeamLeaderHelper.getAllSscIds(userId,"ssc_index_m");

        return new QFilter("id","in",orgs);
    }


    /**
     * 校验共享中心是否在用户权限中
     */
    public static boolean checkPermShareCenter(Object shareCenterId){
        Set<Long> orgs = TeamLeaderHelper.getPermSscOrgs();
        // The id is compared through its string form, so a Long, an Integer or a numeric String
        // all match. A null id throws NullPointerException and a non-numeric one throws
        // NumberFormatException.
        return orgs.contains(Long.valueOf(shareCenterId.toString()));
    }

    /**
     * 获取当前用户权限中所有的共享中心范围
     */
    public static Set<Long> getPermSscOrgs() {
        long currUserId=RequestContext.get().getCurrUserId();
        return getPermSscOrgs(currUserId);
    }

    /**
     * 获取用户权限中所有的共享中心范围
     */
    public static Set<Long> getPermSscOrgs(long userId) {
        // 1、校验是否是超级管理员
        if(PermissionServiceHelper.isSuperUser(userId)){
            // Super users get ids from OrgUnitServiceHelper.getAllOrg instead of the permission
            // lookup used for everyone else.
            return TeamLeaderHelper.getAllSscOrgIds();
        }

        List<Long> permOrgs = TeamLeaderHelper.getAllSscIds(userId,"ssc_index_m");
        // Copied into a set so that callers such as checkPermShareCenter can test membership.
        return new HashSet<>(permOrgs);
    }

    /**
     * 获取所有满足条件的共享中心的Id列表
     */
    public static List<Long> getAllSscIds(Long userid, String formId) {
        //获取所有权限组织（包含子级组织）
        List<Long> sscIds= TeamLeaderHelper.getSscIds(userid,formId);

        //排除开启了班组长但用户无权限的组织
        sscIds.removeAll(getNopermissionSscIdSet(userid, sscIds));

        // The list returned is the one from getSscIds, changed in place by removeAll.
        return sscIds;
    }
    /**
     * 获取共享中心的Id列表
     */
    public static List<Long> getSscIds(Long userid, String formId) {
        //获取所有权限组织
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, OrgViewTypeEnum.IS_SCC.getViewType(),
                AppMetadataCache.getAppInfo("ssc").getId(), formId, "47150e89000000ac");
        List<Long> longs = hasPermOrgs.getHasPermOrgs();

        //只保留具有共享服务中心职能的组织
         return OrgUnitServiceHelper.filterOrgDuty(longs, OrgViewTypeEnum.IS_SCC.getViewType());

    }

    /**
     * 未开启班组长业务排除共享中心
     */
    public static Set<Long> getNopermissionSscIdSet(Long userId, List<Long> sscIds) {

        //开关确认，是否开启了班组长
        Map<String,Boolean> paramsMaps = TeamLeaderApi.getParamBatch("usegrouptl",sscIds);

        //去掉没有开启班组长配置的组织
        Set<Long> openOrgIds = paramsMaps.entrySet().stream().filter(Map.Entry::getValue).map(entry -> Long.valueOf(entry.getKey())).collect(Collectors.toSet());

        //在开启了班组长配置的组织中，排除没有班组长角色的用户所在组织
        if(openOrgIds.size()>0){
            // Skipped when no org has the parameter on, so the role and user-group lookups do not
            // run.
            TeamLeaderHelper.clearOpenOrgIds(userId,openOrgIds);
        }

        // Example: sscIds [1,2,3] with usegrouptl true for 1 and 3 gives {1,3}. If the user holds
        // the checked role in org 1, clearOpenOrgIds leaves {3}, and getAllSscIds then returns
        // [1,2].
        return openOrgIds;
    }

    /**
     * Mutates the caller's set in place, removing the orgs the user keeps; whatever is left is
     * what getAllSscIds excludes. Orgs carrying the role code in the user's role-assignment map
     * are removed first, then the orgs returned by getManageSsc.
     */
    public static void clearOpenOrgIds(Long userId,Set<Long> openOrgIds) {
        //用户角色组织集合
        Map<Long,Set<String>> orgRolemap=TeamLeaderApi.getOrgRoleAssignMap(userId);
        if(orgRolemap.size()>0){
            //开启班组，但是用户不是班组，需要排除对应的组织
            Iterator<Long> iterator=openOrgIds.iterator();
            while (iterator.hasNext()){
                Long orgid=iterator.next();
                Set<String> roles=orgRolemap.get(orgid);
                // roles is null for an org with no role assignment for this user, and such an org
                // stays in the set.
                if(roles!=null&&roles.contains("HXLFBW8ZGNH")){
                    iterator.remove();
                }
            }
        }
        
        // Skips the task_usergroup query once every org has already been removed.
        if(openOrgIds.size()>0){
            //当前用户设置了角色管理组
            Set<Long> manageSsc=TeamLeaderHelper.getManageSsc(userId);
            //移除角色管理组所在组织
            if(manageSsc.size()>0){
                openOrgIds.removeAll(manageSsc);
            }
        }

    }

    /**
     * 查询是班组长
     */
    public static Set<Long> getManageSsc(Long userId) {
        HashSet<Long> manageSscSet = new HashSet<>(16);
        QFilter teamLeaderFilter = new QFilter("entryentity.teamleader", "=", "1");
        QFilter userFilter = new QFilter("entryentity.userfield.id", "=", userId);
        // Both filters apply to entry rows of task_usergroup. The create org of each matching
        // group is collected, and the set drops duplicates when one org has several such groups.
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,entryentity.teamleader,entryentity.userfield.id,createorg.id", new QFilter[]{teamLeaderFilter,userFilter});
        for(DynamicObject usergroup : groups){
            manageSscSet.add(usergroup.getLong("createorg.id"));
        }
        return manageSscSet;
    }

    /**
     * 获取按编码排序的第一个共享中心id
     */
    public static Long getTop1SscId(){
        QFilter qFilter = new QFilter(OrgViewTypeEnum.IS_SCC.getFieldKey(), "=", "1");


        // Sorted by number ascending and limited to one row. try-with-resources closes the DataSet
        // on both return paths.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AlgoKey, "bos_org", "id", qFilter.toArray(), "number asc",1);) {
            Iterator<Row> iterator = dataSet.iterator();
            // Returns null when no org matches the filter.
            if(iterator.hasNext()) return iterator.next().getLong("id");
            else return null;
        }

    }


    /**
     * 查询当前租户下所有组织id信息
     *
     */
    public static Set<Long> getAllSscOrgIds(){
        // Called by getPermSscOrgs for super users; the ids are copied into a new HashSet.
        return new HashSet<>(OrgUnitServiceHelper.getAllOrg("12"));
    }
}
