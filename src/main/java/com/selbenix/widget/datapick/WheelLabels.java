package com.selbenix.widget.datapick;

/**
 * Labels shown beside the current item of the date and time wheels; set by DateTimePicker.
 */
public class WheelLabels {

	public static String yearLabel = "";
	public static String monthLabel = "";
	public static String dayLabel = "";
	public static String hourLabel = "";
	public static String minuteLabel = "";
	public static String secondLabel = "";
}
