package kd.ssc.task.mobile.formplugin.quality.dto;

import java.math.BigDecimal;

/**
 * One checking point: how many unqualified tasks carry it, and its share of all point counts.
 */
public class QualityPointCountResult {

	private Long pointid;
	private String pointname;
	private Integer pointtimes;
	private BigDecimal percent;

	public void setPointid(Long pointid) {
		this.pointid = pointid;
	}
	public String getPointname() {
		return pointname;
	}
	public void setPointname(String pointname) {
		this.pointname = pointname;
	}
	public Integer getPointtimes() {
		return pointtimes;
	}
	public void setPointtimes(Integer pointtimes) {
		this.pointtimes = pointtimes;
	}
	public BigDecimal getPercent() {
		return percent;
	}
	public void setPercent(BigDecimal percent) {
		this.percent = percent;
	}
}
