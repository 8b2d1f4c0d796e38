/*
 * Holds three unqualified-count results (an overall one, the current one and a link one) and
 * derives figures from them. The current result's unqualified ratio is compared with the link and
 * overall ratios through CommonUtils.compareRatio, and the current result's completion share is
 * turned into a whole-number percentage.
 */
package kd.ssc.task.mobile.formplugin.quality.dto;

import java.math.BigDecimal;

import kd.ssc.task.mobile.utils.CommonUtils;

public class DataResults {
	private UnqualifiedCountResult resultAll;
	private UnqualifiedCountResult resultThis;
	private UnqualifiedCountResult resultLink;
	public void setResultAll(UnqualifiedCountResult resultAll) {
		this.resultAll = resultAll;
	}
	public void setResultThis(UnqualifiedCountResult resultThis) {
		this.resultThis = resultThis;
	}
	public void setResultLink(UnqualifiedCountResult resultLink) {
		this.resultLink = resultLink;
	}
	public UnqualifiedCountResult getResultThis() {
		return resultThis;
	}
	public UnqualifiedCountResult getResultLink() {
		return resultLink;
	}
	
    /**
     * Either ratio may be null when its result has no complete count, because unqualifiedRatio
     * returns null in that case.
     */
    public BigDecimal compareWithLink(){
    	return CommonUtils.compareRatio(resultThis.unqualifiedRatio(), this.resultLink.unqualifiedRatio());
    }
    public BigDecimal compareWithAverage(){
    	return CommonUtils.compareRatio(resultThis.unqualifiedRatio(), this.resultAll.unqualifiedRatio());
    }
	/**
	 * Multiplies the complete count by 100 before dividing by complete plus not-complete at scale
	 * 0, so 3 complete and 1 not complete gives 300 / 4 = 75. Both counts must be set, because
	 * they are unboxed here.
	 */
	public int thisProgressRatio() {
		return CommonUtils.divide(resultThis.getCompleteCount() * 100, resultThis.getCompleteCount() + resultThis.getNoCompleteCount(), 0).intValue();
	}
}
