/*
 * Checks the running-tasks tab against five processes. Only background apps are listed, with their
 * memory and a total, and the list sorts by the spinner. Taps, swipes and row buttons kill, run,
 * uninstall or add apps to the auto-kill list. setUp runs the processes as Beta 50 MB, Alpha 20
 * MB, Gamma 10 MB in the foreground, Launcher 10 MB and Delta 5 MB, then waits until the list is
 * visible with one row per item.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.db.TaskToKill;
import com.quavetor.istaskmanager.runningtasks.InstalledApps;
import com.quavetor.istaskmanager.runningtasks.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunningTasksTest {
	Device device;
	ActivityController<RunningTasksActivity> controller;
	RunningTasksActivity tab;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// The processes list keeps the order of these calls: beta is at index 0, alpha at 1, gamma
		// at 2, launcher at 3 and delta at 4.
		device.run("com.example.beta", "Beta", 102, IMPORTANCE_BACKGROUND, 51200);
		device.run("com.example.alpha", "Alpha", 101, IMPORTANCE_BACKGROUND, 20480);
		device.run("com.example.gamma", "Gamma", 103, IMPORTANCE_FOREGROUND, 10240);
		device.run("com.example.launcher", "Launcher", 104, IMPORTANCE_BACKGROUND, 10240);
		device.run("com.example.delta", "Delta", 105, IMPORTANCE_BACKGROUND, 5120);
		controller = Robolectric.buildActivity(RunningTasksActivity.class).setup();
		tab = controller.get();
		waitForList();
	}

	private void waitForList() throws InterruptedException {
		// Both conditions are needed, since the list turns visible before the rows for all items
		// exist.
		HostShadows.idleUntil(() -> tab.listview1.getVisibility() == View.VISIBLE && tab.listview1.getChildCount() == tab.items.size());
	}

	private String rowText(int row, int viewId) {
		return ((TextView) tab.listview1.getChildAt(row).findViewById(viewId)).getText().toString();
	}

	private String total() {
		return ((TextView) tab.findViewById(R.id.txtMemInfo)).getText().toString();
	}

	/** Drags a finger along a row: from x to toX in 50 ms; the same x is a tap. */
	private void touch(int row, float x, float toX) {
		// A second tap so soon after the first would be a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = tab.listview1;
		// 10 px below the row's top edge keeps the touch inside that row.
		float y = list.getChildAt(row).getTop() + 10;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Only a drag sends the midpoint move. A plain tap is down then up at the same x.
		if (x != toX)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + 25, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
		// Runs what the gesture posted, such as the row flip, before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void contextItem(int id) throws InterruptedException {
		pickFromContextMenu(tab, id);
		waitForList();
	}

	/** Opens a tab's context menu from its button and picks an item, as the user does. */
	static void pickFromContextMenu(Activity tab, int id) {
		tab.findViewById(R.id.contextMenuBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every item whose id matches is clicked. If none matches, nothing happens and the dialog
		// stays open.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == id)
				shadowOf(menu).clickOnItem(i);
	}

	@Test
	public void listsBackgroundAppsWithMemoryAndTotalSortedBySpinner() throws Exception {
		// Gamma is foreground and Launcher is left out, which leaves three rows in name order:
		// Alpha, Beta, Delta.
		assertEquals(3, tab.listview1.getChildCount());
		assertEquals("Alpha", rowText(0, R.id.listTxtName));
		assertEquals("20.0 MB", rowText(0, R.id.listtxtMemoryUsage));
		assertEquals("Delta", rowText(2, R.id.listTxtName));
		// 20 plus 50 plus 5 MB. Gamma and Launcher are not counted.
		assertEquals("Memory Usage: 75.0MB", total());

		((Spinner) tab.findViewById(R.id.orderspinner)).setSelection(3);
		waitForList();
		assertEquals("Beta", rowText(0, R.id.listTxtName));
		assertEquals("Delta", rowText(2, R.id.listTxtName));

		// Apps using the same memory sort as equals, whichever is compared first.
		device.run("com.example.epsilon", "Epsilon", 106, IMPORTANCE_BACKGROUND, 5120);
		// Epsilon is index 5 in the processes list, and it uses 5120 kB like Delta.
		TaskInfo epsilon = new TaskInfo(tab, device.processes.get(5), new InstalledApps(tab), device.am);
		// items.get(2) is Delta in memory order, and both directions of the comparison must give
		// 0.
		assertEquals(0, epsilon.compareTo(tab.items.get(2)));
		assertEquals(0, tab.items.get(2).compareTo(epsilon));

		// A refresh picked while the last one still loads lists each app once.
		synchronized (HostShadows.ShadowIconGate.loadGate) {
			pickFromContextMenu(tab, R.id.refreshlist);
			pickFromContextMenu(tab, R.id.refreshlist);
		}
		waitForList();
		assertEquals(3, tab.listview1.getChildCount());
		assertEquals("Memory Usage: 75.0MB", total());
	}

	@Test
	public void selectedRowsAreKilledOrAddedToTheAutoKillList() throws Exception {
		// A tap at the same x selects row 1, which is Beta in name order.
		touch(1, 100, 100);
		contextItem(R.id.killSelected);
		assertEquals("com.example.beta", device.killed());

		// Row 2 is Delta.
		touch(2, 100, 100);
		contextItem(R.id.addtoautokilllist);
		assertAddedToAutoKillList(tab, "com.example.delta");
	}

	/** The auto-kill list holds just this package, and the message says it was added. */
	static void assertAddedToAutoKillList(Activity tab, String packageName) {
		// Opens its own data source on the tab's context and closes it after reading.
		KillListDataSource ds = new KillListDataSource(tab);
		ds.open();
		List<TaskToKill> stored = ds.getAllTasksToKill();
		ds.close();
		assertEquals(1, stored.size());
		assertEquals(packageName, stored.get(0).getPackageName());
		// The latest dialog must be the app's message dialog, which holds the dialogText view.
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogText);
		assertEquals(tab.getString(R.string.sendToKillListSuccess), message.getText().toString());
	}

	@Test
	public void selectAllInvertsEachRowAndKillAllKillsEveryRow() throws Exception {
		// Selects Alpha, so that inverting shows a row going from on to off.
		touch(0, 100, 100);
		tab.findViewById(R.id.selectAllBtn).performClick();
		assertEquals(false, tab.items.get(0).isSelected());
		assertEquals(true, tab.items.get(1).isSelected());

		// Adding with nothing selected stores nothing and says nothing.
		tab.findViewById(R.id.selectAllBtn).performClick();
		touch(0, 100, 100);
		contextItem(R.id.addtoautokilllist);
		// The latest dialog is the context menu itself, which has no dialogText view.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogText));

		tab.findViewById(R.id.killAllBtn).performClick();
		waitForList();
		// Delta is the last row, so it is killed last and is the package the shadow reports.
		assertEquals("com.example.delta", device.killed());
	}

	@Test
	public void swipedRowButtonsKillRunAndUninstall() throws Exception {
		// A drag from x 20 to x 300 on row 1 flips Beta's row to its buttons.
		touch(1, 20, 300);
		ViewFlipper flipper = tab.listview1.getChildAt(1).findViewById(R.id.vflipper1);
		assertEquals(1, flipper.getDisplayedChild());
		// The buttons act on their own row, whichever row was touched last.
		touch(0, 100, 100);
		tab.listview1.getChildAt(1).findViewById(R.id.listBtnKill).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.beta", device.killed());
		// Beta's row is gone: 20 MB plus 5 MB leaves 25 MB.
		assertEquals(2, tab.listview1.getChildCount());
		assertEquals("Memory Usage: 25.0MB", total());

		// The drag goes the other way, from 300 to 20, and flips row 0, which is now Alpha.
		touch(0, 300, 20);
		tab.listview1.getChildAt(0).findViewById(R.id.listBtnRun).performClick();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogText);
		// Alpha has no launch intent registered, so run shows the not-runnable message.
		assertEquals(tab.getString(R.string.notrunnableapp), message.getText().toString());

		// The tap makes Delta the last row touched, while the button clicked is Alpha's in row 0.
		touch(1, 100, 100);
		tab.listview1.getChildAt(0).findViewById(R.id.listBtnUninstall).performClick();
		Intent delete = shadowOf((Activity) tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.alpha", delete.getDataString());
		// Index 1 is alpha's process. Beta's process stays in the list, so the reload lists Beta
		// again.
		device.processes.remove(1);
		shadowOf(device.am).setProcesses(device.processes);
		// Pause then resume reloads the list from the processes as they are now.
		controller.pause().resume();
		waitForList();
		assertEquals(2, tab.listview1.getChildCount());
		// Beta and Delta remain, in name order.
		assertEquals("Beta", rowText(0, R.id.listTxtName));
	}
}
