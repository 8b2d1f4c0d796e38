// Stand-in for the host platform: user services.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
