/*
 * Holds a value, a total and several percentage figures for a template. The only processing is in
 * setPercent, which normalises the percent; all other setters store their input as given.
 */
package kd.ssc.task.mobile.template.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @Description task模板基础数据模型
 **/
public class BasicDataModel extends DataModel{


    private BigDecimal percent;

    private BigDecimal value;

    private BigDecimal totalValue;

    private BigDecimal linkPercent;

    private BigDecimal avgPercent;

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        // Rounds to one decimal place, half up, so 12.34 is stored as 12.3 and 12.35 as 12.4. A
        // null is stored as null, because setScale cannot be called on null.
        if(percent != null){
            this.percent = percent.setScale(1, RoundingMode.HALF_UP);
        }else{
            this.percent = null;
        }
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public BigDecimal getLinkPercent() {
        return linkPercent;
    }

    public void setLinkPercent(BigDecimal linkPercent) {
        this.linkPercent = linkPercent;
    }

    public BigDecimal getAvgPercent() {
        return avgPercent;
    }

    public void setAvgPercent(BigDecimal avgPercent) {
        this.avgPercent = avgPercent;
    }
}
