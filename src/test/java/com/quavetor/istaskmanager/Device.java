/*
 * Sets up the host device for the tests. It registers packages with a code size and running
 * processes with an importance and a memory use, and it reports the last package killed. Every
 * Device shares the one Robolectric application and its ActivityManager shadow.
 */
package com.quavetor.istaskmanager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests put on the host's device: installed apps and their running processes. */
class Device {
	final Application app = RuntimeEnvironment.getApplication();
	final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	/**
	 * Grows with each run call, in call order, so indexes match the order of the runs.
	 */
	final List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();

	/** Installs an app with its code size in bytes; flags 0 for a user app. */
	void install(String packageName, String label, int flags, long codeSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.processName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		PackageStats stats = new PackageStats(packageName);
		stats.codeSize = codeSize;
		// The PackageStats sets the app's code size, which the installed-apps tab shows as its
		// disk usage.
		shadowOf(app.getPackageManager()).addPackage(info, stats);
	}

	/** Installs a user app and runs it as a process that uses pssKb. */
	void run(String packageName, String label, int pid, int importance, int pssKb) {
		install(packageName, label, 0, 0);
		RunningAppProcessInfo process = new RunningAppProcessInfo(packageName, pid, new String[] { packageName });
		process.importance = importance;
		processes.add(process);
		// The whole list is set again on each call, so earlier processes stay running.
		shadowOf(am).setProcesses(processes);
		// The value is in kB: 51200 reads back as 50 MB in the running-tasks tab.
		HostShadows.ShadowProcessMemory.pssByPid.put(pid, pssKb);
	}

	/** The package killed last. */
	String killed() {
		// The shadow records the package given to the most recent background kill, so after
		// several kills only the last one shows.
		return shadowOf(am).getBackgroundPackage();
	}
}
