/*
 * Pairs an on/off flag with a zone string; the flag defaults to false.
 */
package com.selbenix.entity;

/**
 * 
 * 遥控器按键实体类.<br/>
 */
public class RemoteControlEntity {

	private boolean onOff;
	private String zone;

	public boolean isOnOff() {
		return onOff;
	}

	public void setOnOff(boolean onOff) {
		this.onOff = onOff;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
}
