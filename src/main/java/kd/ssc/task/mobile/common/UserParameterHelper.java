/*
 * Stores per-user custom parameters for the mobile index. Two JSON maps under form ssc_index_m
 * hold general key values and warning-center values, and a plain string under form
 * ssc_index_select_card_m holds custom cards. Each save or delete is followed by
 * removeThreadCache, so later reads in the same thread do not get an outdated value. The map
 * setters read the stored JSON, change one key and write the whole map back.
 */
package kd.ssc.task.mobile.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterReader;

/**
 * <p>
 * 存放用户自定义参数
 *
 */
public class UserParameterHelper {

	/** 表单键值对 */
	public static final String SSC_USERPARAMETER_KEY = "SSC_USERPARAMETER_KEY";
	/** 预警中心的表单标识 */
	public static final String SSC_USERPARAMETER_KEY_WARNING_VALUE = "SSC_UK_WARNINGValue";
	/**首页自定义卡片*/
	public static final String SSC_USERPARAMETER_KEY_CUSTOM_CARD = "SSC_USER_CUSTOM_CARDS";
	public static final String INDEX_FORM_ID = "ssc_index_m";

	/**
	 * 保存表单键值到用户配置信息中
	 */
	public static void saveKeyValue(String paramKey, String value) {
		// The user comes from the current request context; its id must parse as a long.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String jsonStr = ParameterHelper.getUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY);
		Map<String, Object> map;
		// A blank stored value means nothing was saved yet, so a new map is started.
		if (StringUtils.isNotBlank(jsonStr)) {
			map = SerializationUtils.fromJsonString(jsonStr, Map.class);
		} else {
			map = new HashMap<>();
		}
		// Replaces any earlier value for paramKey and keeps the other keys.
		map.put(paramKey, value);
		String jsonData = SerializationUtils.toJsonString(map);
		ParameterHelper.saveUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY, jsonData);
		// Runs after the save so a later read in this thread reloads the new JSON.
		removeThreadCache(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY);
	}

	/**
	 * 清除UserParameterCache的缓存
	 * 
	 * @param userId
	 * @param formId
	 * @param paramKey
	 */
	public static void removeThreadCache(Long userId, String formId, String paramKey) {
		// Example: user 42, form ssc_index_m and key SSC_USERPARAMETER_KEY give the key
		// "<acctId>.CUST_PARAMETER.42,ssc_index_m,SSC_USERPARAMETER_KEY".
		String type = String.format("%s.%s", CacheKeyUtil.getAcctId(), "CUST_PARAMETER");
		String cacheKey = String.format("%s,%s,%s", userId, formId, paramKey);
		ThreadCache.remove(type + '.' + cacheKey);
	}

	/**
	 * 获取用户配置信息中保存的表单键值
	 */
	public static String getKeyValue(String paramKey) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String jsonStr = ParameterHelper.getUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY);
		// Returns null when nothing is stored or the key is absent from the map.
		if (StringUtils.isNotBlank(jsonStr)) {
			Map<String, String> map = SerializationUtils.fromJsonString(jsonStr, Map.class);
			return map.get(paramKey);
		}
		return null;
	}

	/**
	 * 保存预警中心表单标识到用户配置信息中
	 */
	public static void saveWarningValue(String paramKey, String value) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String jsonStr = ParameterHelper.getUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE);
		Map<String, Object> map;
		if (StringUtils.isNotBlank(jsonStr)) {
			map = SerializationUtils.fromJsonString(jsonStr, Map.class);
		} else {
			map = new HashMap<>();
		}
		map.put(paramKey, value);
		String jsonData = SerializationUtils.toJsonString(map);
		ParameterHelper.saveUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE, jsonData);
		removeThreadCache(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE);
	}

	/**
	 * 保存预警中心表单标识到用户配置信息中
	 */
	public static void saveWarningValueMap(long userId, Map<String,String> map) {
		// Writes the given map as the whole stored value, replacing every key, unlike
		// saveWarningValue, which merges one key.
		String jsonData = SerializationUtils.toJsonString(map);
		ParameterHelper.saveUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE, jsonData);
		removeThreadCache(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE);
	}

	/**
	 * 获取用户配置信息中保存的预警中心表单标识
	 */
	public static String getWarnningValue(String paramKey) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String jsonStr = ParameterHelper.getUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE);
		if (StringUtils.isNotBlank(jsonStr)) {
			Map<String, String> map = SerializationUtils.fromJsonString(jsonStr, Map.class);
			return map.get(paramKey);
		}
		return null;
	}

	public static Map<String,String> getWarnningValueMap(Long userId){
		String jsonStr = ParameterHelper.getUserCustParameter(userId, INDEX_FORM_ID, SSC_USERPARAMETER_KEY_WARNING_VALUE);
		if (StringUtils.isNotBlank(jsonStr)) {
			// Returns an empty map rather than null when nothing is stored.
			return SerializationUtils.fromJsonString(jsonStr, Map.class);
		}
		return new HashMap<>();
	}

	/**
	 * 保存自定义卡片数据到用户配置中
	 */
	public static void saveCustomCard(String cardStrs) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// The card string is stored as given, not wrapped in a JSON map.
		ParameterHelper.saveUserCustParameter(userId, "ssc_index_select_card_m", SSC_USERPARAMETER_KEY_CUSTOM_CARD, cardStrs);

		//清空缓存
		removeThreadCache(userId, "ssc_index_select_card_m", SSC_USERPARAMETER_KEY_CUSTOM_CARD);
	}

	/**
	 * 删除自定义卡片数据到用户配置中
	 */
	public static void delCustomCard() {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Deletes the rows matching this user, the card form id and the card key in FEXTEND.
		ParameterHelper.deleteUserCustParameter("FUSERID=? AND FFORMID=? AND FEXTEND = ? ", new SqlParameter[] {
				new SqlParameter("FUSERID", java.sql.Types.BIGINT, userId),
				new SqlParameter("FFORMID", java.sql.Types.VARCHAR, "ssc_index_select_card_m"),
				new SqlParameter("FEXTEND", java.sql.Types.VARCHAR, SSC_USERPARAMETER_KEY_CUSTOM_CARD)});

		//清空缓存
		removeThreadCache(userId, "ssc_index_select_card_m", SSC_USERPARAMETER_KEY_CUSTOM_CARD);
	}

	/**
	 * 获取自定义卡片数据用户配置信息中
	 */
	public static String getCustomCard() {
		long userId = Long.parseLong(RequestContext.get().getUserId());

		// 1.缓存中取数据
		String formId = "ssc_index_select_card_m";
		String paramKey = SSC_USERPARAMETER_KEY_CUSTOM_CARD;
		// Checks ParameterCache first and falls back to ParameterReader on a miss.
		String cacheValue = ParameterCache.getCustParamFromCache(userId, formId, paramKey);
		if (cacheValue == null) {
			cacheValue = ParameterReader.getUserCustParameter(userId, formId, paramKey);
			// A missing value is not cached, so every call reads again until cards are saved.
			if (cacheValue == null) {
				return null;
			}
			// Caches the value just read so the next call is served from the cache.
			ParameterCache.putCustParamToCache(userId, formId, paramKey, cacheValue);
			return cacheValue;
		}
		return cacheValue;
	}
}
