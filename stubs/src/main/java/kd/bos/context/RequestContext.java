// Stand-in for the host platform: the context of the current request (user, account, client), read from system properties.
package kd.bos.context;

public class RequestContext {
    private final String userId;
    private final String accountId;
    private final long orgId;
    private final String client;
    private final String loginIP;

    private RequestContext() {
        this.userId = System.getProperty("ssc.user", "1").trim();
        this.accountId = System.getProperty("ssc.account", "ssc").trim();
        this.orgId = Long.parseLong(System.getProperty("ssc.org", "0").trim());
        this.client = System.getProperty("ssc.client", "mobile");
        this.loginIP = System.getProperty("ssc.ip", "127.0.0.1");
    }

    /** The context as the system properties say now (tests switch users with System.setProperty). */
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
