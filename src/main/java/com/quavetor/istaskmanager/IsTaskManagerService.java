package com.quavetor.istaskmanager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Debug;
import android.os.IBinder;
import android.util.Log;

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.db.TaskToKill;

import java.util.List;

/**
 * Foreground service that samples free RAM about every 2 seconds. When free RAM rises while the
 * main activity is not focused, it kills background processes that are on the kill list or larger
 * than Globals.appSize.
 */
public class IsTaskManagerService extends Service {

	List<TaskToKill> killList = null;
	List<ActivityManager.RunningAppProcessInfo> processList = null;
	ActivityManager am;

	/**
	 * Previous free RAM sample, in the units of Globals.netFreeRamSize. It starts at 0, so the
	 * first sample counts as a rise of its full value.
	 */
	static int oldMem = 0;
	volatile Thread thread;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Notification note = new Notification();
		int NOTIF_ID = 1979;

		// Running in the foreground makes the system less likely to stop the service.
		startForeground(NOTIF_ID, note);
		startservice();
		System.out.println("IS TaskManager Service Created...");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The worker loop compares itself to this field, so it exits after its current sleep.
		thread = null;
	}

	private void startservice() {
		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		Globals.ReadRamInfo();
		// Guards against starting a second worker thread.
		if (thread == null) {
			thread = new Thread(runnable);

			thread.start();
		}
	}

	Runnable runnable = new Runnable() {
		public void run() {
			Thread thisThread = Thread.currentThread();
			while (thisThread == thread) {
				Globals.ReadRamInfo();
				int newMem = Globals.netFreeRamSize;
				// Example: 150 to 153 gives 3, which triggers a kill pass; 150 to 151 gives 1,
				// which does not.
				int diffMem = newMem - oldMem;

				// Initialize oldMemory
				oldMem = newMem;
				/*
				 * If free memory increased by at least 2MB And IS TaskManager
				 * is not focused, then it means some other applications are
				 * finished and released memory. So, if TaskManager is not
				 * focused assume that others have finished and we must kill
				 * BackGround processes.
				 */
				if((diffMem >= 2) && (!Globals.isMainActivityFocused)) {
					Globals.GetAppPreferences(IsTaskManagerService.this);
					initKillList();
					initRunningProcessList();
					int killListCount = killList.size();

					for (ActivityManager.RunningAppProcessInfo raProcess : processList) {
						
						// Only processes the system ranks as background are ever considered.
						if(raProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
						{
						    if (Globals.nameValidated(raProcess.processName)) {
						
                                /*Automatically Kill App Enabled** IS TaskManager is not focused and it's on the AutoKillList.*/
                                if (Globals.autoKillEnabled && (killListCount > 0) && IsInKillList(raProcess.processName)) {
                                    /*Kill it*/
                                    am.killBackgroundProcesses(raProcess.processName);
                                    Log.i("IsTaskManagerService","BackgroundProcess Has Been Killed :" + raProcess.processName);
                                } 
                                else
                                {
                                    /*	Just Kill By Size Enabled	*/
                                    if (Globals.killAppBySizeEnabled) 
                                    {
                                        // Used only when a process is not matched by the kill
                                        // list.
                                        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[] { raProcess.pid });
                                        if (memoryInfoArray.length > 0)
                                        {
                                            if (memoryInfoArray[0] != null) 
                                            {
                                                // getTotalPss is in kB, so integer division yields
                                                // whole MB. Example: 30720 kB gives 30, and 2047 kB
                                                // gives 1.
                                                int mem = memoryInfoArray[0].getTotalPss() / 1024;
                                                if (mem > Globals.appSize) 
                                                {
                                                    /*Kill it*/
                                                    am.killBackgroundProcesses(raProcess.processName);
                                                    Log.i("IsTaskManagerService","BackgroundProcess Has Been Killed :" + raProcess.processName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
						}						
					}
					// Wait a little...
					try {
						// The pause gives killed processes time to release memory before RAM is
						// re-read for the widget.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Globals.ReadRamInfo();
					// Let's update Widget
					UpdateWidgets();
				}
				try {
					// Sampling period; after a kill pass the gap is about 3 seconds.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// Just notifies the Widget
	private void UpdateWidgets() {

		// The widget must listen for this exact action string.
		Intent updateWidgets = new Intent("ACTION.WIDGET.ISTASKMANAGER.UPDATE.FROM.SERVICE");
		getApplicationContext().sendBroadcast(updateWidgets);

	}

	/**
	 * Refreshes KillList if necessary
	 */
	private void initKillList() {
		// The database is read only on first use or after a tab flags a change to the list.
		// The flag is cleared before reading.
		if (Globals.isNeedRefreshKillList || killList == null) {
			Globals.isNeedRefreshKillList = false;
			KillListDataSource ds = new KillListDataSource(this);
			ds.open();
			killList = ds.getAllTasksToKill();
			ds.close();
		}
	}

	private void initRunningProcessList() {
		processList = am.getRunningAppProcesses();
	}

	// Returns true if killList contains the given process name
	public boolean IsInKillList(String name) {

		// A null name never matches. Names are compared exactly, so a process name with a suffix
		// after the package does not match.
		if (name != null) {
			for (TaskToKill ttk : killList) {
				if (name.equals(ttk.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

}
