/*
 * Orders model items for display from the largest value to the smallest.
 */
package kd.ssc.task.mobile.template.data;

import java.math.BigDecimal;

public interface IModelItem extends Comparable<IModelItem> {
    BigDecimal getValue();
    BigDecimal getPercent();
    Long getGroupid();
    String getItemname();
    String getItemvalue();
    String getItemvalue1();
    String getItemvalue2();

    /**
     * A higher value sorts first: 5 against 3 yields -1. BigDecimal.compareTo ignores scale, so
     * 2.0 and 2.00 tie. An item with a value sorts before one without. When both values are null,
     * the higher groupid sorts first.
     */
    @Override
    default int compareTo(IModelItem o) {
        BigDecimal thisValue = this.getValue();
        BigDecimal value = o.getValue();
        if(thisValue != null && value != null){
            return -thisValue.compareTo(value);
        }else if(thisValue != null){
            return -1;
        }else if(value != null){
            return 1;
        }else{
            return -this.getGroupid().compareTo(o.getGroupid());
        }
    }
}
