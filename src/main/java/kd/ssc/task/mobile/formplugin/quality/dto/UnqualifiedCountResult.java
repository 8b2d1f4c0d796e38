/*
 * Holds one group's label, group id, unqualified count, complete count and not-complete count. It
 * turns unqualified over complete into either a ratio or a percent text.
 */
package kd.ssc.task.mobile.formplugin.quality.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnqualifiedCountResult {

	private String xnames;
	private Long groupbyId;
	private Integer unqualifiedCount;
	private Integer completeCount;
	private Integer noCompleteCount;
	
	public Integer getUnqualifiedCount() {
		return unqualifiedCount;
	}
	public void setUnqualifiedCount(Integer unqualifiedCount) {
		this.unqualifiedCount = unqualifiedCount;
	}
	public Integer getCompleteCount() {
		return completeCount;
	}
	public void setCompleteCount(Integer completeCount) {
		this.completeCount = completeCount;
	}
	/**
	 * Returns null when completeCount is null or zero. Otherwise it divides to 10 decimal places
	 * with HALF_UP, so 1 over 3 gives 0.3333333333. unqualifiedCount must be set, because it is
	 * unboxed here.
	 */
	public BigDecimal unqualifiedRatio(){
		if(completeCount == null || completeCount == 0){
			return null;
		}
		return new BigDecimal(this.unqualifiedCount)
				.divide(new BigDecimal(this.completeCount), 10, RoundingMode.HALF_UP);
	}
	/**
	 * Gives "-" when there are no completions. Otherwise it multiplies by 100 first and keeps one
	 * decimal place, so 1 over 3 becomes 33.3 and yields "33.3%".
	 */
	public String unqualifiedRatiotextPercent(){
		if(completeCount == null || completeCount == 0){
			return "-";
		}
		StringBuffer textPercentBuf = new StringBuffer();
		textPercentBuf.append(new BigDecimal(this.unqualifiedCount)
				.multiply(new BigDecimal("100"))
				.divide(new BigDecimal(this.completeCount), 1, RoundingMode.HALF_UP))
				.append("%");
		return textPercentBuf.toString();
	}
	public Integer getNoCompleteCount() {
		return noCompleteCount;
	}
	public void setNoCompleteCount(Integer noCompleteCount) {
		this.noCompleteCount = noCompleteCount;
	}
	public String getXnames() {
		return xnames;
	}
	public void setXnames(String xnames) {
		this.xnames = xnames;
	}
	public Long getGroupbyId() {
		return groupbyId;
	}
	public void setGroupbyId(Long groupbyId) {
		this.groupbyId = groupbyId;
	}
}
