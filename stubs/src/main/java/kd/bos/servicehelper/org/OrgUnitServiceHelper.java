// Stand-in for the host platform: organisation queries over bos_org, bos_org_structure and bos_org_bizrelation.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.Database;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The given organisations that have the view's duty, in the given order (a new, mutable list). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> withDuty = new LinkedHashSet<>(ids(Database.query("select id from bos_org where \""
                + dutyColumn(viewType) + "\" = '1' and id in (" + marks(orgIds.size()) + ")", orgIds.toArray())));
        for (Long id : orgIds) {
            if (withDuty.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** Every organisation with the view's duty, by id. */
    public static List<Long> getAllOrg(String viewType) {
        return ids(Database.query("select id from bos_org where \"" + dutyColumn(viewType) + "\" = '1' order by id"));
    }

    /** Every organisation below the given ones in the structure of that view, without the given ones unless includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(String.valueOf(viewId), orgIds, includeSelf);
    }

    /** Organisations related to param's organisation in the view param.toViewType; "fromorg" gives those it serves. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        Set<Long> result = new LinkedHashSet<>();
        if (param.isIncludeSelf()) {
            result.add(param.getOrgId());
        }
        String sql = "toorg".equals(param.getDirectViewType())
                ? "select toorg from bos_org_bizrelation where fromorg = ? and viewtype = ? order by toorg"
                : "select fromorg from bos_org_bizrelation where toorg = ? and viewtype = ? order by fromorg";
        result.addAll(ids(Database.query(sql, param.getOrgId(), param.getToViewType())));
        return new ArrayList<>(result);
    }

    /** The organisation at the top of the structure (no parent); with no structure rows, the smallest bos_org id. */
    public static Long getRootOrgId() {
        List<Long> roots = ids(Database.query("select org from bos_org_structure where parent is null or parent = 0 order by org"));
        if (!roots.isEmpty()) {
            return roots.get(0);
        }
        List<Long> all = ids(Database.query("select min(id) from bos_org"));
        return all.isEmpty() ? null : all.get(0);
    }

    /** Breadth-first walk down bos_org_structure rows of one view: the descendants, after the given orgs if includeSelf. */
    public static List<Long> subordinates(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null) {
            return new ArrayList<>();
        }
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> visited = new LinkedHashSet<>(orgIds);
        Deque<Long> todo = new ArrayDeque<>(visited);
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            for (Long child : ids(Database.query(
                    "select org from bos_org_structure where viewtype = ? and parent = ? order by org", viewType, parent))) {
                result.add(child);
                if (visited.add(child)) {
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static String dutyColumn(String viewType) {
        OrgViewTypeEnum view = OrgViewTypeEnum.ofViewType(viewType);
        if (view == null) {
            throw new IllegalArgumentException("unknown organisation view type: " + viewType);
        }
        return view.getFieldKey();
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private static List<Long> ids(List<Map<String, Object>> rows) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object value = row.values().iterator().next();
            if (value != null) {
                ids.add(((Number) value).longValue());
            }
        }
        return ids;
    }
}
