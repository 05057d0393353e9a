package com.ZaltaBex.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages and scheduled local notification alarms and hands
 * them off to {@code GcmIntentService} for processing.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
	static final String TAG = "GcmBroadcastReceiver";

	/**
	 * Runs for both push messages and alarms from ScheduleLocalNotification, with no filtering
	 * here.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Explicitly specify that GcmIntentService will handle the intent.
		GcmIntentService.enqueueWork(context, intent);
	}
}
