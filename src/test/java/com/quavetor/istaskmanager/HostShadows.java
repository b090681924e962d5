/*
 * Shadows that make the host behave like a device, plus a wait loop the tests share. The four
 * empty shadows replace Robolectric's own, so the real ActivityGroup, TabActivity and TabHost code
 * starts each tab's activity. The other shadows answer memory queries per pid, send provider-wide
 * widget updates to each widget, and let a test hold icon loads by locking loadGate.
 */
package com.quavetor.istaskmanager;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the tests and the start alike (robolectric.properties names them):
 * Robolectric's own ActivityGroup, TabActivity and TabHost shadows never start a tab's activity, so
 * empty ones let the framework's real code run the tabs; SDK 35's check for SDK sandbox activities
 * needs a service the host lacks, and no intent here is one; and getProcessMemoryInfo answers one
 * entry per pid, as a device does, where Robolectric answers null; and an update by provider
 * reaches each of its widgets, as on a device, where Robolectric drops it. For the tests alone, an
 * app's icon waits while a test holds loadGate, so that a screen's load can be held unfinished.
 */
public class HostShadows {
	/**
	 * An empty shadow body means no method is intercepted, so the framework's own methods run.
	 */
	@Implements(ActivityGroup.class)
	public static class ShadowActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(ActivityManager.class)
	public static class ShadowProcessMemory extends ShadowActivityManager {
		/** Each process's total PSS in kB, by pid; any other pid uses none. */
		public static final Map<Integer, Integer> pssByPid = new HashMap<Integer, Integer>();

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// The result has one entry per pid, in the same order. An empty pids array gives an
			// empty array, never null.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				Integer pss = pssByPid.get(pids[i]);
				// The whole amount goes into dalvikPss and the other PSS fields stay at zero, so
				// their sum equals the value that was put in.
				infos[i].dalvikPss = pss == null ? 0 : pss;
			}
			return infos;
		}
	}

	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetsByProvider extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Goes through the ids the provider holds, so every widget bound to that provider
			// receives the views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ShadowIconGate extends ShadowApplicationPackageManager {
		public static final Object loadGate = new Object();

		@Implementation
		protected Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
			// A test that holds this monitor on the main thread blocks worker threads here until
			// it lets go. Releasing it lets the stalled loads finish in turn.
			synchronized (loadGate) {
				return super.loadUnbadgedItemIcon(itemInfo, appInfo);
			}
		}
	}

	/**
	 * Runs the main thread's tasks, delayed ones too, until the screens' worker threads have
	 * posted what the condition waits for (10 s at most).
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The condition i == 0 makes the first pass run even when done is already true, so pending
		// tasks always get one turn. The loop stops after 1000 passes of 10 ms each, about 10 s of
		// real time, and returns without failing.
		for (int i = 0; i == 0 || i < 1000 && !done.getAsBoolean(); i++) {
			// The real sleep lets worker threads run and post their results before the looper is
			// drained.
			Thread.sleep(10);
			// Each pass also moves the looper's clock forward by 100 ms, so delayed posts become
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
