/*
 * Builds a query filter from a list of grouping fields. It matches sscid and requires each
 * grouping field except the last to equal its value from filterMap. The last field is kept apart
 * as the level still to group by. Example: groupbys [a, b, c] gives sscid = id AND a = map[a] AND
 * b = map[b], with lastGroupBy c.
 */
package kd.ssc.task.mobile.template.data;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * @Description 记录查询的过滤条件，分组：可支持任意的分组条件
 **/
@Deprecated
public class GroupbysFilter {

    private QFilter qFilter;
    private final String lastGroupBy;

    public GroupbysFilter(Long sscid, List<String> groupbys, Map<String, Long> filterMap) {
        QFilter qFilter = new QFilter("sscid", "=", sscid);
        for (int i = 0; i < groupbys.size() - 1; i ++) {
            String groupby = groupbys.get(i);
            Object filterValue = filterMap.get(groupby);
            qFilter = qFilter.and(groupby, "=", filterValue);
        }
        this.qFilter = qFilter;
        // An empty groupbys list throws IndexOutOfBoundsException here, because the loop adds no
        // conditions and size() - 1 is -1.
        lastGroupBy = groupbys.get(groupbys.size() - 1);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getLastGroupBy() {
        return lastGroupBy;
    }
}
