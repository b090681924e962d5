/*
 * Checks the installed-apps tab. It lists non-system apps with their code size and a total, sorts
 * by the spinner, shows each app once when a refresh overlaps, and sends the selected rows to the
 * auto-kill list or to uninstall. setUp waits until the size total has been written and every item
 * has a row before any test runs.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
	InstalledAppsActivity tab;

	@Before
	public void setUp() throws Exception {
		Device device = new Device();
		device.install("com.example.beta", "Beta", 0, 5 * 1048576);
		device.install("com.example.alpha", "Alpha", 0, 3 * 1048576);
		// FLAG_SYSTEM keeps this package off the list, and its 1 MB stays out of the total.
		device.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, 1048576);
		tab = Robolectric.buildActivity(InstalledAppsActivity.class).setup().get();
		waitForSizes();
	}

	private void waitForSizes() throws InterruptedException {
		TextView total = tab.findViewById(R.id.txtListInfo);
		// The wait needs both the total text and one child view per item, since rows appear before
		// the sizes are summed.
		HostShadows.idleUntil(() -> total.length() > 0 && tab.listview1.getChildCount() == tab.items.size());
	}

	private String rowText(int row, int viewId) {
		return ((TextView) tab.listview1.getChildAt(row).findViewById(viewId)).getText().toString();
	}

	@Test
	public void listsUserAppsWithSizesAndTotalSortedBySpinner() throws Exception {
		assertEquals(3, tab.listview1.getChildCount());
		assertEquals("Alpha", rowText(0, R.id.listTxtName));
		assertEquals("3.0MB", rowText(0, R.id.listtxtDiskUsage));
		// The third row is this app itself, as the shown name. It sorts after Alpha and Beta.
		assertEquals("Task Manager", rowText(2, R.id.listTxtName));
		// 3 MB plus 5 MB; the system app is not counted.
		assertEquals("Disk Usage: 8.0MB", ((TextView) tab.findViewById(R.id.txtListInfo)).getText().toString());

		((Spinner) tab.findViewById(R.id.orderspinner)).setSelection(3);
		waitForSizes();
		assertEquals("Beta", rowText(0, R.id.listTxtName));
		assertEquals("Task Manager", rowText(2, R.id.listTxtName));

		// A refresh picked while the last one still loads lists each app once.
		synchronized (HostShadows.ShadowIconGate.loadGate) {
			RunningTasksTest.pickFromContextMenu(tab, R.id.refreshlist);
			RunningTasksTest.pickFromContextMenu(tab, R.id.refreshlist);
		}
		waitForSizes();
		assertEquals(3, tab.listview1.getChildCount());
	}

	@Test
	public void selectedAppsAreAddedToTheAutoKillListOrUninstalled() throws Exception {
		ListView list = tab.listview1;
		// Row 1 is Beta in name order.
		list.performItemClick(list.getChildAt(1), 1, 1);
		RunningTasksTest.pickFromContextMenu(tab, R.id.addtoautokilllist);
		RunningTasksTest.assertAddedToAutoKillList(tab, "com.example.beta");

		list.performItemClick(list.getChildAt(0), 0, 0);
		tab.findViewById(R.id.uninstallBtn).performClick();
		Intent delete = shadowOf((Activity) tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.alpha", delete.getDataString());
		// Only Alpha's delete intent is started; no second one follows.
		assertEquals(null, shadowOf((Activity) tab).getNextStartedActivity());
	}
}
