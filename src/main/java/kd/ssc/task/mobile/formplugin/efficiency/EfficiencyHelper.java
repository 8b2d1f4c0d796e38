/*
 * Rounds a chart maximum up to a tidy y axis ceiling: null gives 0, zero, negatives and exact
 * multiples of ten are kept, fractions up to 1 give 1, and other values give the next multiple of
 * ten.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 *
 * Description: 计算y轴最大值
 *
 */
public class EfficiencyHelper {

    public static BigDecimal calcFitMaxValue(BigDecimal maxValue) {
        if (maxValue == null) {
            return BigDecimal.ZERO;
        }
        if (maxValue.compareTo(BigDecimal.ZERO) <= 0 || BigDecimal.ZERO.compareTo(maxValue.remainder(BigDecimal.TEN)) == 0) {
            // 能刚好整除最大值
            return maxValue;
        }
        if (maxValue.compareTo(BigDecimal.ONE) <= 0) {
            // 1 - 小数向上取整
            return BigDecimal.ONE;
        }
        // Only values above 1 that are not multiples of ten reach here; e.g. 1.5 gives 10, while
        // 23.4 truncates to 2, adds 1 and gives 30.
        if (maxValue.compareTo(BigDecimal.TEN) < 0) {
            // 2~9 - 10
            return BigDecimal.TEN;
        }
        // 大于10，且不能整除10 - 商+1再乘以10
        return maxValue.divide(BigDecimal.TEN, 0, RoundingMode.DOWN).add(BigDecimal.ONE).multiply(BigDecimal.TEN);
    }
}
