/*
 * Wraps the AUTOKILLS table with add, look-up, delete and list operations keyed by package name.
 * open must be called first, because each operation uses the database handle it sets. Rows come
 * back as TaskToKill objects built from the _id and package name columns.
 */
package com.quavetor.istaskmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class KillListDataSource
{
	// Database fields
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	private String[] allColumns =
	{ DbHelper.COLUMN_ID, DbHelper.COLUMN_PACKAGENAME };

	public KillListDataSource(Context context)
	{
		dbHelper = new DbHelper(context);
	}

	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public void insertPackageName(String pName)
	{

		ContentValues values = new ContentValues();
		values.put(DbHelper.COLUMN_PACKAGENAME, pName);

		// Check for existence of pname.
		String query = "PACKAGENAME = ?";
		Cursor cursor = database.query(DbHelper.TABLE_AUTOKILLS, allColumns, query, new String[] { pName }, null, null, null);
		// The row is inserted only when the lookup finds none, so repeated calls with the same
		// name keep a single row; the table itself has no unique constraint.
		if (!cursor.moveToFirst())
		{
			cursor.close();
			database.insert(DbHelper.TABLE_AUTOKILLS, null, values);
		}
		cursor.close();
	}

	public long getId(String pName)
	{
		// Stays -1 when no row matches pName; otherwise it takes column 0, the _id, of the first
		// matching row.
		long id = -1;
		String query = "PACKAGENAME = ?";
		Cursor cursor = database.query(DbHelper.TABLE_AUTOKILLS, allColumns, query, new String[] { pName }, null, null, null);

		if (cursor.moveToFirst())
		{
			id = cursor.getLong(0);
			cursor.close();
		}
		else
		{
			cursor.close();
		}
		return id;
	}

	public void deleteTaskToKill(String pName)
	{
		String where = "PACKAGENAME = ?";
		database.delete(DbHelper.TABLE_AUTOKILLS, where, new String[] { pName });
	}

	public List<TaskToKill> getAllTasksToKill()
	{
		List<TaskToKill> taskList = new ArrayList<TaskToKill>();

		Cursor cursor = database.query(DbHelper.TABLE_AUTOKILLS, allColumns, null, null, null, null, null);
		// On an empty table moveToFirst fails and the cursor is already after the last row, so the
		// loop is skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			TaskToKill task = cursorToPackageName(cursor);
			taskList.add(task);
			cursor.moveToNext();
		}
		cursor.close();
		return taskList;
	}

	private TaskToKill cursorToPackageName(Cursor cursor)
	{
		TaskToKill task = new TaskToKill();
		// Column indexes follow allColumns: 0 is _id and 1 is the package name.
		task.setId(cursor.getLong(0));
		task.setPackageName(cursor.getString(1));
		return task;
	}

}
