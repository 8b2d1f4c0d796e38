/*
 * Loads base-data records (id and name) for one grouping dimension, so analysis rows can be
 * labeled. The three-argument method picks the query by groupby: user groups, organizations, bill
 * types or users. The four-argument method wraps it and, for user groups, narrows the result to
 * one selected group unless -1 is passed.
 */
package kd.ssc.task.mobile.template;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.mobile.common.OrgRelationQueryHelper;
import kd.ssc.task.mobile.formplugin.CommonQueryHelper;

public class BaseDataHelper {

    /**
     * 根据传递的分组字段，取得维度下拉
     * @param groupby       分组字段
     * @param usergroup     用户组
     * @param parentid      基础资料查询过滤
     * @param ids           基础资料查询过滤
     * @return  基础资料数据
     */
    public static List<DynamicObject> getBaseData(String groupby, Long usergroup, Long parentid, Set<Long> ids) {
        DynamicObjectCollection baseData = getBaseData(groupby, parentid, ids);
        // Only the usergroup dimension is narrowed. With -1 every group is kept, otherwise only
        // the record whose id equals usergroup. Other dimensions return unfiltered, possibly null.
        if ("usergroup".equals(groupby) && baseData != null) {
            return baseData.stream().filter(dynamicObject -> {
                if (usergroup.equals(-1L)) {
                    return true;
                } else {
                    return usergroup.equals(dynamicObject.getLong("id"));
                }
            }).collect(Collectors.toList());
        }
        return baseData;
    }

    /**
     * 根据传递的分组字段，获取维度下拉
     * @param groupby       分组字段
     * @param parentid      基础资料查询过滤
     * @param ids           基础资料查询过滤
     * @return  基础资料数据
     */
    public static DynamicObjectCollection getBaseData(String groupby, Long parentid, Set<Long> ids) {
        if ("usergroup".equals(groupby)) {
            Long userId = RequestContext.get().getCurrUserId();
            // Groups come from CommonQueryHelper for center parentid and the current user; ids is
            // not used here.
            return CommonQueryHelper.getAllGroupBySscId(parentid, userId);

        }else if ("orgid".equals(groupby)) {
            List<Long> allToOrg = OrgRelationQueryHelper.getFromOrgList(parentid);
            // Adds the org ids returned by OrgRelationQueryHelper for parentid into the caller's
            // ids set before querying bos_org.
            ids.addAll(allToOrg);
            return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("id", "in", ids).toArray());

        } else if ("billType".equals(groupby)) {
            // Matches groupby "billType" exactly, and ignores ids: every task bill of center
            // parentid is returned.
            return QueryServiceHelper.query("task_taskbill", "id,number,name",
                new QFilter("ssccenter", "=", parentid).toArray());

        } else if ("personid".equals(groupby)) {
            // Here parentid is a user-group id, and only members whose usestatus is true are read.
            QFilter groupFilter = new QFilter("id", "=", parentid);
            QFilter statusFilter = new QFilter("entryentity.usestatus", "=", Boolean.TRUE);
            DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup", "entryentity.userfield",
                    new QFilter[]{groupFilter, statusFilter});

            // A single row whose userfield reads "0" is removed, so no id 0 enters the set.
            if (users.size() == 1 && users.get(0).getString("entryentity.userfield").equals("0")) {
                users.remove(0);
            }

            Set<Long> longSet = users.stream().filter(Objects::nonNull)
                    .mapToLong(user -> user.getLong("entryentity.userfield")).boxed().collect(Collectors.toSet());
            // The query ids are added so users found in results still get names even if they are
            // not active members.
            longSet.addAll(ids);
            return QueryServiceHelper.query("bos_user", "id,number,name", (new QFilter("id", "in", longSet.toArray())).toArray());

        } else {
            // Any other groupby yields null.
            return null;
        }
    }
}
