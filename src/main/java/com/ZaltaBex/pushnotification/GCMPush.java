package com.ZaltaBex.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** Push through Google Cloud Messaging; the registration id is kept in the app's preferences. */
public class GCMPush implements IPush
{
	static final String TAG = "GCMPush";
	/**
	 * Changing this key or the file name loses ids already stored on devices.
	 */
	static final String PROPERTY_REG_ID = "com.zaltabex.gcmRegistrationId";

	private final Activity mActivity;
	private final String mSenderId;

	public GCMPush(Activity activity, String senderId)
	{
		mActivity = activity;
		mSenderId = senderId;
	}

	private SharedPreferences getPreferences()
	{
		return mActivity.getSharedPreferences("com.zaltabex", Context.MODE_PRIVATE);
	}

	@Override
	public String getRegistrationId()
	{
		return getPreferences().getString(PROPERTY_REG_ID, null);
	}

	@Override
	public void startRegister()
	{
		// GCM's calls block on the network, so they run off the main thread.
		new Thread(new Runnable() { public void run() {
			// This stays "" on failure, so SendRegister is always called, and "" tells the game
			// that registering failed.
			String registrationId = "";
			try
			{
				registrationId = GoogleCloudMessaging.getInstance(mActivity).register(mSenderId);
				getPreferences().edit().putString(PROPERTY_REG_ID, registrationId).apply();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Register failed: " + e.getMessage());
			}
			// This call runs on the background thread, not the main thread.
			PushNotification.getInstance().SendRegister(registrationId);
		} }).start();
	}

	@Override
	public void startUnregister()
	{
		new Thread(new Runnable() { public void run() {
			try
			{
				GoogleCloudMessaging.getInstance(mActivity).unregister();
				// The id is removed only after unregistering succeeded.
				getPreferences().edit().remove(PROPERTY_REG_ID).apply();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Unregister failed: " + e.getMessage());
			}
			// The id is still stored when unregistering failed, which SendUnregister reports.
			String registrationId = getRegistrationId();
			PushNotification.getInstance().SendUnregister(registrationId == null ? "" : registrationId);
		} }).start();
	}
}
