package com.ZaltaBex.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

/**
 * Job service that is passed the Bundle of extras from the Cloud Messaging
 * service or a local notification alarm and posts the notification.
 */
public class GcmIntentService extends JobIntentService
{
	static final String TAG = "GcmIntentService";
	static final int JOB_ID = 1189;

	public static void enqueueWork(Context context, Intent intent)
	{
		// All work shares one job id, so enqueued intents are handled one at a time by this
		// service.
		enqueueWork(context, GcmIntentService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		// Called first because this service can run in a fresh process where getInstance has not
		// yet created the channel.
		PushNotification.CreateChannel(this);
		
		Bundle extras = intent.getExtras();
		Bundle data = new Bundle();
		if (extras != null)
		{
			Set<String> keys = extras.keySet();
			for (String key : keys)
			{
				// Strip the "data." prefix from message payload keys
				String dataKey = key;
				if (key.startsWith("data."))
				{
					// Removes the five characters of "data.", so "data.title" is stored as "title"
					// next to keys that had no prefix.
					dataKey = key.substring(5);
				}

				// Values of any type become strings here, so a notification id sent as a number
				// arrives as text; a null extra value would throw.
				data.putString(dataKey, extras.get(key).toString());
			}
		}
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// A null type is treated below as an ordinary message, which is what local alarm intents
		// produce.
		String messageType = gcm == null ? null : gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty())
		{
			/*
			 * Filter messages based on message type. Just ignore any message
			 * types you're not interested in, or that you don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				// Ignored.
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				// Ignored.
			}
			else if (messageType == null || GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// Post notification of received message.
				PushNotification.getInstance().HandleNotification(this, data);
			}
		}
	}
}
