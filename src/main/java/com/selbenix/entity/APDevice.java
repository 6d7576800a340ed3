/*
 * Holds one access-point device's list position, SSID, IP and MAC as plain mutable strings and an
 * int, with no checks. toString prints all four.
 */
package com.selbenix.entity;

/**
 * 
 * AP模式设备实体类.<br/>
 */
public class APDevice {

	private int pos;
	private String apSSID;
	private String apIP;
	private String apMAC;

	public String getApSSID() {
		return apSSID;
	}

	public void setApSSID(String apSSID) {
		this.apSSID = apSSID;
	}

	/**
	 * getApPos and setApPos read and write the field pos, which toString labels "pos".
	 */
	public int getApPos() {
		return pos;
	}

	public void setApPos(int pos) {
		this.pos = pos;
	}

	public String getApIP() {
		return apIP;
	}

	public void setApIP(String apIP) {
		this.apIP = apIP;
	}

	public String getApMAC() {
		return apMAC;
	}

	public void setApMAC(String apMAC) {
		this.apMAC = apMAC;
	}

	@Override
	public String toString() {
		return "APDevice{" +
				"pos=" + pos +
				", apSSID='" + apSSID + '\'' +
				", apIP='" + apIP + '\'' +
				", apMAC='" + apMAC + '\'' +
				'}';
	}
}
