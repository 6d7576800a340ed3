package com.selbenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selbenix.activity.DeviceListActivity;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.DeviceStandIn;

/**
 * The start, not a test: Robolectric is the phone. It starts the device stand-in, launches the
 * launcher activity, makes the one tap a user makes on the host it lists, and saves a screenshot
 * of each screen. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		DeviceStandIn standIn = new DeviceStandIn(System.getProperty("t2.module.address"));
		try {
			ActivityController<DeviceListActivity> launcher = Robolectric.buildActivity(DeviceListActivity.class).setup();
			DeviceListActivity deviceList = launcher.get();
			run(3000);
			screenshot(deviceList, "device-list.png");
			ListView devices = deviceList.findViewById(R.id.listview_device);
			devices.performItemClick(devices.getChildAt(0), 0, 0);
			Intent next = shadowOf(deviceList).getNextStartedActivity();
			launcher.pause().stop();
			MainSetActivity mainSet = Robolectric.buildActivity(MainSetActivity.class, next).setup().get();
			run(2000);
			screenshot(mainSet, "main-control.png");
		} finally {
			standIn.stop();
		}
	}

	/** Lets the app's threads work while the main looper runs what is due. */
	private static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
