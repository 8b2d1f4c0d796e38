/*
 * Plain data holder for one grouped count row: a Long group id with its display name, a BigDecimal
 * count and a BigDecimal percent. Each field starts null and is set on its own through its setter.
 */
package kd.ssc.task.mobile.formplugin.serviceap.dto;

import java.math.BigDecimal;

public class CountItemResult {

    private Long groupby;
    private String groupbyName;
    private BigDecimal number;
    private BigDecimal percent;

    public CountItemResult() {
    }

    public Long getGroupby() {
        return groupby;
    }

    public void setGroupby(Long groupby) {
        this.groupby = groupby;
    }

    public String getGroupbyName() {
        return groupbyName;
    }

    public void setGroupbyName(String groupbyName) {
        this.groupbyName = groupbyName;
    }

    public BigDecimal getNumber() {
        return number;
    }

    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

    @Override
    public String toString() {
        // The text form prints every field, shows null fields as the word null, and puts quotes
        // only around the group name.
        return "CountItemResult{" +
                "groupby=" + groupby +
                ", groupbyName='" + groupbyName + '\'' +
                ", number=" + number +
                ", percent=" + percent +
                '}';
    }
}
