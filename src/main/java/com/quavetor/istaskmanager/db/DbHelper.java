/*
 * Creates and versions the SQLite database that holds one table of package names, each row keyed
 * by an autoincrementing _id. SQLiteOpenHelper calls onCreate when the file is first made, and
 * onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package com.quavetor.istaskmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "ISTaskManager.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_AUTOKILLS = "AUTOKILLS";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PACKAGENAME = "PACKAGENAME";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_AUTOKILLS + "( " + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_PACKAGENAME + " text not null);";

	public DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade drops the table and recreates it empty, so every saved package name is lost
		// whenever the version number changes.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOKILLS);
		onCreate(db);
	}
}
