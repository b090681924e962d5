/*
 * Lists the device's background-importance processes and lets the user select, kill, launch,
 * uninstall or add them to an auto-kill list. onCreate wires the views, the gesture detector and
 * the sort spinner, then PopulateList gathers processes on a worker thread and posts them to the
 * main-thread handler, where listRefreshRunnable sorts and shows them. The handlers share items,
 * totalMemUsage and the two row indices: a row touch stores newItemIndex, which taps, swipes and
 * row buttons then read. The sort order lives in Globals, so initSort runs before each sort.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.runningtasks.InstalledApps;
import com.quavetor.istaskmanager.runningtasks.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunningTasksActivity extends Activity implements View.OnClickListener {

	/**
	 * Swipe thresholds in pixels, computed in onCreate from density-independent sizes.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;

	ActivityManager am;
	/**
	 * selectedItemIndex is the row whose buttons were last opened and newItemIndex the row last
	 * touched; -1 means none.
	 */
	int selectedItemIndex, newItemIndex;
	/**
	 * Counts onScroll callbacks while a row is open; it is reset only when that row is
	 * auto-closed.
	 */
	int scrollCount;
	float totalMemUsage;
	TextView txtMemInfo;
	InstalledApps installedApps;
	ProgressBar progressBar;
	Spinner sortSpinner;
	Button selectAllBtn, killAllBtn, contextMenuBtn;
	List<TaskInfo> items = new ArrayList<TaskInfo>();
	TaskInfoAdapter listAdapter;
	Handler listHandler;
	/**
	 * oldTaskInfo marks a row being closed so getView fades it back in; currentTaskInfo is the
	 * last open row getView drew.
	 */
	TaskInfo oldTaskInfo, currentTaskInfo;
	ListView listview1;
	/**
	 * One-shot flag: getView plays the open fade once and then clears it.
	 */
	boolean isAnim;
	/** Numbers each load, so only the newest one fills the list. */
	int lastLoad;
	/**
	 * Static, so onResume can tell that the uninstall screen was shown and reload the list then.
	 */
	public static boolean isFromUninstall = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.runningtaskslayout);
		selectedItemIndex = -1;
		newItemIndex = -1;
		isAnim = true;

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// dp to px with rounding: at densityDpi 240, 120 * 240 / 160 = 180, plus 0.5 truncates to
		// 180, and the off-path limit becomes 375.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5f);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5f);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// Must run before the Globals bitmaps below are read.
		Globals.InitGlobalVariables(RunningTasksActivity.this);

		FrameLayout layout1 = (FrameLayout) findViewById(R.id.runnintaskslayout1);

		// Only ROTATION_0 gets the portrait background; every other rotation gets the landscape
		// one.
		if (d.getOrientation() == Surface.ROTATION_0) {
			layout1.setBackgroundDrawable(Globals.activityBgBitmap);
		} else {
			layout1.setBackgroundDrawable(Globals.activityLandBgBitmap);
		}

		// The adapter inflates rows with this, so it has to be set before the list draws.
		mInflater = getLayoutInflater();
		listHandler = new Handler();

		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		installedApps = new InstalledApps(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		txtMemInfo = (TextView) findViewById(R.id.txtMemInfo);
		selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
		killAllBtn = (Button) findViewById(R.id.killAllBtn);
		contextMenuBtn = (Button) findViewById(R.id.contextMenuBtn);

		selectAllBtn.setOnClickListener(this);
		killAllBtn.setOnClickListener(this);
		contextMenuBtn.setOnClickListener(this);
		registerForContextMenu(contextMenuBtn);

		listAdapter = new TaskInfoAdapter();
		listview1 = (ListView) findViewById(R.id.list1);
		// Hidden until the first load finishes; listRefreshRunnable shows it.
		listview1.setVisibility(View.GONE);
		listview1.setAdapter(listAdapter);
		listview1.setDivider(null);
		listview1.setScrollBarStyle(LinearLayout.SCROLLBARS_INSIDE_INSET);
		// gestureDetector is a field initialised at construction, so it already exists when
		// touches arrive.
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		listview1.setOnTouchListener(gestureListener);

		// A long press toggles the row's buttons just like a swipe; returning false leaves the
		// event unconsumed.
		listview1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ListItemSwipe();
				return false;
			}
		});
		
		listview1.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Hide the kill buttons of the open row after scrolling a while
				if (currentTaskInfo != null) {
					if (currentTaskInfo.getViewStatus() == 1) {
						// The check reads the value before the increment, so the row closes on the
						// 14th callback, e.g. values 0 through 12 pass and 13 triggers.
						if (scrollCount++ > 12) {
							scrollCount = 0;							
							// Kept so getView fades the closed row back to its normal face.
							oldTaskInfo = currentTaskInfo;
							currentTaskInfo.setViewStatus(0);
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		
		

		// Spinner ////////////////
		sortSpinner = (Spinner) findViewById(R.id.orderspinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ordertypes,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(adapter);

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reorders the rows already loaded in place; no reload happens.
				initSort(position);
				Collections.sort(items);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		PopulateList();
	}

	LayoutInflater mInflater;

	/**
	 * Positions 0 and 1 pick order type 0 ascending or descending, 2 and 3 pick order type 2; any
	 * other position leaves Globals unchanged.
	 */
	public void initSort(int position) {
		switch (position) {
			case 0:
				Globals.orderType = 0;
				Globals.isAsc = true;
				break;
			case 1:
				Globals.orderType = 0;
				Globals.isAsc = false;
				break;
			case 2:
				Globals.orderType = 2;
				Globals.isAsc = true;
				break;
			case 3:
				Globals.orderType = 2;
				Globals.isAsc = false;
				break;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contextmenu1, menu);
	}

	public void PopulateList() {

		initSort(sortSpinner.getSelectedItemPosition());
		// Cleared at once on the main thread, so the list is empty until the worker's results are
		// posted.
		items.clear();
		totalMemUsage = 0;
		// If refresh is tapped twice, loads 1 and 2 both run; when load 1 posts, lastLoad is 2, so
		// its rows are dropped.
		final int load = ++lastLoad;

		progressBar.setVisibility(View.VISIBLE);
		listview1.setVisibility(View.GONE);
		Thread thread = new Thread(new Runnable() {

			public void run() {

				// Runs off the UI thread, so rows are gathered apart from items and the total,
				// which only the main thread touches. Only background-importance processes with
				// validated names are listed, and rows that are not healthy are neither shown nor
				// counted toward the total.
				final List<TaskInfo> loaded = new ArrayList<TaskInfo>();
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo p : list) {

					if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
							&& Globals.nameValidated(p.processName)) {
						TaskInfo ti = new TaskInfo(RunningTasksActivity.this, p, installedApps, am);
						// Fresh rows start closed and without the slide animation.
						ti.setViewStatus(0);
						ti.setAnim(false);
						if (ti.getHealty()) {
							loaded.add(ti);
						}
					}
				}

				// View updates are posted to the handler created in onCreate, which runs them on
				// the main thread. A load that a newer one has replaced adds nothing.
				listHandler.post(new Runnable() {
					public void run() {
						if (load == lastLoad) {
							for (TaskInfo ti : loaded) {
								totalMemUsage += ti.getMemoryUsage();
								items.add(ti);
							}
							// Called directly rather than posted, since this already runs on the
							// main thread.
							listRefreshRunnable.run();
						}
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * Sorts, redraws, writes the total rounded to one decimal, and swaps the progress bar for the
	 * list.
	 */
	Runnable listRefreshRunnable = new Runnable() {

		public void run() {
			Collections.sort(items);
			listAdapter.notifyDataSetChanged();
			txtMemInfo.setText(getResources().getString(R.string.memUsage) + Helper.GetRounded(totalMemUsage, 1) + "MB");
			progressBar.setVisibility(View.GONE);
			listview1.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplied because the order is held in Globals rather than in this activity.
		initSort(sortSpinner.getSelectedItemPosition());
		if (isFromUninstall) {
			isFromUninstall = false;
			PopulateList();
		}
	}

	/**
	 * Toggles selection only for a closed row; taps on a row showing its buttons are ignored.
	 */
	private void ListItemClick() {
		if (newItemIndex < items.size() && newItemIndex > -1) {
			TaskInfo ti = items.get(newItemIndex);
			if (ti != null) {
				if (ti.getViewStatus() == 0) {
					ti.setSelected(!ti.isSelected());
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * First closes the previously opened row if a different row was touched, leaving it in
	 * oldTaskInfo for the fade; then toggles the touched row. E.g. row 2 open, swipe row 5: row 2
	 * closes and fades, row 5 opens and selectedItemIndex becomes 5. Swiping row 5 again leaves
	 * oldTaskInfo on row 5, so it fades while closing.
	 */
	private void ListItemSwipe() {

		if (selectedItemIndex > -1 && items.size() > selectedItemIndex) {
			oldTaskInfo = items.get(selectedItemIndex);
			if (selectedItemIndex != newItemIndex && oldTaskInfo != null) {
				if (oldTaskInfo.getViewStatus() == 1) {
					oldTaskInfo.setViewStatus(0);
				} else {
					oldTaskInfo = null;
				}
			}
		}

		if (items.size() > newItemIndex && newItemIndex > -1) {
			TaskInfo ti = items.get(newItemIndex);

			if (ti != null) {
				selectedItemIndex = newItemIndex;
				if (ti.getViewStatus() == 1) {
					ti.setViewStatus(0);
				} else {
					ti.setViewStatus(1);
					isAnim = true;
				}
			}
		}

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Both directions do the same toggle.
	 */
	private void onLTRFling() {
		ListItemSwipe();
	}

	private void onRTLFling() {
		ListItemSwipe();
	}

	class ListViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ListItemClick();
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// At 240 dpi the vertical drift must stay within 37.5 px and the horizontal travel
			// exceed 72 px; the method always returns false so the touch is not consumed.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH * 0.1f)
				return false;
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE * 0.4f) {
				onRTLFling();
			} else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE * 0.4f) {
				onLTRFling();
			}
			return false;
		}
	}

	final GestureDetector gestureDetector = new GestureDetector(new ListViewGestureDetector());

	/**
	 * With onlySelected true only selected packages are killed, otherwise every listed one; the
	 * list reloads whenever any kill was requested.
	 */
	public void KillTasks(boolean onlySelected) {
		boolean isChanged = false;

		for (TaskInfo ti : items) {

			if (onlySelected) {
				if (ti.isSelected()) {
					am.killBackgroundProcesses(ti.getPackageName());
					isChanged = true;
				}
			} else {
				am.killBackgroundProcesses(ti.getPackageName());
				isChanged = true;
			}

		}
		if (isChanged)
			PopulateList();
	}

	/**
	 * Inserts each selected package into the kill-list store and clears its selection; the Globals
	 * flags tell other screens to reload. The store is closed before the redraw and message, which
	 * appear only if at least one row was added.
	 */
	public void AddSelectedTasksToKillList() {

		boolean isChanged = false;

		KillListDataSource ds = new KillListDataSource(RunningTasksActivity.this);
		ds.open();

		for (TaskInfo ti : items) {

			if (ti.isSelected()) {
				ti.setSelected(false);
				ds.insertPackageName(ti.getPackageName());
				Globals.isAutoKillListChanged = true;
				isChanged = true;
			}
		}
		ds.close();
		if (isChanged) {
			Globals.isNeedRefreshKillList = true;
			listAdapter.notifyDataSetChanged();
			Helper.ShowMessage(RunningTasksActivity.this, R.string.sendToKillListSuccess);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Returns true for the three handled items and defers the rest to the superclass.
		switch (item.getItemId()) {

			case R.id.killSelected:
				KillTasks(true);
				break;

			case R.id.addtoautokilllist:
				AddSelectedTasksToKillList();
				break;

			case R.id.refreshlist:
				PopulateList();
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	public void onClick(View v) {

		// Inverts each row rather than selecting all: with 2 of 5 selected, 3 are selected
		// afterwards.
		if (v.getId() == R.id.selectAllBtn) {
			for (TaskInfo ti : items) {
				ti.setSelected(!ti.isSelected());
			}
			listAdapter.notifyDataSetChanged();
		}

		if (v.getId() == R.id.killAllBtn) {
			KillTasks(false);

		}

		if (v.getId() == R.id.contextMenuBtn) {
			openContextMenu(contextMenuBtn);
		}

		// A row button acts on the row that holds it, whichever row was touched last.
		if (v.getId() == R.id.listBtnUninstall || v.getId() == R.id.listBtnKill || v.getId() == R.id.listBtnRun)
			newItemIndex = listview1.getPositionForView(v);

		// The flag is set before leaving so onResume reloads once the uninstall screen closes.
		if (v.getId() == R.id.listBtnUninstall) {
			isFromUninstall = true;

			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", items.get(newItemIndex).getPackageName(), null));

			startActivity(intent);
		}

		// Removes the row, rebuilds the total from the rows left, and marks the row that moved
		// into the freed position to slide in. Both indices are reset because positions have
		// shifted.
		if (v.getId() == R.id.listBtnKill) {

			if (newItemIndex > -1) {
				am.killBackgroundProcesses(items.get(newItemIndex).getPackageName());
				items.remove(newItemIndex);
				totalMemUsage = 0;
				for (int i = 0; i < items.size(); i++) {

					TaskInfo ti = items.get(i);
					totalMemUsage += ti.getMemoryUsage();

					if (i == newItemIndex) {
						ti.setAnim(true);
					}
				}
				txtMemInfo.setText(getResources().getString(R.string.memUsage) + Helper.GetRounded(totalMemUsage, 1) + "MB");
				selectedItemIndex = -1;
				newItemIndex = -1;
				listAdapter.notifyDataSetChanged();
			}

		}

		// Packages without a launch activity give a null intent, which shows a message instead.
		if (v.getId() == R.id.listBtnRun) {
			if (newItemIndex > -1) {
				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(items.get(newItemIndex).getPackageName());
				
				if (LaunchIntent != null) {
					startActivity(LaunchIntent);
				}else{
					Helper.ShowMessage(RunningTasksActivity.this, R.string.notrunnableapp);
				}
			}
		}

	}

	/**
	 * Serves items directly and uses positions as ids.
	 */
	class TaskInfoAdapter extends BaseAdapter implements View.OnTouchListener {

		public TaskInfoAdapter() {
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Globals.ViewHolder holder;
			// A row is inflated and wired once; recycled rows reuse the holder stored in their
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list, null);

				convertView.setOnTouchListener(this);

				holder = new Globals.ViewHolder();
				holder.taskName = (TextView) convertView.findViewById(R.id.listTxtName);
				holder.memoryUsage = (TextView) convertView.findViewById(R.id.listtxtMemoryUsage);
				holder.taskIcon = (ImageView) convertView.findViewById(R.id.listIcon);
				
				holder.subTaskIcon = (ImageView) convertView.findViewById(R.id.listIcon2);
								
				holder.isCheckedImage = (LinearLayout) convertView.findViewById(R.id.listCheckbox);
				holder.background = (LinearLayout) convertView.findViewById(R.id.rowlayout1);

				holder.subBackground = (LinearLayout) convertView.findViewById(R.id.subRowlayout1);
				
				holder.viewFlipper = (ViewFlipper) convertView.findViewById(R.id.vflipper1);
								
				holder.listBtnKill = (Button) convertView.findViewById(R.id.listBtnKill);
				holder.listBtnKill.setOnClickListener(RunningTasksActivity.this);

				holder.listBtnRun = (Button) convertView.findViewById(R.id.listBtnRun);
				holder.listBtnRun.setOnClickListener(RunningTasksActivity.this);

				holder.listBtnUninstall = (Button) convertView.findViewById(R.id.listBtnUninstall);
				holder.listBtnUninstall.setOnClickListener(RunningTasksActivity.this);

				convertView.setTag(holder);
			} else {
				holder = (Globals.ViewHolder) convertView.getTag();
			}

			TaskInfo ti = items.get(position);

			// System apps get no uninstall button.
			if (ti.isSystemApp()) {
				holder.listBtnUninstall.setVisibility(View.GONE);
			} else {
				holder.listBtnUninstall.setVisibility(View.VISIBLE);
			}

			// Updated on every bind so a recycled row reports the position it currently shows.
			holder.position = position;
			
			holder.taskName.setText(ti.getTaskName());
			holder.memoryUsage.setText(ti.getMemoryUsage() + " MB");		
			holder.taskIcon.setBackgroundDrawable(ti.getTaskIcon());			
			holder.subTaskIcon.setBackgroundDrawable(ti.getTaskIcon());

			// Flipper child 1 is the button face and child 0 the normal face.
			if (ti.getViewStatus() == 1) {
				holder.viewFlipper.setDisplayedChild(1);

				if (isAnim) {
					isAnim = false;
					Animation anim = AnimationUtils.loadAnimation(RunningTasksActivity.this, android.R.anim.fade_in);
					anim.setDuration(1500);
					holder.viewFlipper.setAnimation(anim);
				}

				holder.subBackground.setBackgroundDrawable(Globals.subRowBitmap);
				
				// Remembered so onScroll can auto-close this row.
				currentTaskInfo = ti;

			} else {
				holder.viewFlipper.setDisplayedChild(0);

				// && binds tighter than ||, so this is a closing row or a row marked by a kill. A
				// closing row fades over 1500 ms; a shifted row slides in with a delay of position
				// * 50 ms, e.g. 200 ms at position 4. Both marks are cleared so the animation
				// plays once.
				if (oldTaskInfo != null && oldTaskInfo.equals(ti) || ti.isAnim()) {

					oldTaskInfo = null;

					Animation anim;

					if (!ti.isAnim()) {
						anim = AnimationUtils.loadAnimation(RunningTasksActivity.this, android.R.anim.fade_in);
						anim.setDuration(1500);
					} else {
						anim = AnimationUtils.loadAnimation(RunningTasksActivity.this, android.R.anim.slide_in_left);
						anim.setStartOffset(position * 50);
						anim.setDuration(300);
					}

					ti.setAnim(false);

					holder.viewFlipper.setAnimation(anim);
				}
				holder.background.setBackgroundDrawable(Globals.rowBitmap);

			}

			if (ti.isSelected()) {
				holder.isCheckedImage.setBackgroundDrawable(Globals.checkedBitmap);

			} else {
				holder.isCheckedImage.setBackgroundDrawable(Globals.uncheckedBitmap);
			}

			return convertView;
		}

		/**
		 * Appends and redraws; it touches items, so it belongs on the main thread.
		 */
		public void addItem(final TaskInfo taskInfo) {
			items.add(taskInfo);
			notifyDataSetChanged();
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Records which row is under the finger before any tap or swipe runs, because those
			// handlers read newItemIndex. Returns false so the list still receives the touch.
			newItemIndex = ((Globals.ViewHolder) v.getTag()).position;
			return false;
		}

	}

}
