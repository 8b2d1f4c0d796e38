/*
 * Works out which shared centers a user may act in when the team-leader switch (parameter
 * usegrouptl) is on. getOrgRoleAssignMap builds an org-to-roles map from the user's role
 * assignments and copies roles down to subordinate orgs. isAdminRole and siftNopermissionSscIds
 * read that map to find the admin role, and siftNopermissionSscIds also keeps centers where
 * UserGroupUtil.getManageSsc says the user leads a team. getSscenters turns the surviving center
 * ids into combo items, getBooleanParam and getParamBatch read the switch for one org or for many,
 * and showForm opens the tip page in a new tab.
 */
package kd.ssc.task.mobile.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.mobile.formplugin.index.TeamLeaderHelper;

/**
 * 获取组织角色分配信息工具类.
 * 
 *
 */
public class TeamLeaderApi {

	/**
	 * 获取组织角色分配信息.
	 *
	 * @param pUserId
	 *            用户ID
	 * @return the org role assign map
	 */
	public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {

		// Stays empty when the user has no role rows, so callers then find no roles for any org.
		Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();

		DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole", "role,org,includesuborg",
				new QFilter[] { new QFilter("user", "=", pUserId) });

		if (doc == null || doc.isEmpty()) {
			return orgRoleAssignMap;
		}

		// Orgs flagged includesuborg are gathered here and expanded only after the loop, so every
		// direct assignment is in the map before it is copied down.
		Set<Long> orgIncludeSubOrg = new HashSet<>();
		for (DynamicObject dObj : doc) {

			long curOrgId = dObj.getLong("org");
			String roleId = dObj.getString("role");
			boolean includeSubOrg = dObj.getBoolean("includesuborg");

			// Several rows for one org merge into a single set, and repeated role ids collapse.
			orgRoleAssignMap.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
			if (includeSubOrg) {
				orgIncludeSubOrg.add(curOrgId);
			}

		}

		// 下级组织角色分配是上级的
		for (Long curOrgId : orgIncludeSubOrg) {

			List<Long> curOrgList = new ArrayList<>();
			curOrgList.add(curOrgId);
			// This is the live set from the map, so subordinates receive whatever roles this org
			// holds at this moment, including roles an earlier pass of this loop may already have
			// copied into it.
			Set<String> roleIds = orgRoleAssignMap.get(curOrgId);

			Long BOSORG_BSID = Long.valueOf("15");
			List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(BOSORG_BSID, curOrgList, false);
			// An org with no subordinates has nothing to copy, so it is skipped.
			if ((allSubordinateOrgs == null) || (allSubordinateOrgs.size() == 0)) {
				continue;
			}

			for (Long subOrgId : allSubordinateOrgs) {

				// Example: role R is on org 100 with includesuborg, and the subordinates are 101
				// and 102; each of 101 and 102 gains R, added to any roles it already had.
				orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<>()).addAll(roleIds);
			}
		}

		return orgRoleAssignMap;
	}

	/**
	 * 判断当前用户在指定共享中心是否是sysadmin，是否打开班组长开关
	 * 
	 * @param sid
	 * @return
	 */
	public static boolean isAdminRole(String sid, Long uid, String adminRoleId) {
		boolean result = false;
		// When the switch is off for this center, every user counts as admin, so team-leader
		// checks never restrict them.
		if (!isOpenTeamleader(sid)) {
			return true;
		}
		Map<Long, Set<String>> map = getOrgRoleAssignMap(uid);

		outer: for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
			Long key = entry.getKey();
			// sid is compared with the decimal string of the org id, so "100" matches key 100L.
			if (sid.equals(String.valueOf(key))) {
				Set<String> roleSet = entry.getValue();
				for (String roleId : roleSet) {
					if (adminRoleId.equals(roleId)) {
						result = true;
						break outer;
					}
				}
			}
		}
		// 超级用户特殊处理
		if (!result && !PermissionServiceHelper.isSuperUser(uid)) {
			return false;
		}
		return true;
	}

	/**
	 * 页面提示
	 * 
	 * @param view
	 * @param paramMap
	 *            首个键为提示页签标题的key，其值为提示页签标题
	 */
	public static void showForm(IFormView view, Map<String, String> paramMap) {
		Map<String, Object> map = new HashMap<>();
		map.put("formId", TeamleaderConstant.ERRORPAGE);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submitintab_");
		// Only the first key in paramMap's iteration order is used, with its value as the default
		// text and the key as the resource id; an empty map leaves the caption unset.
		if (paramMap.size() > 0) {
			String key = new ArrayList<>(paramMap.keySet()).get(0);
			showParameter.setCaption(ResManager.loadKDString(String.valueOf(paramMap.get(key)), key,
					"ssc-task-formplugin", new Object[0]));
		}
		showParameter.setHasRight(true);
		view.showForm(showParameter);
	}

	/**
	 * 判断当前用户是否是指定共享中心的班组长
	 * 
	 * @param orgId
	 *            共享中心ID
	 * @param userId
	 *            当前用户
	 * @return
	 */
	public static boolean isTeamleader(String orgId, Long userId) {
		// orgId must parse as a long, or Long.valueOf throws NumberFormatException.
		QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(orgId));
		qFilter.and("entryentity.userfield", "=", userId);
		qFilter.and("entryentity.teamleader", "=", true);

		DynamicObject[] groups = BusinessDataServiceHelper.load(TeamleaderConstant.TASK_USERGROUP, "id,name",
				new QFilter[] { qFilter });
		// One matching group is enough to make the user a team leader.
		if (groups == null || groups.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 获取 班组长管理的共享中心(共享中心管理员的共享中心也在其中)。
	 *
	 * @param userid
	 *            用户ID
	 * @return List<ComboItem>
	 */
	public static List<ComboItem> getSscenters(Long userid, String formId) {
		/* 获取共享中心id */
		List<Long> orgIDs = TeamLeaderHelper.getSscIds(userid, formId);
		/* 过滤掉没有权限的共享中心(开关打开，且没有共享中心管理员权限的) */
		QFilter qFilter = null;
		// For a superuser the filter comes from TeamLeaderHelper, and the orgIDs list fetched
		// above is not used.
		if (PermissionServiceHelper.isSuperUser(userid)) {
			// 超级管理员，直接给查询共享中心全量数据
			qFilter = TeamLeaderHelper.getPermSscOrgsQFilters(userid);
		} else {
			// Entries may be removed from orgIDs itself rather than from a copy.
			orgIDs = siftNopermissionSscIds(userid, orgIDs);
			if (orgIDs == null || orgIDs.size() == 0) {
				// Returns an empty list without querying when no center is left.
				return new ArrayList<>(1);
			}
			qFilter = new QFilter("id", "in", orgIDs);
		}
		/* 查询共享中心名称 */
		ORM orm = ORM.create();
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet set = orm.queryDataSet("bos_org_index", "bos_org", "id,number,name", new QFilter[] { qFilter })) {

			List<ComboItem> list = new ArrayList<ComboItem>(10);
			Iterator<Row> rows = set.iterator();
			while (rows.hasNext()) {
				ComboItem citem = new ComboItem();
				Row groupRow = rows.next();
				// The item value is the row's first column as a string; the caption comes from
				// serializing the second column to JSON and reading it back as a LocaleString.
				String value = groupRow.getString(0);
				Object name = groupRow.get(1);
				LocaleString nameStr = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(name), LocaleString.class);
				citem.setCaption(nameStr);
				citem.setValue(value);
				list.add(citem);
			}
			return list;
		}
	}

	/**
	 * 过滤掉班组长权限过滤功能启用，但是不是班组长的共享中心 (1.不是班组长，不是共享中心管理员 2.不是班组长 3.不是共享中心管理员)
	 * 
	 * @param sscIds
	 * @return
	 */
	private static List<Long> siftNopermissionSscIds(Long userId, List<Long> sscIds) {

		// 获取班组长功能启用的共享中心ids
		Map<String, Boolean> paramBatch = getParamBatch(TeamleaderConstant.IS_TEAMLEADEROPEN, sscIds);
		// Keeps only centers whose switch is true; centers with false or no Boolean value drop out
		// here, so their ids stay in sscIds.
		Set<String> paramBatchKeys = paramBatch.entrySet().stream()
				.filter(e -> e.getValue()).collect(
						Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()))
				.keySet();
		// With the switch off everywhere, nothing is restricted and the list comes back unchanged.
		if (paramBatchKeys.size() == 0) {
			// 班组长管理功能未启用
			return sscIds;
		}

		// 过滤掉共享中心管理员
		Map<Long, Set<String>> map4SscAdmin = TeamLeaderApi.getOrgRoleAssignMap(userId);

		if (map4SscAdmin != null && map4SscAdmin.size() > 0) {
			Iterator<String> iterator = paramBatchKeys.iterator();
			while (iterator.hasNext()) {
				String next = iterator.next();
				// Keys are strings from the parameter service, so they are parsed to Long to match
				// the role map's keys.
				Set<String> roles = map4SscAdmin.get(Long.valueOf(next));
				if (roles != null && roles.contains(TeamleaderConstant.SSCADMINROLEID)) {
					iterator.remove();
				}
			}
		}
		// Once no restricted center remains, the list comes back unchanged; the same check repeats
		// after the team-leader pass.
		if (paramBatchKeys.size() == 0) {
			return sscIds;
		}
		// 过滤掉不是班组长的ssc
		HashSet<String> manageSsc = UserGroupUtil.getManageSsc(userId);

		if (manageSsc != null && manageSsc.size() > 0) {
			Iterator<String> iterator = paramBatchKeys.iterator();
			while (iterator.hasNext()) {
				if (manageSsc.contains(iterator.next())) {
					iterator.remove();
				}
			}
		}
		if (paramBatchKeys.size() == 0) {
			return sscIds;
		}
		// What is left in paramBatchKeys are switch-on centers where the user is neither admin nor
		// team leader. Example: sscIds [1,2,3], switch on for 2 and 3, admin in 2, leader of none,
		// so the result is [1,2].
		Iterator<Long> sscIdIterator = sscIds.iterator();
		while (sscIdIterator.hasNext()) {
			if (paramBatchKeys.contains(sscIdIterator.next() + "")) {
				sscIdIterator.remove();
			}
		}
		return sscIds;
	}

	/**
	 * 判断当前的sscId是否打开班组长开关
	 * 
	 * @param orgId
	 * @return
	 */
	public static boolean isOpenTeamleader(String orgId) {
		return getBooleanParam(TeamleaderConstant.IS_TEAMLEADEROPEN, Long.parseLong(orgId), false);
	}

	public static boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
		AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
		Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
		// defVal is returned when the cache has nothing for the key; any non-null value is cast to
		// boolean.
		boolean result = defVal;
		if (null != params) {
			result = (boolean) params;
		}
		return result;
	}

	public static Map<String, Boolean> getParamBatch(String paramKey, List<Long> orgIds) {

		AppParam param = new AppParam("83bfebc8000020ac", "12", null, 0L);
		// The org is left null in the AppParam and the orgs are passed as a list, giving one
		// parameter map per org key.
		Map<String, Map<String, Object>> orgParamMap = SystemParamServiceHelper.loadBatchAppParameterByOrg(param, orgIds);
		Map<String, Boolean> map = new HashMap<>(16);
		orgParamMap.forEach((key, value) -> {
			Object paramValue = value.get(paramKey);
			// Orgs whose value is missing or not a Boolean get no entry, so callers see them as
			// absent rather than false.
			if (paramValue instanceof Boolean) {
				map.put(key, (Boolean) paramValue);
			}
		});
		return map;
	}
}
