/*
 * Caches the device's installed applications from PackageManager and looks entries up by process
 * name or by package name. Each lookup is a linear scan that returns the first match, or null.
 */
package com.quavetor.istaskmanager.runningtasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class InstalledApps
{
	private List<ApplicationInfo> appList;

	public InstalledApps(Context ctx)
	{
		GetAppList(ctx);
	}

	/**
	 * Leaves appList null, so GetAppList must be called before either lookup.
	 */
	public InstalledApps()
	{

	}

	public List<ApplicationInfo> GetAppList(Context ctx)
	{
		appList = ctx.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		return appList;
	}

	public ApplicationInfo getInfo(String cpname)
	{
		if (cpname != null)
		{
			for (ApplicationInfo appinfo : this.appList)
			{
				// Matches on processName, not packageName, so it suits callers that hold a running
				// process's name.
				if (cpname.equals(appinfo.processName))
					return appinfo;
			}
		}
		return null;
	}
	
	public ApplicationInfo getInfoFromPackageName(String pName)
	{
		if (pName != null)
		{
			for (ApplicationInfo appinfo : this.appList)
			{
				if (pName.equals(appinfo.packageName))
					return appinfo;
			}
		}
		return null;
	}
}
