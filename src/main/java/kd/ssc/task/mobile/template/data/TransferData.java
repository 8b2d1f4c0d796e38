/*
 * Holds the context of a templated query: the sscid, a user group, a date range, and the name of a
 * data processing class. It also holds an ordered list of grouping fields with a map from field to
 * selected id, plus tab definitions. The grouping list and the map start empty but not null.
 * lastGroupby and the deprecated getGroupbysFilter both read the end of the grouping list.
 */
package kd.ssc.task.mobile.template.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ssc.task.mobile.template.datespan.DateRange;

public class TransferData {

    private String key;

    private Long sscid;

    private Long usergroup;

    private String dataProcessClassName;

    private DateRange dateRange;

    /**
     * The order matters: every entry but the last is expected to have a value in filterMap, and
     * the last is the field that is still open.
     */
    private List<String> groupbys = new ArrayList<>();

    private Map<String, Long> filterMap = new HashMap<>();

    private List<TabContainerData> tabs;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getSscid() {
        return sscid;
    }

    public void setSscid(Long sscid) {
        this.sscid = sscid;
    }

    public Long getUsergroup() {
        return usergroup;
    }

    public void setUsergroup(Long usergroup) {
        this.usergroup = usergroup;
    }

    public String getDataProcessClassName() {
        return dataProcessClassName;
    }

    public void setDataProcessClassName(String dataProcessClassName) {
        this.dataProcessClassName = dataProcessClassName;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public List<TabContainerData> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabContainerData> tabs) {
        this.tabs = tabs;
    }

    public List<String> getGroupbys() {
        return groupbys;
    }

    public void setGroupbys(List<String> groupbys) {
        this.groupbys = groupbys;
    }

    public Map<String, Long> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Long> filterMap) {
        this.filterMap = filterMap;
    }

    public String lastGroupby(){
        // Throws IndexOutOfBoundsException when groupbys is empty.
        return this.groupbys.get(this.groupbys.size() - 1);
    }

    @Deprecated
    public GroupbysFilter getGroupbysFilter(){
        // A new GroupbysFilter is built on each call from the current lists, so later changes to
        // groupbys or filterMap show up in the next call.
        return new GroupbysFilter(this.sscid, this.groupbys,this.filterMap);
    }
}
