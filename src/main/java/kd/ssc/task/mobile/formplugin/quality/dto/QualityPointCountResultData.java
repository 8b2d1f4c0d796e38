/*
 * Carries a list of per-quality-point results together with totals of qualified and unqualified
 * counts. A new instance starts with an empty list and both totals at zero.
 */
package kd.ssc.task.mobile.formplugin.quality.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据质检点分组的结果数据
 */
public class QualityPointCountResultData {
	/**
	 * getResults returns this same list rather than a copy, so callers can add to it. setResults
	 * replaces the reference.
	 */
	private List<QualityPointCountResult> results = new ArrayList<>();
	private int countQuality = 0; //合格总数
	private int countUnQuality = 0;//不合格总数
	public List<QualityPointCountResult> getResults() {
		return results;
	}
	public void setResults(List<QualityPointCountResult> results) {
		this.results = results;
	}
	public int getCountQuality() {
		return countQuality;
	}
	public void setCountQuality(int countQuality) {
		this.countQuality = countQuality;
	}
	public int getCountUnQuality() {
		return countUnQuality;
	}
	public void setCountUnQuality(int countUnQuality) {
		this.countUnQuality = countUnQuality;
	}
}
