/*
 * Supplies a wheel with its item count, item texts and maximum text length.
 */
package com.selbenix.widget.datapick;

public interface WheelAdapter {

	public int getCount();

	public String getItem(int index);

	public int getMaxLength();
}
