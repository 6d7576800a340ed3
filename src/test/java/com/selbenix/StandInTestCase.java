package com.selbenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selbenix.activity.MainSetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.DeviceStandIn;

/**
 * Runs the app in Robolectric against the device stand-in on the loopback address that the build
 * sets (t2.module.address), letting the app's threads work in real time while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
	protected static final String ADDRESS = System.getProperty("t2.module.address");
	protected DeviceStandIn standIn;

	@Before
	public void startStandIn() throws IOException {
		standIn = new DeviceStandIn(ADDRESS);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
		if (MyApplication.connection != null) {
			MyApplication.connection.disconnect();
		}
	}

	/** Runs what is due on the main looper until the condition holds; fails after 5 s. */
	protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the stand-in to receive a command starting with the prefix, and returns it. */
	protected String waitForCommand(final String prefix) throws Exception {
		final String[] found = new String[1];
		waitUntil(prefix, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (standIn.received) {
					for (String command : standIn.received) {
						if (command.startsWith(prefix)) {
							found[0] = command;
						}
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Connects to the stand-in as a tap in the device list does and opens the host's pages. */
	protected ActivityController<MainSetActivity> openMainSet() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		MyApplication.connection.connect(ADDRESS, 8899);
		ActivityController<MainSetActivity> controller = Robolectric.buildActivity(MainSetActivity.class,
				new Intent().putExtra("deviceMac", DeviceStandIn.MAC)).setup();
		waitForCommand("AT+PAGE=1");
		standIn.received.clear();
		idleAWhile();
		return controller;
	}

	/**
	 * Opens the host's pages, then the settings menu and the page of its row. The menu asks for
	 * page 1 again, so its reply is let in before the row is tapped.
	 */
	protected MainSetActivity openSettingsPage(int rowId) throws Exception {
		MainSetActivity activity = openMainSet().get();
		tap(activity.findViewById(com.selbenix.t2.R.id.iv_main_set));
		idleAWhile();
		tap(activity.findViewById(rowId));
		return activity;
	}

	/** Gives replies already on their way 300 ms to arrive. */
	protected void idleAWhile() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger on the view's centre moves by dx, dy pixels over 0.5 s and lifts; then 1 s passes. */
	protected void drag(View view, float dx, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// actions 0 down, 2 move, 1 up
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, 2, x + dx, y + dy, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, 1, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}
}
