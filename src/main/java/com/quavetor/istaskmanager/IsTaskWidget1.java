/*
 * Home-screen widget that shows free and total RAM as text and as a vertical bar image, with one
 * button that opens the main activity and another that kills background processes. A custom update
 * action and the kill action both end in onUpdate, which rebuilds the views and redraws the shared
 * bar bitmap. Enabling the first widget starts IsTaskManagerService, and deleting a widget
 * recycles the bitmap.
 */
package com.quavetor.istaskmanager;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.List;

public class IsTaskWidget1 extends AppWidgetProvider {

	Bitmap pbBitmap=null;

	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// The check skips a bitmap that is already recycled, and onUpdate creates a new one when
		// it finds it recycled.
		if (pbBitmap!=null && !pbBitmap.isRecycled())
			pbBitmap.recycle();		
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		context.startService(new Intent(context, IsTaskManagerService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isUpdateWidgets=false;
		// Only these two custom actions are handled here; any other action goes to the superclass,
		// which dispatches the standard widget callbacks.
		if("ACTION.WIDGET.ISTASKMANAGER.UPDATE.FROM.SERVICE".equals(intent.getAction()))
			isUpdateWidgets=true;
		else if ("ACTION.ISTASKMANAGER.WIDGET.BTN2".equals(intent.getAction())) {
			//Kill All Processes
			KillAllProcess(context);
			isUpdateWidgets=true;
		}
		else{
			super.onReceive(context, intent);
		}
		if (isUpdateWidgets){
			// Both handled actions refresh every placed instance of this widget, not only the one
			// that was tapped.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), IsTaskWidget1.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);		
		}
	}

	public void KillAllProcess(Context ctx){
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> rap=processList.iterator();
		while(rap.hasNext()){
			ActivityManager.RunningAppProcessInfo raProcess = rap.next();
			// Only processes at background importance whose names pass Globals.nameValidated are
			// killed.
			if (raProcess.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND && Globals.nameValidated(raProcess.processName)){
			    am.killBackgroundProcesses(raProcess.processName);
			}
		}
       	try {
			// Blocks the calling thread for one second before Globals.ReadRamInfo rereads the RAM
			// figures shown by onUpdate.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
       	Globals.ReadRamInfo();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1layout);
		if (pbBitmap==null || pbBitmap.isRecycled())
		{
			// The 64x112 size matches the drawing area that DrawProgressbar assumes.
			pbBitmap=Bitmap.createBitmap(64, 112, Bitmap.Config.ARGB_8888);
			remoteViews.setImageViewBitmap(R.id.widgetImage1, pbBitmap);
		}
		
		Intent intent=new Intent(context, IsTaskMainActivity.class);
		// Request code 0 and flags 0 mean the same PendingIntent is reused on each update.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widgetBtn1, pendingIntent);

		intent=new Intent("ACTION.ISTASKMANAGER.WIDGET.BTN2");
		pendingIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widgetBtn2, pendingIntent);
		
		remoteViews.setTextViewText(R.id.widgetText1, Globals.freeRamSize + "/"+Globals.totalRamSize+"MB");
		DrawProgressbar(context, pbBitmap, 1);

		ComponentName isTaskWidget1 = new ComponentName(context, IsTaskWidget1.class);
		appWidgetManager.updateAppWidget(isTaskWidget1, remoteViews);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public  Bitmap DrawProgressbar(Context context, Bitmap destBitmap,int size){
		// The bitmap is cleared first so that a shorter bar does not leave the earlier, taller
		// fill visible.
		destBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(destBitmap);
		Paint paint=new Paint();
		paint.setColor(Color.argb(0xff, 0x0, 0x93, 0xed));
		
		paint.setStyle(Paint.Style.FILL);
		// bar height follows the free share of total RAM, drawn on a fixed 64x112 area
		float topVal=112.0f-(112.0f/Globals.totalRamSize *Globals.freeRamSize);
		// With totalRamSize 2000 and freeRamSize 500, topVal is 112 - 28 = 84, so a 28-pixel bar
		// is filled from 84 down to 112.
		canvas.drawRect(0, topVal, 64.0f, 112.0f, paint);
		return destBitmap;
	}	

}
