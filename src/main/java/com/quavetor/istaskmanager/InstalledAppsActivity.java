/*
 * Lists installed non-system apps whose TaskInfo reports itself healthy, and lets the user select
 * rows. Selected apps can be sent to the kill-list database or passed to the system uninstall
 * screen one by one. onCreate wires up the views and the sort spinner, then calls PopulateList,
 * which builds TaskInfo objects on a worker thread and posts the result back through listHandler.
 * listRefreshRunnable then shows the list, and listUsageRefreshRunnable polls every 100 ms until
 * Globals.invokedPackageCount reaches recordCount, after which it totals disk usage and sorts. The
 * static isFromUninstall flag makes onResume reload the list after an uninstall screen closes.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.quavetor.istaskmanager.db.KillListDataSource;
import com.quavetor.istaskmanager.runningtasks.InstalledApps;
import com.quavetor.istaskmanager.runningtasks.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppsActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Backing list that TaskInfoAdapter reads directly; it is cleared, filled and sorted only from
     * UI-thread code.
     */
    List<TaskInfo> items = new ArrayList<TaskInfo>();
    TaskInfoAdapter listAdapter;
    LayoutInflater mInflater;
    Handler listHandler;
    ListView listview1;
    ProgressBar progressBar;
    InstalledApps installedApps;
    Button selectAllBtn,uninstallBtn;
    Button contextMenuBtn;
    ActivityManager am;
    Spinner sortSpinner;
    /**
     * Number of apps the newest load produced; listUsageRefreshRunnable waits until
     * Globals.invokedPackageCount reaches this value.
     */
    int recordCount;
    /** Numbers each load, so only the newest one fills the list. */
    int lastLoad;
    TextView txtListInfo;
    /**
     * Static flag set when the delete screen is launched; onResume clears it and reloads, so
     * uninstalled apps drop out of the list.
     */
    public static boolean isFromUninstall;
    
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.installedappslayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        //IF null Globals variables must be initialized here.
        Globals.InitGlobalVariables(this);
        
        FrameLayout killListLayout = (FrameLayout) findViewById(R.id.killListlayout1);
        // ROTATION_0 uses Globals.activityBgBitmap and any other rotation uses
        // Globals.activityLandBgBitmap, so the background follows the device rotation at creation
        // time.
        if(display.getOrientation()==Surface.ROTATION_0)
        {
            killListLayout.setBackgroundDrawable(Globals.activityBgBitmap);
        }
        else
        {
            killListLayout.setBackgroundDrawable(Globals.activityLandBgBitmap);
        }
                
        mInflater = getLayoutInflater();
        listHandler = new Handler();
        
        am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        installedApps = new InstalledApps();
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        txtListInfo = (TextView)findViewById(R.id.txtListInfo);
        
        selectAllBtn = (Button)findViewById(R.id.selectAllBtn);
        uninstallBtn = (Button)findViewById(R.id.uninstallBtn);
        contextMenuBtn = (Button) findViewById(R.id.contextMenuBtn);
        uninstallBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        contextMenuBtn.setOnClickListener(this);
        
        // Registering the button lets onClick open contextmenu2 from it with openContextMenu.
        registerForContextMenu(contextMenuBtn);
        
        sortSpinner = (Spinner)findViewById(R.id.orderspinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ordertypes,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // A spinner change only re-sorts whatever the last load put in items; it never reloads the
        // app list.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id)
            {
                initSort(position);
                Collections.sort(items);
                listAdapter.notifyDataSetChanged();
            }
        
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }});
        

        
        listAdapter = new TaskInfoAdapter();
        listview1 = (ListView) findViewById(R.id.list1);
        // The list stays hidden behind the progress bar until listRefreshRunnable shows it after
        // the first load.
        listview1.setVisibility(View.GONE);
        listview1.setAdapter(listAdapter);
        listview1.setDivider(null);
        listview1.setOnItemClickListener(this);        
    	
        PopulateList();    
    }
    
    /**
     * Maps the spinner position to Globals.orderType and Globals.isAsc; for example, position 3
     * gives orderType 1 with isAsc false, while a position outside 0 to 3 leaves both globals
     * unchanged.
     */
    public void initSort(int position)
    {
        switch(position)
        {
            case 0: //name-asc
            {
                Globals.orderType=0;
                Globals.isAsc=true;
                break;
            }
            case 1: //name-desc
            {
                Globals.orderType=0;
                Globals.isAsc=false;
                
                break;
            }
            case 2: //size-asc
            {
                Globals.orderType=1;
                Globals.isAsc=true;
                break;
            }            
            case 3: //size-desc
            {
                Globals.orderType=1;
                Globals.isAsc=false;
                break;
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contextmenu2, menu);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Globals.orderType and Globals.isAsc are static, so they are set again from this screen's
        // spinner on every resume.
        initSort(sortSpinner.getSelectedItemPosition());
        if(isFromUninstall)
        {
            isFromUninstall=false;
            PopulateList();
        }
    }
        
    /**
     * Sum in MB of getDiskUsage over all items, recomputed once each load's usage wait finishes.
     */
    float totalDiskUsage;
    
    /**
     * Clears the list and counters, then loads apps on a worker thread. The UI, items among it, is
     * updated only through listHandler posts.
     */
    public void PopulateList()
    {
        initSort(sortSpinner.getSelectedItemPosition());
    	
    	items.clear();
    	recordCount=0;
    	// The number captured here is compared in the posted runnable; if PopulateList runs twice,
    	// only the second load's results reach items.
    	final int load = ++lastLoad;
    	// Resetting the counter makes the usage wait start from zero for this load rather than
    	// from an earlier count.
    	Globals.invokedPackageCount=0;
        progressBar.setVisibility(View.VISIBLE);
        listview1.setVisibility(View.GONE);
    	
        Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Results go into a local list so items is never changed from the worker thread.
				final List<TaskInfo> loaded = new ArrayList<TaskInfo>();
				for( ApplicationInfo ai : installedApps.GetAppList(InstalledAppsActivity.this))
		    	{
		    		TaskInfo ti = new TaskInfo(InstalledAppsActivity.this,ai,true);
		    		// Only apps that report themselves healthy and are not system apps are kept.
		    		if(ti.getHealty() && !ti.isSystemApp())
		    		{
		    			loaded.add(ti);
		    		}
		    	}
				// listHandler was created in onCreate, so the refresh runs on the UI thread. A load
				// that a newer one has replaced adds nothing.
				listHandler.post(new Runnable() {
					public void run()
					{
						if(load == lastLoad)
						{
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
     * Shows the loaded list first, then queues the disk-usage wait, so names appear before the
     * totals and the final sort.
     */
    Runnable listRefreshRunnable = new Runnable() {
        public void run() 
        {
            listAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            listview1.setVisibility(View.VISIBLE);
            listHandler.post(listUsageRefreshRunnable);
        }
    };
    
    Runnable listUsageRefreshRunnable = new Runnable() {
        public void run() 
        {
            // With 40 apps loaded and the counter at 25, this reposts every 100 ms until the
            // counter reaches 40; an empty load passes at once with a total of 0.
            if(recordCount<=Globals.invokedPackageCount)
            {
                totalDiskUsage = 0.0f;
                for( TaskInfo ti : items)
                {
                    totalDiskUsage+=ti.getDiskUsage();
                }
                
                // The label is the diskUsage resource text followed by the total rounded to two
                // places and "MB".
                txtListInfo.setText(getResources().getString(R.string.diskUsage)+Helper.GetRounded(totalDiskUsage,2)+"MB");
                // Sorting happens again here because size ordering needs the disk usage values
                // that are now complete.
                Collections.sort(items);
                listAdapter.notifyDataSetChanged();
            }
            else
            {
                listHandler.postDelayed(listUsageRefreshRunnable,100);
            }
        }
    };
    
    
    /**
     * Adapter over the activity's items list; the row id is simply the position.
     */
    class TaskInfoAdapter extends BaseAdapter {
                
        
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
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                // Rows are inflated without a parent and then reused through the ViewHolder tag on
                // later calls.
                convertView = mInflater.inflate(R.layout.installedappslist, null);
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new Globals.ViewHolder();
                holder.taskName = (TextView) convertView.findViewById(R.id.listTxtName);
                holder.memoryUsage = (TextView) convertView.findViewById(R.id.listtxtDiskUsage);
                holder.taskIcon = (ImageView) convertView.findViewById(R.id.listIcon);
                holder.isCheckedImage=(LinearLayout)convertView.findViewById(R.id.listCheckbox);
                holder.background=(LinearLayout)convertView.findViewById(R.id.rowlayout1);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (Globals.ViewHolder) convertView.getTag();
            }
            
            // Bind the data efficiently with the holder.
            final TaskInfo ti = items.get(position);
            holder.taskName.setText(ti.getTaskName());
            // Shows the raw getDiskUsage value with an "MB" suffix, unrounded, unlike the total
            // label.
            holder.memoryUsage.setText(ti.getDiskUsage()+"MB");
            
            holder.taskIcon.setBackgroundDrawable(ti.getTaskIcon());
            holder.background.setBackgroundDrawable(Globals.rowBitmap);
            // The checkbox is a background swap between Globals.checkedBitmap and
            // Globals.uncheckedBitmap rather than a CheckBox widget.
            if(ti.isSelected())
            {
                holder.isCheckedImage.setBackgroundDrawable(Globals.checkedBitmap);
            }
            else
            {
                holder.isCheckedImage.setBackgroundDrawable(Globals.uncheckedBitmap);
            }
            
            return convertView;
        }
        
        /**
         * Appends to the shared items list and redraws, so like every other change to items it
         * belongs on the UI thread.
         */
        public void addItem(final TaskInfo taskInfo) {
            items.add(taskInfo);
            notifyDataSetChanged();
        }
    }
    
    
    /**
     * Inserts the package name of each selected app through a single open data source, and clears
     * each app's selection as it goes. After closing, if anything was inserted, it sets
     * Globals.isNeedRefreshKillList, which makes the service's initKillList reread the database on
     * its next pass, and then shows a message. With nothing selected, no flag is set and no
     * message appears.
     */
    public void AddSelectedTasksToKillList()
    {
    	boolean isChanged = false;
    	KillListDataSource ds = new KillListDataSource(this);
    	ds.open();
    	
    	for( TaskInfo ti : items)
    	{
    		if(ti.isSelected())
    		{
    			ti.setSelected(false);
    			ds.insertPackageName(ti.getPackageName());
    			Globals.isAutoKillListChanged=true;
    			isChanged=true;
    		}
    	}
    	ds.close();    	
    	if(isChanged)
    	{
    		Globals.isNeedRefreshKillList=true;
    		listAdapter.notifyDataSetChanged();
    		Helper.ShowMessage(this, R.string.sendToKillListSuccess);
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,long id) 
	{		
		// The clicked position indexes items directly, because the adapter serves items in the
		// same order.
		TaskInfo ti = items.get(position);
		if(ti!=null)
		{
		    ti.setSelected(!ti.isSelected());
		    listAdapter.notifyDataSetChanged();
		}
	}
	
	
	
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean result = true;
    	
    	// Refresh reloads the list from scratch; the other item stores the current selection in
    	// the kill list.
    	switch (item.getItemId())
        {
    		case R.id.refreshlist:
    		{
    			PopulateList();
    			break;
    		}
    		case R.id.addtoautokilllist:
    		{
    			AddSelectedTasksToKillList();
    			break;
    		}
                
            default:
                result = super.onContextItemSelected(item);
                break;
        }
    	
        return result;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.selectAllBtn:
            {
                // Inverts each item's selection rather than selecting all; with 2 of 5 selected, 3
                // are selected afterwards.
                for( TaskInfo ti : items)
                {
                    ti.setSelected(!ti.isSelected());
                }
                listAdapter.notifyDataSetChanged();
                break;
            }
            case R.id.uninstallBtn:
            {
                // Starts one ACTION_DELETE activity per selected package; selections are left as
                // they are, and the reload in onResume rebuilds them.
                for( TaskInfo ti : items)
                {
                    if(ti.isSelected())
                    {
                        isFromUninstall = true;
                        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package",ti.getPackageName(), null));
                        startActivity(intent);
                    }
                }
                break;
            }
            case R.id.contextMenuBtn:
            {
                openContextMenu(contextMenuBtn);
                break;
            }
        }
    }
}
