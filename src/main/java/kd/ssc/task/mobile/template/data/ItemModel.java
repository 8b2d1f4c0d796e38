/*
 * A single item for a chart or list, with a numeric value, display strings and a group id. Its
 * value drives the ordering inherited from IModelItem. The value can be set directly or derived as
 * a percentage from a portion and a total through portionAndTotal, which also stores both counts.
 * The percent field is separate and is never computed here.
 */
package kd.ssc.task.mobile.template.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ItemModel extends DataModel implements IModelItem{

    private BigDecimal value;

    private int portion;

    private int total;

    private BigDecimal percent;

    private Long groupid;

    private String itemname;

    private String itemvalue;

    private String itemvalue1;

    private String itemvalue2;

    public String getItemname() {
        return itemname;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public int getPortion() {
        return portion;
    }

    public void setPortion(int portion) {
        this.portion = portion;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getItemvalue() {
        return itemvalue;
    }

    public void setItemvalue(String itemvalue) {
        this.itemvalue = itemvalue;
    }

    public String getItemvalue1() {
        return itemvalue1;
    }

    public void setItemvalue1(String itemvalue1) {
        this.itemvalue1 = itemvalue1;
    }

    public String getItemvalue2() {
        return itemvalue2;
    }

    public void setItemvalue2(String itemvalue2) {
        this.itemvalue2 = itemvalue2;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }

    public Long getGroupid() {
        return groupid;
    }

    public void setGroupid(Long groupid) {
        this.groupid = groupid;
    }

    /**
     * Sets value to portion * 100 / total, rounded half up to 10 decimal places. Example: portion
     * 1 and total 3 give 33.3333333333. When total is zero or negative, both counts are stored but
     * value keeps its previous content. The multiplication is done with int, so a portion above
     * Integer.MAX_VALUE / 100 wraps before it is converted.
     */
    public void portionAndTotal(int portion, int total){
        this.portion = portion;
        this.total = total;
        if(total > 0) {
            this.value = new BigDecimal(portion * 100).divide(new BigDecimal(total),
                    10, RoundingMode.HALF_UP);
        }
    }
}
