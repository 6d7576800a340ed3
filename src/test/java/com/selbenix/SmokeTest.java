package com.selbenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.selbenix.activity.DeviceListActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void findsTheStandIn() throws Exception {
		DeviceStandIn standIn = new DeviceStandIn("127.0.0.2");
		try {
			DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
			for (int i = 0; i < 40; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			ListView list = activity.findViewById(R.id.listview_device);
			assertEquals(1, list.getAdapter().getCount());
		} finally {
			standIn.stop();
		}
	}
}
