/*
 * Serves a list's strings to a DateWheelView by index, giving null outside the list, which the
 * wheel leaves undrawn.
 */
package com.selbenix.widget.datapick;

import java.util.List;

/**
 * Wheel items taken from a list of strings.
 */
public class ListWheelAdapter implements WheelAdapter {

	private List<String> items;

	public ListWheelAdapter(List<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}

	@Override
	public int getMaxLength() {
		// Longest item in characters; the wheel sizes its width from it.
		int max = 0;
		for (String item : items) {
			max = Math.max(max, item.length());
		}
		return max;
	}
}
