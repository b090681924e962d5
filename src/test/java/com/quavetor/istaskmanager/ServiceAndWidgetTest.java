/*
 * Runs Robolectric tests against a simulated Device with three background processes, exercising
 * IsTaskManagerService's kill passes, the auto-kill list screen, the boot receiver and the
 * home-screen widget. A kill pass resets IsTaskManagerService.oldMem and waits on the main looper
 * until the service's widget-update broadcast is recorded. The service is built once per test and
 * reused by later passes, so each pass runs on the same worker thread with whatever settings are
 * current. Settings go through default shared preferences, while Globals' static fields (focus
 * flag, RAM sizes) are state shared with the app that setUp and the tests overwrite.
 */
package com.quavetor.istaskmanager;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.nio.file.Files;
import java.nio.file.Paths;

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
	/**
	 * Action of the broadcast the service sends after a kill pass; the widget redraws on it and
	 * widgetUpdateSent looks for it.
	 */
	static final String UPDATE = "ACTION.WIDGET.ISTASKMANAGER.UPDATE.FROM.SERVICE";
	Device device;
	ServiceController<IsTaskManagerService> service;

	@Before
	public void setUp() {
		device = new Device();
		device.run("com.example.listed", "Listed", 201, IMPORTANCE_BACKGROUND, 1024);
		// With appSize set to 10 in settings, Big is the app the size rule is expected to kill,
		// while Small stays alive for the widget test.
		device.run("com.example.big", "Big", 202, IMPORTANCE_BACKGROUND, 30720);
		device.run("com.example.small", "Small", 203, IMPORTANCE_BACKGROUND, 2048);
		// Globals is static and outlives each test, so a test that left focus on would otherwise
		// block every later kill pass.
		Globals.isMainActivityFocused = false;
	}

	private boolean widgetUpdateSent() {
		for (Intent sent : shadowOf(device.app).getBroadcastIntents())
			if (UPDATE.equals(sent.getAction()))
				return true;
		return false;
	}

	private void settings(boolean autoKill, boolean bySize) {
		// commit writes synchronously, so the values are in place before the service's next pass
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("autoKillEnabled", autoKill)
				.putBoolean("killAppBySizeEnabled", bySize).putInt("appSize", 10).commit();
	}

	/** Lets free RAM seem to rise from nothing, and waits until the kill pass has told the widget. */
	private void killPass() throws InterruptedException {
		// Clearing old broadcasts keeps an update from an earlier pass from ending the wait at
		// once.
		shadowOf(device.app).clearBroadcastIntents();
		IsTaskManagerService.oldMem = 0;
		// Only the first pass builds the service; later passes rely on the running worker to pick
		// up the new settings.
		if (service == null)
			service = Robolectric.buildService(IsTaskManagerService.class).create();
		HostShadows.idleUntil(this::widgetUpdateSent);
	}

	private void stopService() throws InterruptedException {
		// The worker is taken before destroy, which should end its loop; the join and assert make
		// the test fail rather than leave a thread that could kill processes in a later test.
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

		settings(true, false);
		killPass();
		// Big is over the size but by-size is off, so only the listed package may be killed.
		assertEquals("com.example.listed", device.killed());
		settings(false, true);
		killPass();
		assertEquals("com.example.big", device.killed());
		stopService();
	}

	@Test
	public void serviceForgetsAppsRemovedFromTheAutoKillList() throws Exception {
		KillListDataSource ds = new KillListDataSource(device.app);
		ds.open();
		ds.insertPackageName("com.example.listed");
		settings(true, false);
		killPass();
		assertEquals("com.example.listed", device.killed());

		// Small is added straight to the database, so the screen opened next shows two rows.
		ds.insertPackageName("com.example.small");
		ds.close();
		AutoKillListActivity tab = Robolectric.buildActivity(AutoKillListActivity.class).setup().get();
		ListView list = tab.findViewById(R.id.list1);
		// Rows appear only after the looper runs, so clicking before both exist would hit nothing.
		HostShadows.idleUntil(() -> list.getChildCount() == 2);
		// Row 0 is expected to be the listed app; removing it leaves only Small, which the next
		// pass must kill.
		list.performItemClick(list.getChildAt(0), 0, 0);
		tab.findViewById(R.id.removeSelectedBtn).performClick();
		killPass();
		assertEquals("com.example.small", device.killed());
		stopService();
	}

	@Test
	public void serviceKillsNothingWhileTheMainWindowIsFocused() throws Exception {
		Globals.isMainActivityFocused = true;
		settings(false, true);
		IsTaskManagerService.oldMem = 0;
		service = Robolectric.buildService(IsTaskManagerService.class).create();
		// No broadcast is expected here, so the test sleeps to give the worker time to run instead
		// of waiting on one.
		Thread.sleep(2500);
		stopService();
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
	public void widgetShowsFreeRamRedrawsOnServiceUpdateAndKillsAllFromItsButton() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int id = widgets.createWidget(IsTaskWidget1.class, R.layout.widget1layout);
		// Adding the widget is expected to start the service.
		assertEquals(IsTaskManagerService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());

		Globals.totalRamSize = 1000;
		Globals.freeRamSize = 250;
		device.app.sendBroadcast(new Intent(UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		View widget = widgets.getViewFor(id);
		assertEquals("250/1000MB", ((TextView) widget.findViewById(R.id.widgetText1)).getText().toString());
		Bitmap bar = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetImage1)).getDrawable()).getBitmap();
		// With 250 of 1000 free, the bar's fill edge is expected between rows 83 and 85 of column
		// 32: transparent above, the fill colour below.
		assertEquals(0, bar.getPixel(32, 83));
		assertEquals(0xff0093ed, bar.getPixel(32, 85));

		widget.findViewById(R.id.widgetBtn2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.small", device.killed());
		String shown = ((TextView) widget.findViewById(R.id.widgetText1)).getText().toString();
		assertTrue(shown.endsWith("/" + Globals.totalRamSize + "MB"));
		// Free RAM is MemFree, Buffers and Cached, wherever the kernel puts MemAvailable.
		int free = 0;
		// Robolectric reads the host's meminfo, so the expected value is built the same way:
		// "MemFree: 2048000 kB" becomes 2048000, then 2000 MB; the test allows 100 MB of drift.
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (line.matches("(MemFree|Buffers|Cached):.*"))
				free += Integer.parseInt(line.replaceAll("\\D", "")) / 1024;
		assertEquals(free, Integer.parseInt(shown.split("/")[0]), 100);
	}
}
