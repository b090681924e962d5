/*
 * Describes one app for a task list: its label, icon, package, pid, memory and disk use, and
 * selection and view flags. Each constructor gets an ApplicationInfo, either through InstalledApps
 * or as an argument. When it cannot, the constructor clears isHealty and leaves the descriptive
 * fields unset. Only the running-process constructor reads memory, and only the ApplicationInfo
 * constructor requests disk size. compareTo sorts by the shared Globals.orderType and
 * Globals.isAsc, which it reads on every comparison.
 */
package com.quavetor.istaskmanager.runningtasks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.RemoteException;

import com.quavetor.istaskmanager.Globals;
import com.quavetor.istaskmanager.Helper;

import java.lang.reflect.Method;

public class TaskInfo implements Comparable {

	public int getPid() {
		return pid;
	}

	public float getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(float diskUsage) {
		this.diskUsage = diskUsage;
	}

	public boolean getHealty() {
		return isHealty;
	}

	public float getMemoryUsage() {
		return memoryUsage;
	}

	public boolean isAnim() {
		return isAnim;
	}

	public void setAnim(boolean val) {
		isAnim = val;
	}

	/**
	 * True only when a constructor found the app's ApplicationInfo and, for running processes, its
	 * memory data; when false, the other fields may be unset.
	 */
	private boolean isHealty;

	private int pid;
	private String taskName;
	private Drawable taskIcon;
	private String packageName;

	private float memoryUsage;
	private float diskUsage;

	private boolean isAnim;
	private boolean isSelected;
	private boolean isSystemApp;

	private int viewStatus;

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean val) {
		isSelected = val;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public String getTaskName() {
		return taskName;
	}

	public Drawable getTaskIcon() {
		return taskIcon;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getViewStatus() {
		return viewStatus;
	}

	public void setViewStatus(int viewStatus) {
		this.viewStatus = viewStatus;
	}

	/*
	 * Creates instance of TaskInfo class for a running process.
	 * 
	 * @param installedApps handles applications installed on device
	 */
	public TaskInfo(Context context, ActivityManager.RunningAppProcessInfo ai,
			InstalledApps installedApps, ActivityManager managerRef) {

		PackageManager pm = context.getPackageManager();

		ApplicationInfo applicationInfo = installedApps
				.getInfo(ai.processName);
		if (applicationInfo != null) {
			isHealty = true;
			// FLAG_SYSTEM is bit 0, so the masked value is 1 exactly when the app is marked as a
			// system app.
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				isSystemApp = true;
			else
				isSystemApp = false;
			taskName = applicationInfo.loadLabel(pm).toString();
			taskIcon = applicationInfo.loadIcon(pm);
			packageName = applicationInfo.packageName;
			pid = ai.pid;
			Debug.MemoryInfo[] meminfo = managerRef
					.getProcessMemoryInfo(new int[] { ai.pid });
			// An empty memory array marks the task unhealthy, while a null first entry keeps it
			// healthy with memoryUsage left at 0.
			if (meminfo.length > 0) {
				if (meminfo[0] != null) {
					// getTotalPss reports kilobytes, so dividing by 1024 gives megabytes; for
					// example, 20480 kB becomes 20.0, which is passed to Helper.GetRounded with 1.
					memoryUsage = Helper.GetRounded(meminfo[0]
							.getTotalPss() / 1024f, 1);
				}
			} else {
				isHealty = false;
			}
		} else {
			isHealty = false;
		}
	}

	/**
	 * Resolves the app by package name only and never sets pid, memoryUsage or diskUsage, so they
	 * keep their default of 0.
	 */
	public TaskInfo(Context context, String pName, InstalledApps installedApps) {
		PackageManager pm = context.getPackageManager();

		ApplicationInfo applicationInfo = installedApps
				.getInfoFromPackageName(pName);
		if (applicationInfo != null) {
			isHealty = true;
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				isSystemApp = true;
			else
				isSystemApp = false;
			taskName = applicationInfo.loadLabel(pm).toString();
			taskIcon = applicationInfo.loadIcon(pm);
			packageName = applicationInfo.packageName;
		} else {
			isHealty = false;
		}
	}

	/*
	 * Creates instance of TaskInfo class
	 * 
	 * @param context;
	 * 
	 * @param applicationInfo;
	 * 
	 * @param excludeSystemApps;
	 */
	public TaskInfo(Context context, ApplicationInfo applicationInfo,
			boolean excludeSystemApps) {
		PackageManager pm = context.getPackageManager();
		if (applicationInfo != null) {
			isHealty = true;
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
				isSystemApp = true;
			else
				isSystemApp = false;
			// When exclusion is requested, a system app is marked unhealthy, and its name, icon
			// and package name stay null.
			if (isSystemApp && excludeSystemApps) {
				isHealty = false;
			} else {
				try {
					// Hidden API, reached through reflection
					Method getPackageSizeInfo = pm.getClass().getMethod(
							"getPackageSizeInfo", String.class,
							IPackageStatsObserver.class);

					getPackageSizeInfo.invoke(pm, applicationInfo.packageName,
							new IPackageStatsObserver.Stub() {

								@Override
								public void onGetStatsCompleted(
										PackageStats ps, boolean succeeded)
										throws RemoteException {
									// codeSize is in bytes, so two divisions by 1024 give
									// megabytes; for example, 5242880 bytes becomes 5.0, passed
									// with 2. The callback may run after the constructor returns,
									// so diskUsage reads 0 until then.
									setDiskUsage(Helper.GetRounded(
											ps.codeSize / 1024f / 1024f,
											2));
									Globals.invokedPackageCount++;
								}
							});
				} catch (Exception e) {
					// A failure to find or call the method is only logged; the label, icon and
					// package name below are still loaded.
					e.printStackTrace();
				}
				taskName = applicationInfo.loadLabel(pm).toString();
				taskIcon = applicationInfo.loadIcon(pm);
				packageName = applicationInfo.packageName;
			}
		} else {
			isHealty = false;
		}
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof TaskInfo) {
			if (another != null) {
				switch (Globals.orderType) {
				case 0: // by name
					return Globals.isAsc ? getTaskName().compareTo(
							((TaskInfo) another).getTaskName())
							: ((TaskInfo) another).getTaskName().compareTo(
									getTaskName());
				case 1: // by disk usage
					// Ascending compares this task's value with the other's; descending swaps the
					// two. Equal values compare as 0.
					return Globals.isAsc ? Float.compare(getDiskUsage(),
							((TaskInfo) another).getDiskUsage()) : Float.compare(
							((TaskInfo) another).getDiskUsage(), getDiskUsage());
				case 2: // by memory usage
					return Globals.isAsc ? Float.compare(getMemoryUsage(),
							((TaskInfo) another).getMemoryUsage()) : Float.compare(
							((TaskInfo) another).getMemoryUsage(), getMemoryUsage());
				default:
					break;
				}
			}
		}
		// Reached for an argument that is not a TaskInfo, or for an orderType outside 0 to 2; such
		// pairs report this instance as the smaller one.
		return -1;
	}
}
