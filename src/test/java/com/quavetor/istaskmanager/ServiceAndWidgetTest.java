package com.quavetor.istaskmanager;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetor.istaskmanager.db.KillListDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real bitmaps: Robolectric's legacy ones turn immutable once a widget's views hold them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceAndWidgetTest {
	static final String UPDATE = "ACTION.WIDGET.ISTASKMANAGER.UPDATE.FROM.SERVICE";
	Device device;

	@Before
	public void setUp() {
		device = new Device();
		device.run("com.example.listed", "Listed", 201, IMPORTANCE_BACKGROUND, 1024);
		device.run("com.example.big", "Big", 202, IMPORTANCE_BACKGROUND, 30720);
		device.run("com.example.small", "Small", 203, IMPORTANCE_BACKGROUND, 2048);
		Globals.isMainActivityFocused = false;
	}

	private boolean widgetUpdateSent() {
		for (Intent sent : shadowOf(device.app).getBroadcastIntents())
			if (UPDATE.equals(sent.getAction()))
				return true;
		return false;
	}

	/** Runs the service until its first kill pass has told the widget, then stops it. */
	private void killPass(boolean autoKill, boolean bySize) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("autoKillEnabled", autoKill)
				.putBoolean("killAppBySizeEnabled", bySize).putInt("appSize", 10).commit();
		shadowOf(device.app).clearBroadcastIntents();
		IsTaskManagerService.oldMem = 0;
		ServiceController<IsTaskManagerService> service = Robolectric.buildService(IsTaskManagerService.class).create();
		HostShadows.idleUntil(this::widgetUpdateSent);
		Thread worker = service.get().thread;
		service.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void serviceKillsListedAppsOrAppsOverTheSizeOnceFreeRamRises() throws Exception {
		KillListDataSource ds = new KillListDataSource(device.app);
		ds.open();
		ds.insertPackageName("com.example.listed");
		ds.close();

		killPass(true, false);
		assertEquals("com.example.listed", device.killed());
		killPass(false, true);
		assertEquals("com.example.big", device.killed());
	}

	@Test
	public void serviceKillsNothingWhileTheMainWindowIsFocused() throws Exception {
		Globals.isMainActivityFocused = true;
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("killAppBySizeEnabled", true).commit();
		IsTaskManagerService.oldMem = 0;
		ServiceController<IsTaskManagerService> service = Robolectric.buildService(IsTaskManagerService.class).create();
		Thread.sleep(2500);
		service.destroy();
		assertNull(device.killed());
		assertFalse(widgetUpdateSent());
	}

	@Test
	public void bootBroadcastStartsTheService() {
		device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IsTaskManagerService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void widgetShowsFreeRamRedrawsOnServiceUpdateAndKillsAllFromItsButton() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(IsTaskWidget1.class, R.layout.widget1layout);
		assertEquals(IsTaskManagerService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());

		Globals.totalRamSize = 1000;
		Globals.freeRamSize = 250;
		device.app.sendBroadcast(new Intent(UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		View widget = widgets.getViewFor(id);
		assertEquals("250/1000MB", ((TextView) widget.findViewById(R.id.widgetText1)).getText().toString());
		Bitmap bar = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetImage1)).getDrawable()).getBitmap();
		assertEquals(0, bar.getPixel(32, 83));
		assertEquals(0xff0093ed, bar.getPixel(32, 85));

		widget.findViewById(R.id.widgetBtn2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.small", device.killed());
		assertTrue(((TextView) widget.findViewById(R.id.widgetText1)).getText().toString().endsWith(Globals.totalRamSize + "MB"));
	}
}
