/*
 * Plain stand-in for the device's Amazon Device Messaging API (com.amazon.device.messaging, present
 * only on Amazon devices), with only the members that the project calls. Registration gives an id
 * made from the package; registration and unregistration reach the app's ADM receiver as
 * broadcasts, as the device hands them.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM
{
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private final Context mContext;

	public ADM(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/** The device's registration for this app, null when it has none. */
	private SharedPreferences getDeviceRegistrations()
	{
		// Kept in the app's own preferences here; on a device the ADM service holds the
		// registration.
		return mContext.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}

	public String getRegistrationId()
	{
		return getDeviceRegistrations().getString(mContext.getPackageName(), null);
	}

	public void startRegister()
	{
		String id = "amzn1.adm-registration." + mContext.getPackageName() + "." + UUID.randomUUID();
		getDeviceRegistrations().edit().putString(mContext.getPackageName(), id).apply();
		send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	public void startUnregister()
	{
		String id = getRegistrationId();
		getDeviceRegistrations().edit().remove(mContext.getPackageName()).apply();
		send(id == null ? new Intent(ACTION_REGISTRATION).putExtra(EXTRA_ERROR, "NOT_REGISTERED")
				: new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
	}

	private void send(Intent intent)
	{
		mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()).addCategory(mContext.getPackageName()));
	}
}
