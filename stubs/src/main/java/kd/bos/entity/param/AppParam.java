// Stand-in for the host platform: which application parameters to read (application, org view, org, account book).
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final long actBookId;

    public AppParam(String appId, String viewType, Long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public long getActBookId() {
        return actBookId;
    }
}
