/*
 * Plain holder with no logic. getAllTasksToKill returns one of these per stored row, and callers
 * read the package through getPackageName.
 */
package com.quavetor.istaskmanager.db;

/**
 * One row of the auto-kill table: its id and the package name to kill.
 */
public class TaskToKill
{
	private long id;
	private String packageName;

	public void setId(long id)
	{
		this.id = id;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
}
