// Stand-in for the host platform: user parameters cached in the thread cache.
package kd.bos.param;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.CacheKeyUtil;

public final class ParameterCache {
    private ParameterCache() {
    }

    /** The thread-cache key of one user parameter: {@code <acct>.CUST_PARAMETER.<uid>,<form>,<key>}. */
    public static String custParamKey(long userId, String formId, String paramKey) {
        return CacheKeyUtil.getAcctId() + ".CUST_PARAMETER." + userId + "," + formId + "," + paramKey;
    }

    public static String getCustParamFromCache(long userId, String formId, String paramKey) {
        return (String) ThreadCache.get(custParamKey(userId, formId, paramKey));
    }

    public static void putCustParamToCache(long userId, String formId, String paramKey, String value) {
        ThreadCache.put(custParamKey(userId, formId, paramKey), value);
    }
}
