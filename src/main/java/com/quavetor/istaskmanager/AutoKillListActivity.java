/*
 * Shows the packages stored in the kill-list database as a checkable list. The user can toggle
 * single rows, invert all rows, or delete the selected or listed entries. Every resume starts a
 * reload: PopulateList clears the rows and reads the database on a worker thread. It keeps only
 * TaskInfo rows whose getHealty is true and posts them through listHandler. On the UI thread,
 * listRefreshRunnable then refreshes the adapter, the count label and the progress bar. Deletions
 * are written to the database first, then Globals.isNeedRefreshKillList is set and the list
 * reloads.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.db.TaskToKill;
import com.quavetor.istaskmanager.runningtasks.InstalledApps;
import com.quavetor.istaskmanager.runningtasks.TaskInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoKillListActivity extends Activity implements OnItemClickListener, OnClickListener{
	ProgressBar progressBar;
	Handler listHandler;
	TaskInfoAdapter listAdapter;
	TextView txtListInfo;
	ActivityManager am;	
	ListView listview1;
	InstalledApps installedApps;
	LayoutInflater mInflater;
	/**
	 * Number of rows shown in the count label; set in the same posted block that fills items, so
	 * the two match.
	 */
	int recordCount;
	/** Numbers each load, so only the newest one fills the list. */
	int lastLoad;
	/**
	 * Rows read by TaskInfoAdapter; each row's selected flag picks its checkbox image and decides
	 * what RemoveTask(true) deletes.
	 */
	List<TaskInfo> items = new ArrayList<TaskInfo>();	
	Button selectAllBtn, removeAllBtn, removeBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    	    
	    setContentView(R.layout.autokilllistlayout);
	    
	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
	    
	    // Must run before the background lookups below, because the shared drawables stay null
	    // until this loads them.
	    Globals.InitGlobalVariables(this);	    
	    FrameLayout layout = (FrameLayout) findViewById(R.id.killListlayout1);
        // Only rotation 0 gets the portrait background; rotations 90, 180 and 270 all use the
        // landscape one.
        if (display.getOrientation()  == Surface.ROTATION_0) {
        	layout.setBackgroundDrawable(Globals.activityBgBitmap);
        }
        else {
        	layout.setBackgroundDrawable(Globals.activityLandBgBitmap);
        }     
        
	    mInflater = this.getLayoutInflater();
	    listHandler = new Handler();
	    am = (ActivityManager)this.getSystemService(Activity.ACTIVITY_SERVICE);   
	    installedApps = new InstalledApps(this);
	    
	    progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
	  	txtListInfo = (TextView) this.findViewById(R.id.txtListInfo);
	  	
	  	selectAllBtn = (Button)findViewById(R.id.selectAllBtn);
	  	removeAllBtn = (Button)findViewById(R.id.removeAllBtn);
	  	removeBtn = (Button)findViewById(R.id.removeSelectedBtn);
	  	
	  	selectAllBtn.setOnClickListener(this);
	  	removeAllBtn.setOnClickListener(this);
	  	removeBtn.setOnClickListener(this);
	  	
	  	listAdapter = new TaskInfoAdapter();
	  	
		listview1 = (ListView) findViewById(R.id.list1);
		// Hidden until listRefreshRunnable makes it visible once a load has been applied.
		listview1.setVisibility(View.GONE);
		listview1.setAdapter(listAdapter);
		listview1.setDivider(null);
		listview1.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on every resume picks up kill-list changes made while this screen was in the
		// background.
		PopulateList();		
	}
	
	/**
	 * Clears the rows, then reads them on a worker thread and adds them on the UI thread, which
	 * alone touches items; recordCount always ends equal to the number of rows added.
	 */
	public void PopulateList(){
    	items.clear();    	
	  	recordCount = 0;
	  	// If the resume starts load 1 and a removal starts load 2 before load 1 posts, then
	  	// lastLoad is 2 when load 1's block runs, and it adds nothing.
	  	final int load = ++lastLoad;
	  	progressBar.setVisibility(View.VISIBLE);
	  	listview1.setVisibility(View.GONE);
	  	
	  	// Load the kill list off the UI thread, then refresh the list on the UI thread
    	Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				final List<TaskInfo> loaded = new ArrayList<TaskInfo>();
				KillListDataSource ds = new KillListDataSource(AutoKillListActivity.this);
				// The database is opened and closed inside the worker thread; TaskInfo rows are
				// built only after it is closed.
				ds.open();
				
				List<TaskToKill> list =  ds.getAllTasksToKill();
				
				ds.close();		
				
				Iterator<TaskToKill> tki = list.iterator();
				
	    		while (tki.hasNext()) {
	    			TaskToKill tk = tki.next();	    			
	    			
	    			TaskInfo ti = new TaskInfo(AutoKillListActivity.this, tk.getPackageName(), installedApps);
	    			
	    			// Entries failing this check stay in the database but are neither shown nor
	    			// counted.
	    			if (ti.getHealty() == true){
						loaded.add(ti);	    	
	    			}
	    		}
				
				// View changes must run on the UI thread; this handler was created in onCreate on
				// that thread. A load that a newer one has replaced adds nothing.
				listHandler.post(new Runnable() {
					@Override
					public void run() {
						if (load == lastLoad) {
							recordCount = loaded.size();
							items.addAll(loaded);
							listRefreshRunnable.run();
						}
					}
				});
			}
		});
		
    	t.start();
    	
	}
	
	/**
	 * Deletes by package name over the rows in items, not over the whole table, so entries
	 * filtered out by getHealty survive even when onlySelected is false.
	 */
	public void RemoveTask(boolean onlySelected){
		KillListDataSource ds = new KillListDataSource(this);
		ds.open();
		
		for (TaskInfo ti : items){
			if (onlySelected == true){
				if (ti.isSelected()){
					ds.deleteTaskToKill(ti.getPackageName());
				}
			}
			else {
				ds.deleteTaskToKill(ti.getPackageName());
			}
		}
		ds.close();		
		Globals.isNeedRefreshKillList = true;
		
		// The reload clears items, so selections made before the removal are lost.
		PopulateList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Row positions index items directly, matching getItemId, which returns the position.
		TaskInfo ti = items.get(position);
		
		if (ti != null){
			ti.setSelected(!ti.isSelected());
			
			listAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.selectAllBtn:
				// Inverts each row rather than selecting all: if A is checked and B is not, one
				// press leaves A unchecked and B checked.
				for (TaskInfo ti : items){
					ti.setSelected(!ti.isSelected());
				}	
				
				listAdapter.notifyDataSetChanged();
				
				break;
			case R.id.removeAllBtn:
				RemoveTask(false);
				break;
			case R.id.removeSelectedBtn:
				RemoveTask(true);				
				break;			
		}	
	}
		
	/**
	 * Touches views, so it must run on the UI thread; PopulateList reaches it only through
	 * listHandler. The label is the count followed by the string resource.
	 */
	Runnable listRefreshRunnable = new Runnable() {		
		@Override
		public void run() {
			listAdapter.notifyDataSetChanged();				
			txtListInfo.setText(recordCount + getResources().getString(R.string._app_s_listed));
			
			progressBar.setVisibility(View.GONE);
			listview1.setVisibility(View.VISIBLE);
		}
	};	
	
	 /**
	  * Reads the activity's items directly, so every change to items needs notifyDataSetChanged on
	  * the UI thread before the list redraws.
	  */
	 class TaskInfoAdapter extends BaseAdapter { 		
		    public TaskInfoAdapter() {}			   
		 	
		 	public int getCount() { return items.size(); }		 
		 	
		    public Object getItem(int position) { return items.get(position); }		 
		    
		    public long getItemId(int position) { return position; }
		    
		    public View getView(int position, View convertView, ViewGroup parent) {
		        final Globals.ViewHolder holder;
		 
		        // A recycled row already carries its ViewHolder in its tag, so findViewById runs
		        // only for newly inflated rows.
		        if (convertView == null) {
		 
		            convertView = mInflater.inflate(R.layout.autokilllist, null);		            
		            holder = new Globals.ViewHolder();
		 
		            holder.taskName = (TextView) convertView.findViewById(R.id.listTxtName);
		            holder.memoryUsage = (TextView) convertView.findViewById(R.id.listtxtMemoryUsage);
		            holder.taskIcon = (ImageView) convertView.findViewById(R.id.listIcon);
		            holder.isCheckedImage = (LinearLayout) convertView.findViewById(R.id.listCheckbox);
		            holder.background = (LinearLayout) convertView.findViewById(R.id.rowlayout1);
		            
		            convertView.setTag(holder);
		        }
		        else {
		            holder = (Globals.ViewHolder) convertView.getTag();
		        }
		 
		        final TaskInfo ti = items.get(position);
		 
		        holder.taskName.setText(ti.getTaskName());
		        holder.taskIcon.setBackgroundDrawable(ti.getTaskIcon());
		        holder.background.setBackgroundDrawable(Globals.rowBitmap);
		        
		        // The checkbox image is set on every call because a recycled row still shows the
		        // previous row's state.
		        if (ti.isSelected() == true)
		        	holder.isCheckedImage.setBackgroundDrawable(Globals.checkedBitmap);
		        else
		        	holder.isCheckedImage.setBackgroundDrawable(Globals.uncheckedBitmap);		
		        
		        return convertView;
		    }
	 
		    /**
		     * Appends to the same items list the loader fills and redraws at once.
		     */
		    public void addItem(final TaskInfo taskInfo) {
		        items.add(taskInfo);
		        notifyDataSetChanged();
		    }
	}
}
