package com.selbenix.widget.datapick;

/**
 * Told when a person starts moving a wheel and when it has come to rest on an item.
 */
public interface OnDateScrollingListener {

	public void onScrollStart(DateWheelView wheel);

	public void onScrollEnd(DateWheelView wheel);
}
