/*
 * Reads team-group (task_usergroup) records to find which groups and shared centers a user leads,
 * and combines that with TeamLeaderApi.isAdminRole to decide the user's identity. verifyIdentity
 * checks the admin roles first and falls back to isGroupLeader, which uses getManageGroup, and
 * writes the result into the page cache. getManageSsc supplies center ids to TeamLeaderApi as
 * strings.
 */
package kd.ssc.task.mobile.common;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户分组的工具类.
 * 
 *
 */
public class UserGroupUtil {

	/**
	 * 获取当前用户管理的组ID
	 * 
	 * @param sscid
	 * @param userId
	 * @return
	 */
	public static HashSet<Long> getManageGroup(String sscid, String userId) {

		// sscid must parse as a long.
		QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));

		// One row per entry row of each group, so every member's leader flag is read.
		DynamicObjectCollection userGroupRows = QueryServiceHelper.query(
				TeamleaderConstant.TASK_USERGROUP,
				"id," + TeamleaderConstant.ENTRYENTITY + ".teamleader," + TeamleaderConstant.ENTRYENTITY
						+ ".userfield.id",
				new QFilter[] { sscFilter });

		HashSet<Long> manageSet = new HashSet<>(16);
		for (DynamicObject userGroup : userGroupRows) {

			Long userGroupID = userGroup.getLong("id");
			String memberId = userGroup.getString(TeamleaderConstant.ENTRYENTITY + ".userfield.id");
			boolean isLeader = userGroup.getBoolean(TeamleaderConstant.ENTRYENTITY + ".teamleader");

			// The member id is compared as a string with userId; a group found on several rows is
			// stored once because of the set.
			if (isLeader && userId.equals(memberId)) {
				manageSet.add(userGroupID);
			}
		}
		return manageSet;
	}

	/**
	 * 获取管理的共享中心，如果无任何当前用户管理的共享中心则返回，也意味着去除了共享中心管理员也可以管理的共享中心
	 *
	 * @param userId
	 *            the user id
	 * @return manage group
	 */
	public static HashSet<String> getManageSsc(Long userId) {

		// The leader flag is matched against the string "1", and both filters must hold for a
		// group to load.
		QFilter leaderFilter = new QFilter(TeamleaderConstant.ENTRYENTITY + ".teamleader", "=", "1");
		QFilter userIdFilter = new QFilter(TeamleaderConstant.ENTRYENTITY + ".userfield.id", "=", userId);

		Map<Object, DynamicObject> userGroupMap = BusinessDataServiceHelper.loadFromCache(
				TeamleaderConstant.TASK_USERGROUP,
				"createorg.id",
				new QFilter[] { leaderFilter, userIdFilter });

		HashSet<String> manageSscSet = new HashSet<>(16);
		// Ids are kept as strings so they can be matched against the string org keys used in
		// TeamLeaderApi.
		for (DynamicObject userGroup : userGroupMap.values()) {
			manageSscSet.add(userGroup.getString("createorg.id"));
		}
		return manageSscSet;
	}

	/**
	 * 验证是否是组长
	 *
	 * @param userId
	 * @param sscId
	 * @return
	 */
	public static boolean isGroupLeader(String userId, String sscId) {
		HashSet<Long> manageGroup = getManageGroup(sscId, userId);
		return !manageGroup.isEmpty();
	}

	/**
	 * 判断用户身份（sysadmin/groupleader）并写入页面缓存
	 *
	 * @param sscId
	 *            the ssc id
	 * @param userId
	 *            the user id
	 * @param adminRoleId
	 *            the admin role id
	 * @param pageCache
	 *            the page cache
	 * @return boolean
	 */
	public static boolean verifyIdentity(String sscId, String userId, String adminRoleId, IPageCache pageCache) {
		// 验证用户身份（sysadmin/groupleader）
		boolean adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), TeamleaderConstant.SSCADMINROLEID);
		// The second role is tried only when the caller passes SOMADMINROLEID as adminRoleId.
		if (!adminRole && TeamleaderConstant.SOMADMINROLEID.equals(adminRoleId)) {
			adminRole = TeamLeaderApi.isAdminRole(sscId, Long.valueOf(userId), TeamleaderConstant.SOMADMINROLEID);
		}
		// Admin is checked before group leader, so an admin is stored as sysadmin; when both
		// checks fail the cache is left untouched.
		if (adminRole) {
			pageCache.put("identity", "sysadmin");
			return true;
		}
		if (isGroupLeader(userId, sscId)) {
			pageCache.put("identity", "groupleader");
			return true;
		}
		return false;
	}

	/**
	 * 判断传入的班组是否是机器人班组
	 * 
	 * @param userGroupId
	 * @return
	 */
	public static boolean isRobotGroup(Long userGroupId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(userGroupId,
				TeamleaderConstant.TASK_USERGROUP, "isrobots");
		// Reads the isrobots flag of the cached group record.
		return dynamicObject.getBoolean("isrobots");
	}
}
