package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;
import com.selbenix.widget.pullToRefresh.PullToRefreshLayout;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

public class HistoryFragmentTest extends StandInTestCase {
	private MainSetActivity activity;
	private PullToRefreshLayout layout;
	private ListView list;

	@Test
	public void armHistoryListsRefreshesAndAppendsPageTwo() throws Exception {
		fill(standIn.armRecords, 51, new byte[] { 0x26, 0x11, 0x02, 0x07, 0x45, 2, 5 });
		open(R.id.rl_arm_his, "AT+ARMHIS=1", 50);
		assertRow(0, "2026/12/15 08:30", "Zone 0", activity.getString(R.string.defence));
		assertRow(1, "2026/12/15 18:05", "Zone 0", activity.getString(R.string.no_defence));

		pull(1, "AT+ARMHIS=1", 2, R.string.refresh_succeed);
		pull(-1, "AT+ARMHIS=2", 1, R.string.load_succeed);
		waitForRows(51);
		assertRow(50, "2026/11/02 07:45", "Zone 5", activity.getString(R.string.stay));
	}

	@Test
	public void alarmHistoryKeepsPageOneOnAnEmptyPageTwoAndReadsOnlyWholeRecords() throws Exception {
		fill(standIn.alarmRecords, 50, new byte[] { 0x26, 0x10, 0x01, 0x09, 0x15, 8 });
		open(R.id.rl_alarm_his, "AT+ALARMHIS=1", 50);
		assertRow(0, "2026/12/14 22:41", "Zone 3", null);

		pull(1, "AT+ALARMHIS=1", 2, R.string.refresh_succeed);
		pull(-1, "AT+ALARMHIS=2", 1, R.string.load_succeed);
		assertEquals(50, list.getAdapter().getCount());

		byte[] frame = "+ALARMHIS:1\u0005\u0026\u0012\u0014\u0023\u0059\u0002\u0026\u0012".getBytes("ISO-8859-1");
		activity.sendBroadcast(new Intent("com.selbenix.t2.mcu_response_history_action").putExtra("cmd", frame));
		waitForRows(1);
		assertRow(0, "2026/12/14 23:59", "Zone 2", null);
	}

	private void fill(List<byte[]> records, int size, byte[] last) {
		while (records.size() < size - 1) {
			records.add(records.get(0));
		}
		records.add(last);
	}

	private void open(int row, String command, int rows) throws Exception {
		activity = openSettingsPage(row);
		waitForCommand(command);
		layout = (PullToRefreshLayout) activity.findViewById(R.id.refresh_view);
		list = (ListView) activity.findViewById(R.id.listview_history);
		waitForRows(rows);
	}

	private void waitForRows(final int rows) throws Exception {
		waitUntil(rows + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == rows;
			}
		});
	}

	/**
	 * Pulls down (direction 1) or up (-1) by 240 dp with real touch events, after scrolling to the
	 * list's end for a pull up; then waits for the command's times-th copy and the result shown in
	 * the header (child 1) or footer (child 2).
	 */
	private void pull(int direction, final String command, final int times, int result) throws Exception {
		if (direction < 0) {
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		float dp = activity.getResources().getDisplayMetrics().density * direction;
		float y = layout.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] moves = { 0, 20, 80, 240, 240 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], 100, y + moves[i] * dp, 0);
			layout.dispatchTouchEvent(event);
			event.recycle();
		}
		waitUntil(command + " x" + times, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int count = 0;
				synchronized (standIn.received) {
					for (String received : standIn.received) {
						count += received.equals(command) ? 1 : 0;
					}
				}
				return count >= times;
			}
		});
		idleAWhile();
		assertEquals(activity.getString(result), ((TextView) layout.getChildAt(direction > 0 ? 1 : 2)).getText().toString());
	}

	private void assertRow(int position, String time, String zone, String mode) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(time, ((TextView) row.findViewById(R.id.tv_record_time)).getText().toString());
		assertEquals(zone, ((TextView) row.findViewById(R.id.tv_record_zone)).getText().toString());
		TextView modeView = (TextView) row.findViewById(R.id.tv_record_mode);
		assertEquals(mode == null ? View.GONE : View.VISIBLE, modeView.getVisibility());
		if (mode != null) {
			assertEquals(mode, modeView.getText().toString());
		}
	}
}
