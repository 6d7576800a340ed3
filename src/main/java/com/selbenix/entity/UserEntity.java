/*
 * Holds a position, a password and a control-zone string for one user entry, and can join the
 * password and zone into one comma-separated value.
 */
package com.selbenix.entity;

/**
 * 
 * 经销商，安装商，用户.<br/>
 */
public class UserEntity {

	private int pos;
	private String pwd;
	private String controlZone;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getControlZone() {
		return controlZone;
	}

	public void setControlZone(String controlZone) {
		this.controlZone = controlZone;
	}

	/**
	 * With pwd "1234" and controlZone "3", the result is "1234,3". A null field appears as "null".
	 */
	public String joinPwdZone(){
		StringBuilder sb = new StringBuilder();
		sb.append(pwd).append(",").append(controlZone);
		return sb.toString();
	}
}
