/*
 * Holds one scheduled entry and renders it as an AT+AUTOARM or AT+AUTOSWITCH command line. Both
 * commands share pos, time and week, and differ in their last fields.
 */
package com.selbenix.entity;

/**
 * 
 * 定时布防撤防.<br/>
 */
public class TimingEntity {

	private int pos;
	private String time;
	private int armStatus;
	private int onOffStatus;
	private String week;
	private String zone;
	private String socketNum;

	public TimingEntity() {
	}

	/**
	 * Copies each field from tmp. Strings are immutable, so the copy is independent of tmp.
	 */
	public TimingEntity(TimingEntity tmp) {
		this.pos = tmp.getPos();
		this.time = tmp.getTime();
		this.armStatus = tmp.getArmStatus();
		this.onOffStatus = tmp.getOnOffStatus();
		this.week = tmp.getWeek();
		this.zone = tmp.getZone();
		this.socketNum = tmp.getSocketNum();
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getArmStatus() {
		return armStatus;
	}

	public void setArmStatus(int armStatus) {
		this.armStatus = armStatus;
	}

	public int getOnOffStatus() {
		return onOffStatus;
	}

	public void setOnOffStatus(int onOffStatus) {
		this.onOffStatus = onOffStatus;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getSocketNum() {
		return socketNum;
	}

	public void setSocketNum(String socketNum) {
		this.socketNum = socketNum;
	}

	/**
	 * Fields are joined with commas and the line ends in CRLF. With pos 2, time "0800", armStatus
	 * 1, week "W" and zone "Z", the result is "AT+AUTOARM=2,0800,1,W,Z\r\n". A null field appears
	 * as "null".
	 */
	public String toAutoArmCommand(){
		StringBuilder sb = new StringBuilder();
		sb.append("AT+AUTOARM=")
				.append(pos)
				.append(",")
				.append(time)
				.append(",")
				.append(armStatus)
				.append(",")
				.append(week)
				.append(",")
				.append(zone)
				.append("\r\n");
		return sb.toString();
	}

	/**
	 * Same layout as toAutoArmCommand, but onOffStatus and socketNum replace armStatus and zone.
	 * With pos 2, time "0800", onOffStatus 0, week "W" and socketNum "S", the result is
	 * "AT+AUTOSWITCH=2,0800,0,W,S\r\n".
	 */
	public String toAutoSwitchCommand(){
		StringBuilder sb = new StringBuilder();
		sb.append("AT+AUTOSWITCH=")
				.append(pos)
				.append(",")
				.append(time)
				.append(",")
				.append(onOffStatus)
				.append(",")
				.append(week)
				.append(",")
				.append(socketNum)
				.append("\r\n");
		return sb.toString();
	}
}
