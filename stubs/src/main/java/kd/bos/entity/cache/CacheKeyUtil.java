// Stand-in for the host platform: parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The account of the current request; cache keys start with it. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
