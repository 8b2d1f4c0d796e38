// Stand-in for the host platform: the organisations a user holds a permission in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    /** A mutable list. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
