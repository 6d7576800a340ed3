/*
 * Pairs a list position with a number string and an option string. No validation is done; fields
 * default to 0 and null.
 */
package com.selbenix.entity;

/**
 * 
 * 报警电话号码实体类.<br/>
 */
public class AlarmNumEntity {

	private int pos;
	private String num;
	private String numOpt;

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getNumOpt() {
		return numOpt;
	}

	public void setNumOpt(String numOpt) {
		this.numOpt = numOpt;
	}
}
