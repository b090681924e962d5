/*
 * Checks the auto-kill tab against the stored table. It lists only packages that are still
 * installed, shows each one once, and reloads on every resume. Remove-selected and remove-all
 * delete only the rows that are listed.
 */
package com.quavetor.istaskmanager;

import android.widget.ListView;
import android.widget.TextView;

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.db.TaskToKill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AutoKillListTest {

	/**
	 * Collects the stored package names in the order the data source returns them, duplicates
	 * included.
	 */
	private List<String> stored(KillListDataSource ds) {
		List<String> names = new ArrayList<String>();
		for (TaskToKill task : ds.getAllTasksToKill())
			names.add(task.getPackageName());
		return names;
	}

	@Test
	public void listsStoredAppsAndRemovesSelectedOrAll() throws Exception {
		Device device = new Device();
		device.install("com.example.alpha", "Alpha", 0, 0);
		device.install("com.example.beta", "Beta", 0, 0);
		KillListDataSource ds = new KillListDataSource(device.app);
		ds.open();
		ds.insertPackageName("com.example.alpha");
		// This package is never installed, so it is stored but never listed.
		ds.insertPackageName("com.example.gone");
		ds.insertPackageName("com.example.alpha");

		ActivityController<AutoKillListActivity> controller = Robolectric.buildActivity(AutoKillListActivity.class).setup();
		AutoKillListActivity tab = controller.get();
		ListView list = tab.findViewById(R.id.list1);
		TextView count = tab.findViewById(R.id.txtListInfo);
		HostShadows.idleUntil(() -> count.length() > 0);
		// Only alpha is installed, and although it is stored twice it counts once.
		assertEquals("1 app(s) listed", count.getText().toString());

		// Every return to the tab reloads the table, even before the last load has finished.
		ds.insertPackageName("com.example.beta");
		// Holding the gate stalls each icon load on the worker thread, so both resumes start a
		// reload while the first one is still unfinished.
		synchronized (HostShadows.ShadowIconGate.loadGate) {
			controller.pause().resume();
			controller.pause().resume();
		}
		HostShadows.idleUntil(() -> list.getChildCount() == 2);
		assertEquals("2 app(s) listed", count.getText().toString());
		assertEquals("Beta", ((TextView) list.getChildAt(1).findViewById(R.id.listTxtName)).getText());

		list.performItemClick(list.getChildAt(0), 0, 0);
		tab.findViewById(R.id.removeSelectedBtn).performClick();
		HostShadows.idleUntil(() -> list.getChildCount() == 1);
		// Both stored alpha rows go, even though the list showed it once.
		assertEquals("[com.example.gone, com.example.beta]", stored(ds).toString());

		// Only the listed rows go; a package no longer installed stays stored.
		tab.findViewById(R.id.removeAllBtn).performClick();
		HostShadows.idleUntil(() -> list.getChildCount() == 0);
		assertEquals("0 app(s) listed", count.getText().toString());
		assertEquals("[com.example.gone]", stored(ds).toString());
		ds.close();
	}
}
