/*
 * Plain stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm, which no
 * registry serves), with only the members that the project calls. Registration gives an id made
 * from the package and the sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	/** The type of a received message: its message_type extra, null where there is none. */
	public String getMessageType(Intent intent)
	{
		return intent.getStringExtra("message_type");
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		// Makes the id locally with no network call, unlike GCM, which asks its servers.
		return mContext.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}

	/** The service forgets this app's registration; nothing is held on the device. */
	public void unregister() throws IOException
	{
	}
}
