// Stand-in for the host platform: a query for organisations related to one organisation.
package kd.bos.org.model;

public class OrgRelationParam {
    private long orgId;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    /** "fromorg": the organisations served by orgId; "toorg": the organisations serving orgId. */
    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
