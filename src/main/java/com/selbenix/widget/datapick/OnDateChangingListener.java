package com.selbenix.widget.datapick;

/**
 * Told each time the current item of a wheel changes, by touch or by code.
 */
public interface OnDateChangingListener {

	public void onChanging(DateWheelView wheel, int oldValue, int newValue);
}
