/*
 * Holds one alarm record: year, month, day, hour and minute as separate strings, plus bcfModel and
 * zone. Nothing here parses or checks them.
 */
package com.selbenix.entity;

/**
 * 
 * 报警记录实体类.<br/>
 */
public class AlarmRecordEntity {

	/**
	 * Date parts are kept as strings, so whatever text the caller stores, such as leading zeros,
	 * is kept exactly as given.
	 */
	private String year;
	private String month;
	private String day;
	private String hour;
	private String minute;
	private String bcfModel;
	private String zone;

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getBcfModel() {
		return bcfModel;
	}

	public void setBcfModel(String bcfModel) {
		this.bcfModel = bcfModel;
	}

	/**
	 * Prints zone before bcfModel, the reverse of their field order; unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "AlarmRecordEntity [year=" + year + ", month=" + month
				+ ", day=" + day + ", hour=" + hour + ", minute=" + minute
				+ ", zone=" + zone + ", bcfModel=" + bcfModel + "]";
	}
}
