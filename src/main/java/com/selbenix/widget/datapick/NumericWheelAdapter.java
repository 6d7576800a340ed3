/*
 * Maps a wheel index to the value minValue + index, as plain decimal text or through the format
 * string; for example min 1, max 12, format "%02d" gives 12 items, index 0 showing "01".
 */
package com.selbenix.widget.datapick;

/**
 * Wheel items for the numbers from min to max, optionally formatted (e.g. "%02d").
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getMaxLength() {
		// Measures only the first and last items, which for plain integer ranges are the longest.
		return Math.max(getItem(0).length(), getItem(getCount() - 1).length());
	}
}
