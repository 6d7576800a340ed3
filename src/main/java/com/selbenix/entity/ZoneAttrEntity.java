/*
 * Holds one zone's attributes as strings plus an int position, and renders them as a "+ZONEATTR:"
 * line.
 */
package com.selbenix.entity;

/**
 * 
 * 防区属性实体类.<br/>
 */
public class ZoneAttrEntity {

	private int zonePos;
	private String relayNum;
	private String siren;
	private String attr;
	private String status;
	private String code;
	private String delayAlarmTime;
	private String delayArmTime;
	private String alarmTime;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getZonePos() {
		return zonePos;
	}

	public void setZonePos(int zonePos) {
		this.zonePos = zonePos;
	}

	public String getRelayNum() {
		return relayNum;
	}

	public void setRelayNum(String relayNum) {
		this.relayNum = relayNum;
	}

	public String getSiren() {
		return siren;
	}

	public void setSiren(String siren) {
		this.siren = siren;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDelayAlarmTime() {
		return delayAlarmTime;
	}

	public void setDelayAlarmTime(String delayAlarmTime) {
		this.delayAlarmTime = delayAlarmTime;
	}

	public String getDelayArmTime() {
		return delayArmTime;
	}

	public void setDelayArmTime(String delayArmTime) {
		this.delayArmTime = delayArmTime;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	/**
	 * Unlike TimingEntity's commands, there is no "AT" prefix and no CRLF. The order is position,
	 * relay, siren, attr, status, then delayArmTime before delayAlarmTime, then alarmTime, with
	 * code last. So zone 1 with values r, s, a, st, da, dl, t, c gives
	 * "+ZONEATTR:1,r,s,a,st,da,dl,t,c", and null fields print as "null".
	 */
	public String toAttrCommand(){
		StringBuilder sb = new StringBuilder();
		sb.append("+ZONEATTR:")
				.append(zonePos)
				.append(",")
				.append(relayNum)
				.append(",")
				.append(siren)
				.append(",")
				.append(attr)
				.append(",")
				.append(status)
				.append(",")
				.append(delayArmTime)
				.append(",")
				.append(delayAlarmTime)
				.append(",")
				.append(alarmTime)
				.append(",")
				.append(code);
		return sb.toString();
	}
}
