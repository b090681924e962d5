/*
 * Holds process-wide static state: drawables loaded once and shared by the screens, sort and
 * refresh flags, auto-kill preferences and RAM figures in megabytes. InitGlobalVariables and
 * GetAppPreferences fill fields that other classes then read directly. ReadRamInfo is the only
 * synchronized method; it parses /proc/meminfo by line order. nameValidated is a pure string
 * check.
 */
package com.quavetor.istaskmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Globals {
	static Drawable activityBgBitmap = null;
	static Drawable activityLandBgBitmap = null;
	static Drawable rowBitmap = null;
	static Drawable subRowBitmap = null;
	static Drawable checkedBitmap = null;
	static Drawable uncheckedBitmap = null;
	public static int invokedPackageCount=0;
	public static int orderType = 0;	
	public static boolean isAsc = true;	
	public static boolean isNeedRefreshKillList = false;	
	public static boolean isAutoKillListChanged = false;
	
	public static boolean autoKillEnabled = false;
	public static boolean killAppBySizeEnabled = false;
	public static int appSize = 0;
	
	public static int totalRamSize = 0;
	public static int freeRamSize = 0;
	public static int netFreeRamSize = 0;
	public static int usedRamSize = 0;
	public static int cachedRamSize = 0;
	
	public static boolean isMainActivityFocused = false;
	
	/**
	 * Each drawable is loaded from the first context passed in; later calls skip fields that are
	 * already set.
	 */
	public static void InitGlobalVariables(Context context) {
		if (activityBgBitmap == null)
			activityBgBitmap = context.getResources().getDrawable(R.drawable.activitybg);

		if (activityLandBgBitmap == null)
			activityLandBgBitmap = context.getResources().getDrawable(R.drawable.activitylandbg);
		
		if (rowBitmap == null)
			rowBitmap = context.getResources().getDrawable(R.drawable.rowbg);
		
		if (subRowBitmap == null)
			subRowBitmap = context.getResources().getDrawable(R.drawable.subrowbg);
		
		if (checkedBitmap == null)
			checkedBitmap = context.getResources().getDrawable(R.drawable.checked);
		
		if (uncheckedBitmap == null)
			uncheckedBitmap = context.getResources().getDrawable(R.drawable.unchecked);
		
	}
	
	/**
	 * Missing keys fall back to false, false and 0.
	 */
	public static void GetAppPreferences(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		autoKillEnabled = sp.getBoolean("autoKillEnabled", false);
		killAppBySizeEnabled = sp.getBoolean("killAppBySizeEnabled", false);
		appSize = sp.getInt("appSize", 0);
	}
	
	/**
	 * Case-sensitive substring test; null fails. For example, "com.android.launcher" contains
	 * "auncher" and returns false, while "com.example.app" returns true.
	 */
	public static boolean nameValidated(String nodeName) {
		return (nodeName != null 
				&& nodeName.indexOf("trebuchet") <= -1 
				&& nodeName.indexOf("auncher") <= -1
				&& nodeName.indexOf("sense") <= -1);		
	}
	
	/**
	 * Assumes a fixed line order: the total on the first line, then two lines for free memory,
	 * then Cached. Each line is cut at " kB" and split on spaces; the last token is the number.
	 * "MemTotal:    2048000 kB" gives 2048000, and 2048000 / 1024 gives 2000. An IOException is
	 * only printed; parse errors are thrown to the caller.
	 */
	public static synchronized void ReadRamInfo(){
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String[] tokens = reader.readLine().split(" kB")[0].split(" ");
			
			totalRamSize = Integer.parseInt(tokens[tokens.length - 1]);
			// The integer division truncates before Math.round sees the value, so 2047 kB becomes
			// 1 MB.
			totalRamSize = Math.round((totalRamSize / 1024));
			
			
			freeRamSize = 0;
			
			// MemFree and Buffers are summed into free memory, each truncated to MB separately.
			// Kernels that list MemAvailable put it between the two; it is skipped.
			for (int i = 0; i < 2; i++){
				String line = reader.readLine();
				if (line.startsWith("MemAvailable:"))
					line = reader.readLine();
				tokens = line.split(" kB")[0].split(" ");
				int tmpVal = Integer.parseInt(tokens[tokens.length - 1]);
				freeRamSize += Math.round((tmpVal / 1024));
			}		
			
			tokens = reader.readLine().split(" kB")[0].split(" ");
			cachedRamSize = Integer.parseInt(tokens[tokens.length - 1]);
			cachedRamSize = Math.round((cachedRamSize / 1024));
			
			// netFreeRamSize excludes Cached, the line after Buffers; freeRamSize and usedRamSize
			// include it.
			netFreeRamSize =  freeRamSize;	
			freeRamSize += cachedRamSize;
			
			
			// Example: total 2000, MemFree 300, Buffers 50 and Cached 400 give netFreeRamSize 350,
			// freeRamSize 750 and usedRamSize 1250.
			usedRamSize = totalRamSize - freeRamSize;
			
			
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag; each adapter fills only the fields its layout
	 * has.
	 */
	public static class ViewHolder {	
		ViewFlipper viewFlipper;
		TextView taskName;
		TextView memoryUsage;
		Button listBtnUninstall;
		Button listBtnKill;
		Button listBtnRun;
		ImageView taskIcon;
		ImageView subTaskIcon;
		LinearLayout subBackground;
		LinearLayout isCheckedImage;
		LinearLayout background;	
		int position;
	}
}
