/*
 * Shows a dialog of scroll wheels for picking a year, month, day, hour, minute, second, a number
 * or an item from a list, and reports the choice as a string. The constructor inflates the layout,
 * caches the buttons and wheels and wires the button and dismiss handlers. Each show() reads
 * pickerType to fill and reveal the wheels it needs, seeding them from initialDate or from the
 * current time. Year and month changes rebuild the day wheel so its range matches the month.
 * Confirming formats the wheel values through buildResult and passes them to onConfirm;
 * cancelling, or dismissing without confirming, passes initialDate back to onCancel.
 */
package com.selbenix.widget.datapick;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.selbenix.t2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 时间选择器，包含：时、分、秒；年、月、日；自定义列表；数字列表
 */
public class DateTimePicker {

	/**
	 * Set by the constructor; showWheelsForType, buildResult and updateDayWheel all read it.
	 */
	public int pickerType = 0;

	/**
	 * True between the start and end of a wheel drag; changeListener reads it to skip rebuilds
	 * mid-drag.
	 */
	@SuppressWarnings("unused")
	private boolean scrolling = false;
	/**
	 * Empty until OK is pressed; the dismiss listener uses emptiness to tell a cancel from a
	 * confirm.
	 */
	private String selectedDate = "";
	/**
	 * Caller-supplied date text, parsed to seed the wheels and handed back unchanged to onCancel.
	 */
	private String initialDate = "";
	private String title;
	private Context context;
	private Dialog dialog;
	/**
	 * Replaced in initDialog by the screen width less 20 pixels before the dialog content is
	 * sized.
	 */
	private int width = 440;

	private View contentView;
	private Button okButton;
	private Button cancelButton;
	private DateWheelView yearWheel;
	private DateWheelView monthWheel;
	private DateWheelView dayWheel;
	private DateWheelView hourWheel;
	private DateWheelView minuteWheel;
	private DateWheelView secondsWheel;
	private DateWheelView numberWheel;
	private DateWheelView otherOneWheel;
	private DateWheelView otherTwoWheel;
	private DateWheelView otherThreeWheel;

	private String numberLabel = " ";
	/**
	 * Range of the number wheel for type 8, read when that wheel is set up, so the setters take
	 * effect at the next show.
	 */
	private int numberMin = 1, numberMax = 10;
	/**
	 * Items of the custom list wheel for type 5; getOtherItems returns this same list object.
	 */
	private List<String> otherItems = new ArrayList<String>();
	private String otherLabel = "";

	private OnDateSetListener listener;

	// 数据滑动事件
	private OnDateScrollingListener scrollListener = new OnDateScrollingListener() {
		@Override
		public void onScrollStart(DateWheelView wheel) {
			scrolling = true;
		}

		@Override
		public void onScrollEnd(DateWheelView wheel) {
			scrolling = false;
			updateDayWheel();
		}
	};

	// 数据改变事件
	private OnDateChangingListener changeListener = new OnDateChangingListener() {
		@Override
		public void onChanging(DateWheelView wheel, int oldValue, int newValue) {
			// Changes made while a drag is in progress are skipped, leaving the rebuild to
			// onScrollEnd.
			if (!scrolling) {
				updateDayWheel();
			}
		}
	};

	/**
	 * type selects the wheel layout, from 1 (year only) to 8 (number list); the dialog is built
	 * here, but the wheels are only filled at show().
	 */
	public DateTimePicker(Context context, String isWhichDate, int type) {
		this.context = context;
		pickerType = type;
		initialDate = isWhichDate;
		title = context.getResources().getString(R.string.please_choose_time);
		initDialog();
	}

	public void initDialog() {
		// The layout holds every wheel, and each type hides the ones it does not use.
		dialog = new Dialog(context, R.style.pickerDialog);
		contentView = View.inflate(context, R.layout.layout_date_time, null);
		okButton = (Button) contentView.findViewById(R.id.btnok);
		TextView tv_title = (TextView) contentView.findViewById(R.id.title);
		tv_title.setText(getTitle());
		cancelButton = (Button) contentView.findViewById(R.id.btncancel);
		yearWheel = (DateWheelView) contentView.findViewById(R.id.year);
		monthWheel = (DateWheelView) contentView.findViewById(R.id.month);
		dayWheel = (DateWheelView) contentView.findViewById(R.id.day);
		hourWheel = (DateWheelView) contentView.findViewById(R.id.hour);
		minuteWheel = (DateWheelView) contentView.findViewById(R.id.minute);
		secondsWheel = (DateWheelView) contentView.findViewById(R.id.seconds);
		numberWheel = (DateWheelView) contentView.findViewById(R.id.number);
		otherOneWheel = (DateWheelView) contentView.findViewById(R.id.otherone);
		otherThreeWheel = (DateWheelView) contentView.findViewById(R.id.otherthree);
		otherTwoWheel = (DateWheelView) contentView.findViewById(R.id.othertwo);
		updateWidth();
		// The content is sized to the computed width and fills the dialog's height.
		dialog.addContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		setupListeners();
	}

	private void updateWidth() {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		width = metric.widthPixels - 20;
	}

	public void show(String isWhichDate) {
		initialDate = isWhichDate;
		// A result confirmed at an earlier show must not hide a cancel at this one.
		clearSelected();
		if (dialog == null) {
			initDialog();
		}
		updateWidth();
		// Wheels are refilled on every show so they reflect the latest initialDate.
		showWheelsForType();
		dialog.show();
	}

	public void dismiss() {
		// Does nothing unless the dialog is currently showing.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showWheelsForType() {

		// A null or empty initialDate seeds the wheels with the current time; otherwise
		// parseCalendar reads it with the type's pattern.
		Calendar calendar = null;
		if (null != initialDate && !"".equals(initialDate)) {
			calendar = DateTimePicker.parseCalendar(initialDate, pickerType);
		} else {
			calendar = Calendar.getInstance();
		}
		// Each case fills the wheels its type uses and hides the rest; order matters because the
		// day wheel reads the year and month wheels when it is built.
		switch (pickerType) {
		case 1: // 年
			setupWheel(R.id.year, calendar);
			monthWheel.setVisibility(View.GONE);
			dayWheel.setVisibility(View.GONE);
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 2: // 年、月
			setupWheel(R.id.year, calendar);
			setupWheel(R.id.month, calendar);
			dayWheel.setVisibility(View.GONE);
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 3: // 年、月、日
			setupWheel(R.id.year, calendar);
			setupWheel(R.id.month, calendar);
			setupWheel(R.id.day, calendar);
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 4: // 年、月、日、时、分、秒
			setupWheel(R.id.year, calendar);
			setupWheel(R.id.month, calendar);
			setupWheel(R.id.day, calendar);
			setupWheel(R.id.hour, calendar);
			setupWheel(R.id.minute, calendar);
			setupWheel(R.id.seconds, calendar);
			numberWheel.setVisibility(View.GONE);
			break;
		case 5: // 自定义列表
			setupWheel(R.id.otherone, calendar);
			otherOneWheel.setVisibility(View.VISIBLE);
			yearWheel.setVisibility(View.GONE);
			monthWheel.setVisibility(View.GONE);
			dayWheel.setVisibility(View.GONE);
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 6: // 时、分
			setupWheel(R.id.hour, calendar);
			setupWheel(R.id.minute, calendar);
			monthWheel.setVisibility(View.GONE);
			yearWheel.setVisibility(View.GONE);
			dayWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 7: // 时、分、秒
			setupWheel(R.id.hour, calendar);
			setupWheel(R.id.minute, calendar);
			setupWheel(R.id.seconds, calendar);
			monthWheel.setVisibility(View.GONE);
			yearWheel.setVisibility(View.GONE);
			dayWheel.setVisibility(View.GONE);
			numberWheel.setVisibility(View.GONE);
			break;
		case 8: // 数字列表
			setupWheel(R.id.number, calendar);
			numberWheel.setVisibility(View.VISIBLE);
			yearWheel.setVisibility(View.GONE);
			monthWheel.setVisibility(View.GONE);
			dayWheel.setVisibility(View.GONE);
			hourWheel.setVisibility(View.GONE);
			minuteWheel.setVisibility(View.GONE);
			secondsWheel.setVisibility(View.GONE);
			yearWheel.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	private String buildResult() {

		// Fields a type does not pick keep these fixed values only so the Calendar can be set; the
		// pattern chosen below leaves them out of the text.
		int year = 2012, month = 12, day = 12, hour = 11, minute = 12, seconds = 0;
		String time = "";// 时间格式
		Calendar calendar = Calendar.getInstance();
		switch (pickerType) {
		case 1:
			year = Integer.parseInt(getYear());
			time = "yyyy";
			break;
		case 2:
			year = Integer.parseInt(getYear());
			month = Integer.parseInt(getMonth());
			time = "yyyy/MM";
			break;
		case 3:
			time = "yyyy/MM/dd";
			year = Integer.parseInt(getYear());
			month = Integer.parseInt(getMonth());
			day = Integer.parseInt(getDay());
			break;
		case 4:
			time = "yyyy/MM/dd,HH:mm:ss";
			year = Integer.parseInt(getYear());
			month = Integer.parseInt(getMonth());
			day = Integer.parseInt(getDay());
			hour = Integer.parseInt(getHour());
			minute = Integer.parseInt(getMinute());
			seconds = Integer.parseInt(getSeconds());
			break;
		case 5:
			// The custom list and number types return the wheel text as it stands, with no
			// formatting.
			return getOther();
		case 6:
			hour = Integer.parseInt(getHour());
			minute = Integer.parseInt(getMinute());
			time = "HH:mm";
			break;
		case 7:
			hour = Integer.parseInt(getHour());
			minute = Integer.parseInt(getMinute());
			seconds = Integer.parseInt(getSeconds());
			time = "HH:mm:ss";
			break;
		case 8:
			return getNumber();
		}
		// Calendar months are zero-based, so a month wheel showing 3 sets index 2; e.g. type 6
		// with hour 9 and minute 5 yields "09:05".
		calendar.set(year, month - 1, day, hour, minute, seconds);
		String timeStr = String.valueOf(calendar.getTimeInMillis());
		// The time goes through milliseconds and back into text by formatTime, using the type's
		// pattern.
		return formatTime(timeStr, pickerType, time);
	}

	private void setupWheel(int wheelId, Calendar calendar) {
		DateWheelView wheelView = findWheel(wheelId);
		// Read before the switch but used only by the day wheel.
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		switch (wheelId) {
		// 处理年选择
		case R.id.year:
			// Years span 1900 to 2100 and the index is the offset from 1900, so 2024 selects index
			// 124.
			NumericWheelAdapter yearAdapter = new NumericWheelAdapter(1900, 2100);
			wheelView.setAdapter(yearAdapter);
			wheelView.setCurrentChooseItem(calendar.get(Calendar.YEAR) - 1900);
			WheelLabels.yearLabel = context.getResources().getString(R.string.year);
			wheelView.setLabel(WheelLabels.yearLabel);
			wheelView.addDateChangingListener(changeListener);
			wheelView.addDateScrollingListener(scrollListener);
			break;
		// 处理月选择
		case R.id.month:
			wheelView.setAdapter(new NumericWheelAdapter(1, 12));
			// Calendar.MONTH is zero-based and the adapter starts at 1, so index 2 shows month 3.
			wheelView.setCurrentChooseItem(calendar.get(Calendar.MONTH));
			WheelLabels.monthLabel = context.getResources().getString(R.string.month);
			wheelView.setLabel(WheelLabels.monthLabel);
			wheelView.addDateChangingListener(changeListener);
			wheelView.addDateScrollingListener(scrollListener);
			break;
		// 处理日选择
		case R.id.day:
			// The range comes from the year and month wheels' current values, so those must be set
			// up first; February 2024 gives 29.
			int maxday = getDaysInMonth(getYear(), getMonth());
			NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(1, maxday);
			wheelView.setAdapter(numericWheelAdapter);
			WheelLabels.dayLabel = context.getResources().getString(R.string.day);
			wheelView.setLabel(WheelLabels.dayLabel);
			// The index is day minus one because the adapter starts at 1.
			wheelView.setCurrentChooseItem(day - 1);
			break;
		// 处理时选择
		case R.id.hour:
			wheelView.setAdapter(new NumericWheelAdapter(0, 23));
			WheelLabels.hourLabel = context.getResources().getString(R.string.hour);
			wheelView.setLabel(WheelLabels.hourLabel);
			// The hour range starts at 0, so HOUR_OF_DAY is the index directly.
			wheelView.setCurrentChooseItem(calendar.get(Calendar.HOUR_OF_DAY) + 0);
			break;
		// 处理分选择
		case R.id.minute:
			// Minutes show as two digits, e.g. 5 as "05", which is also the text getMinute
			// returns.
			wheelView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			WheelLabels.minuteLabel = context.getResources().getString(R.string.minute);
			wheelView.setLabel(WheelLabels.minuteLabel);
			wheelView.setCurrentChooseItem(calendar.get(Calendar.MINUTE));
			break;
		// 处理秒选择
		case R.id.seconds:
			wheelView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			WheelLabels.secondLabel = context.getResources().getString(R.string.second);
			wheelView.setLabel(WheelLabels.secondLabel);
			wheelView.setCurrentChooseItem(calendar.get(Calendar.SECOND));
			break;
		// 处理数字选择
		case R.id.number:
			NumericWheelAdapter numericadapter = new NumericWheelAdapter(getNumberMin(), getNumberMax());
			wheelView.setAdapter(numericadapter);
			// The number wheel always starts on its first value, numberMin.
			wheelView.setCurrentChooseItem(0);
			wheelView.setLabel(getNumberLabel());
			wheelView.addDateChangingListener(changeListener);
			wheelView.addDateScrollingListener(scrollListener);
			break;
		case R.id.otherone:
			// Reads otherItems as it stands at this show, so the list must be filled beforehand.
			ListWheelAdapter listAdapter = new ListWheelAdapter(getOtherItems());
			wheelView.setAdapter(listAdapter);
			wheelView.setLabel(getOtherLabel());
			break;
		}
		// Every wheel set up here wraps around at its ends.
		wheelView.setCyclic(true);
		wheelView.setScrollInterpolator(new AnticipateOvershootInterpolator(), true);
	}

	private void setupListeners() {
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedDate is set before dismiss so the dismiss listener sees a confirmation
				// and does not also fire onCancel.
				selectedDate = buildResult();
				dialog.dismiss();
				if (null != listener) {
					listener.onConfirm(selectedDate);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSelected();
				// hide() does not run the dismiss listener, so onCancel is called here once, with
				// the original date text.
				dialog.hide();
				if (null != listener) {
					listener.onCancel(initialDate);
				}

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs after OK and on touch-outside or back dismissal; only an empty selectedDate
				// counts as cancelling.
				if ((null == selectedDate || "".equals(selectedDate))) {
					clearSelected();
					if (null != listener) {
						listener.onCancel(initialDate);
					}
				}
			}
		});
	}

	// 处理天数的获取
	private void updateDayWheel() {
		// Only the date types 3 and 4 show a day wheel.
		switch (pickerType) {
		case 3:
		case 4:
			// The adapter is replaced with the range from 1 to the last day of the chosen month.
			findWheel(R.id.day).setAdapter(new NumericWheelAdapter(1, getDaysInMonth(getYear(), getMonth())));
			// The current index is kept unless it is past the new month's last day, in which case
			// the first day is chosen.
			if (getDaysInMonth(getYear(), getMonth()) <= findWheel(R.id.day).getCurrentItem()) {
				// E.g. index 30 (the 31st) moving to April's 30 days gives 30 <= 30, so day 1 is
				// chosen.
				findWheel(R.id.day).setCurrentChooseItem(0);
			} else {
				findWheel(R.id.day).setCurrentChooseItem(findWheel(R.id.day).getCurrentItem());
			}
			break;
		}
	}

	/**
	 * Looks the wheel up in the inflated layout on each call rather than using the cached fields.
	 */
	private DateWheelView findWheel(int id) {

		return (DateWheelView) contentView.findViewById(id);
	}

	// 获取月中的天数
	public int getDaysInMonth(String year, String month) {
		Calendar calendar = Calendar.getInstance();
		// Both strings are trimmed, then parsed; non-numeric text throws NumberFormatException.
		calendar.set(Calendar.YEAR, Integer.parseInt(year.trim()));
		calendar.set(Calendar.MONTH, Integer.parseInt(month.trim()) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Rolling back one from the 1st wraps within the month to its last day, e.g. year "2023",
		// month "2" gives 28.
		calendar.roll(Calendar.DAY_OF_MONTH, -1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public String getYear() {
		// Returns the adapter's text at the current index, e.g. "2024"; the getters below work the
		// same way on their own wheels.
		return findWheel(R.id.year).getAdapter().getItem(findWheel(R.id.year).getCurrentItem());
	}

	public String getMonth() {
		return findWheel(R.id.month).getAdapter().getItem(findWheel(R.id.month).getCurrentItem());
	}

	public String getDay() {
		return findWheel(R.id.day).getAdapter().getItem(findWheel(R.id.day).getCurrentItem());
	}

	public String getHour() {
		return findWheel(R.id.hour).getAdapter().getItem(findWheel(R.id.hour).getCurrentItem());
	}

	public String getMinute() {
		return findWheel(R.id.minute).getAdapter().getItem(findWheel(R.id.minute).getCurrentItem());
	}

	public String getSeconds() {
		return findWheel(R.id.seconds).getAdapter().getItem(findWheel(R.id.seconds).getCurrentItem());
	}

	public String getNumber() {
		return findWheel(R.id.number).getAdapter().getItem(findWheel(R.id.number).getCurrentItem());
	}

	public String getOther() {
		return findWheel(R.id.otherone).getAdapter().getItem(findWheel(R.id.otherone).getCurrentItem());
	}

	public void clearSelected() {
		selectedDate = "";
	}

	public static Calendar parseCalendar(String dateTime, int pickType) {
		String dateFormat = "";
		// Only types 1 to 4 have a pattern; other types, and text that fails to parse, leave the
		// calendar at the current time.
		switch (pickType) {
		case 1:
			dateFormat = "yyyy";
			break;
		case 2:
			dateFormat = "yyyy/MM";
			break;
		case 3:
			dateFormat = "yyyy/MM/dd";
			break;
		case 4:
			dateFormat = "yyyy/MM/dd,HH:mm:ss";
			break;
		default:
			break;
		}
		Calendar calendar = Calendar.getInstance();
		if (null != dateFormat && !"".equals(dateFormat)) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			try {
				calendar.setTime(sdf.parse(dateTime));
			} catch (ParseException e) {
			}
		}
		return calendar;
	}

	// 把long转化为时间点
	public String formatTime(String timeStr, int pickType, String format) {
		// Any exception is caught, so text that is not a number or an invalid pattern yields an
		// empty string.
		String date = "";
		try {
			Long time = Long.parseLong(timeStr);
			Date dateTime = new Date(time);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			date = formatter.format(dateTime);
		} catch (Exception e) {
		}
		return date;
	}

	public void setOnDateSetListener(OnDateSetListener dateListener) {
		listener = dateListener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		// Updates the title already on screen when the layout exists.
		if (null != contentView) {
			TextView tv_title = (TextView) contentView.findViewById(R.id.title);
			tv_title.setText(getTitle());
		}
	}

	public List<String> getOtherItems() {
		return otherItems;
	}

	public String getOtherLabel() {
		return otherLabel;
	}

	public int getNumberMin() {
		return numberMin;
	}

	public void setNumberMin(int min) {
		this.numberMin = min;
	}

	public int getNumberMax() {
		return numberMax;
	}

	public void setNumberMax(int max) {
		this.numberMax = max;
	}

	public String getNumberLabel() {
		return numberLabel;
	}

	/**
	 * 自定义选择事件接口 确认选择和取消选择
	 */
	public interface OnDateSetListener {
		/**
		 * onConfirm gets the formatted choice; onCancel gets the initialDate text from the
		 * constructor or the last show.
		 */
		public void onConfirm(String date);

		public void onCancel(String date);
	}
}
