/*
 * Starts IsTaskManagerService whenever a broadcast this receiver is registered for arrives.
 */
package com.quavetor.istaskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IsTaskIntentReceiver extends BroadcastReceiver 
{
	public void onReceive(Context context, Intent intent) 
	{
		context.startService(new Intent(context, IsTaskManagerService.class));
	}

}
