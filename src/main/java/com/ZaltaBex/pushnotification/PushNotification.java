/*
 * Connects the Unity game to the device's push and alarm systems through a single shared instance.
 * Start chooses Amazon Device Messaging when its class loads, otherwise Cloud Messaging, and
 * reports the registration id to the Unity object "KIClientPN". ScheduleLocalNotification sets
 * alarms that fire GcmBroadcastReceiver, and GcmIntentService then calls HandleNotification.
 * HandleNotification posts a system notification, whose tap opens ZaltaBexActivity with the
 * payload, and also sends an in-app broadcast. OnResume checks the launch intent and registers a
 * receiver for that broadcast, and OnPause unregisters it. Both paths end in
 * CheckForPushNotifications, which forwards the payload to Unity as JSON and cancels the
 * notification by id.
 */
package com.ZaltaBex.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ZaltaBex.player.ZaltaBexActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification
{
	static final String TAG = "PushNotification";

	/**
	 * Extras key for the notification id. Local alarms store it as an int and pushed payloads
	 * carry it as text, so every reader handles both forms.
	 */
	static final String NOTIF_ID = "notificationId";
	/**
	 * Optional custom-data key. It is copied only when its value is non-empty.
	 */
	static final String ADDITIONAL_DATA_ID = "additionalData";
	/**
	 * HandleNotification's setChannelId must name the channel that CreateChannel registers under
	 * this id.
	 */
	static final String CHANNEL_ID = "ki_notification_channel";

	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static PushNotification instance = null;
	/**
	 * Stays null until Start runs, which lets Stop tell whether a push system was ever created.
	 */
	private IPush m_pushInterface = null;
	/**
	 * Non-null only between OnResume and OnPause. Null means no receiver is registered, which
	 * stops OnResume from registering a second one.
	 */
	private BroadcastReceiver m_msgReceiver = null;

	protected PushNotification() { }

	/**
	 * Static, so the channel is set up once per process no matter which context first calls
	 * CreateChannel.
	 */
	private static boolean m_channelCreated = false;
	/**
	 * Runs CreateChannel on every call. When Unity has no current activity the context is null and
	 * setup is deferred; GcmIntentService passes its own service context instead.
	 */
	public static PushNotification getInstance()
	{
		Log.i(TAG,"Android getInstance");
		if (instance == null) {
			instance = new PushNotification();
		}

		CreateChannel(UnityPlayer.currentActivity);
		return instance;
	}

	public static void CreateChannel(Context context)
	{
		if (!m_channelCreated && context != null)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				CharSequence name = "KI Notifications";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}

			// Set even below API 26, so the version check runs only once.
			m_channelCreated = true;
		}
	}

	/**
	 * Builds a new push interface on each call. An existing registration id is reported to Unity
	 * at once, and only a null id starts a registration.
	 */
	public void Start(String gcmSenderId) {
		Log.i(TAG,"Android Start");
		m_pushInterface = CreatePushInterface(UnityPlayer.currentActivity, gcmSenderId);
		String registrationId = m_pushInterface.getRegistrationId();

		// getRegistrationId returns null if the app is not registed. Call startRegister in that case.
		if(registrationId == null){
			m_pushInterface.startRegister();
		} else {
			SendRegister(registrationId);
		}
	}

	/**
	 * If Start never ran, no interface exists, so an empty id is reported directly. SendUnregister
	 * treats an empty id as success.
	 */
	public void Stop() {
		if(m_pushInterface != null){
			m_pushInterface.startUnregister();
		} else {
			SendUnregister("");
		}
	}

	public void OnPause() {
		if (m_msgReceiver != null) {
			UnityPlayer.currentActivity.unregisterReceiver(m_msgReceiver);
		}
        // Cleared after unregistering so the next OnResume registers a fresh receiver.
        m_msgReceiver = null;
	}

	public void OnResume() {

		// Handle any notification data the activity was launched with
		CheckForPushNotifications(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getIntent());

		// The action and category must match those HandleNotification sets on its broadcast. The
		// permission argument accepts only senders that hold C2D_MESSAGE.
		if (m_msgReceiver == null) {
			m_msgReceiver = CreateBroadcastReceiver();
			IntentFilter filter = new IntentFilter("com.zaltabex.pushnotification.ON_MESSAGE");
			filter.addCategory("com.zaltabex.pushnotification.RunningNotify");
			UnityPlayer.currentActivity.registerReceiver(m_msgReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
		}
	}

	/**
	 * Rebuilds a PendingIntent with the same component and request code as
	 * ScheduleLocalNotification. PendingIntent matching ignores extras, so this finds the
	 * scheduled alarm, and both the PendingIntent and the alarm are cancelled.
	 */
	public void CancelLocalNotification(int notif_id) {
		AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(UnityPlayer.currentActivity, GcmBroadcastReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent.cancel();
		am.cancel(pendingIntent);
	}

	public void CheckForPushNotifications(Context context, Intent intent) {
		if(intent != null) {
			Bundle extras = intent.getExtras();
			// Defaults to 1, the same default HandleNotification uses, so the cancel at the end
			// hits the same notification when no id can be read.
			int id = 1;
			if (extras != null)
			{
				JSONObject json = new JSONObject();
				Set<String> keys = extras.keySet();
				for (String key : keys)
				{
					// Reset for each key. It becomes true only for the notification-id key once
					// that value is parsed.
					boolean idParsed = false;
					//Convert integer notfication Id value to JSONObject type int
					//If format cannot be parsed, keep the default 1
					if(key.equals(NOTIF_ID)) {
						// The in-app broadcast carries the id as an int, for example 7. A tapped
						// notification's intent carries it as text, for example "7", because
						// GcmIntentService turns every value into a string.
						if (extras.get(NOTIF_ID) instanceof Integer) {
							id = (Integer) extras.get(NOTIF_ID);
							idParsed = true;
						} else {
							try {
								// getString returns null for a non-string value, and
								// parseInt(null) throws NumberFormatException, so such a value
								// keeps the default id.
								id = Integer.parseInt(extras.getString(NOTIF_ID));
								idParsed = true;
							} catch (NumberFormatException e) {
								Log.i(TAG, "Could not parse " + e);
							}
						}
					}
						// An id that could not be parsed falls to the else branch. It is then
						// stored raw if its type is supported, so "abc" is kept as a string.
						try {
							if(idParsed){
								json.put(key, id);
							} else {
								Object dataObject = extras.get(key);
								// Values of any other type are skipped silently and do not appear
								// in the JSON.
								if(dataObject instanceof String ||
										dataObject instanceof Boolean ||
										dataObject instanceof Integer ||
										dataObject instanceof Long ||
										dataObject instanceof Double ||
										dataObject instanceof JSONObject ||
										dataObject instanceof JSONArray){
									json.put(key, dataObject);
								}
							}


						} catch (JSONException e) {
							Log.e(TAG, key + " failed to insert into json object.");
						} catch (ClassCastException e){
							Log.e(TAG, key + " could not be coverted to string to add to JSON.");
						}
				}
				// The JSON is sent even when no key was kept. For example, title "T", message "Hi"
				// and id 7 give {"title":"T","message":"Hi","notificationId":7}, with key order
				// not fixed.
				UnityPlayer.UnitySendMessage("KIClientPN", "HandleNotification", json.toString());
			} else {
				Log.i(TAG, "No Push notification data");
			}

			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Also runs when there are no extras, which cancels notification 1. For broadcasts
			// from a running activity, this removes the notification HandleNotification has just
			// posted.
			mNotifyManager.cancel(id);
		} else {
			Log.i(TAG, "No Current Intent");
		}
	}

	public void ScheduleLocalNotification(String title, String message, int secs_till_fire, int notif_id, String customData) {
		// A delay of zero or less schedules nothing.
		if(secs_till_fire > 0) {
			//Set up System Alarm
			AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

			//Create data values
			Bundle data = new Bundle();
			data.putString("title", title);
			data.putString("message", message);
			if (customData != null && customData.length() > 0) {
				data.putString(ADDITIONAL_DATA_ID, customData);
			}

			// Stored as an int. GcmIntentService converts it to text such as "5", and
			// HandleNotification parses it back.
			data.putInt(NOTIF_ID, notif_id);

			//add data to Intent
			Intent intent = new Intent(UnityPlayer.currentActivity, GcmBroadcastReceiver.class);
			intent.putExtras(data);

			//Set Pending Intent
			PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			//Set Calendar time
			Calendar cal = Calendar.getInstance();
			// The delay is added to wall-clock time, so 3600 fires one hour from now. RTC_WAKEUP
			// wakes the device to deliver it.
			cal.add(Calendar.SECOND, secs_till_fire);

			//Set Alarm
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
	}

	/**
	 * Expects extras with string values, as GcmIntentService builds them. The title and message
	 * may be null.
	 */
	public void HandleNotification(Context context, Bundle extras)
	{
		String title = extras.getString("title");
		String custom_notification_body = extras.getString("message");

		int id = 1;
		if(extras.containsKey(NOTIF_ID)) {
			// A non-string value reads as null here, parsing then fails, and the id stays 1.
			String notifString = extras.getString(NOTIF_ID);
			try{
				id = Integer.parseInt(notifString);
			} catch (NumberFormatException e){
				Log.i(TAG, "Could not parse " + e);
			}
		}

		String dataBlob = null;
		if(extras.containsKey(ADDITIONAL_DATA_ID)){
			dataBlob = extras.getString(ADDITIONAL_DATA_ID);
		}

		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, ZaltaBexActivity.class);
		// Opens the tap in the existing ZaltaBexActivity when it is on top of the task instead of
		// starting another instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtras(extras);

		// Using the id as request code keeps a separate launch intent for each notification id,
		// updated with the newest notification's data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Resources resources = context.getResources();
		// getIdentifier returns 0 when no resource with that name exists, and the check below uses
		// this to fall back to app_icon.
		int smallIconId = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			smallIconId = resources.getIdentifier("game_notification_icon", "drawable", context.getPackageName());
		}

        if (smallIconId == 0)
		{
			// need to use the app icon instead on older versions of android (or when no notification icon or specified)
			smallIconId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
		}

		//Create Notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setSmallIcon(smallIconId)
				.setChannelId(CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(custom_notification_body);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The color is optional, and a result of 0 leaves the default color in place.
			int notificationColorId = resources.getIdentifier("game_notification_background_color", "color", context.getPackageName());

			if (notificationColorId != 0)
			{
				mBuilder.setColor(resources.getColor(notificationColorId));
			}
		}

		mBuilder.setContentIntent(contentIntent);

		// Posting with an id already showing replaces that notification.
		mNotifyManager.notify(id, mBuilder.build());
		// Restricted to this package and guarded by the permission, this reaches the receiver
		// registered in OnResume. It carries the id as an int, so CheckForPushNotifications takes
		// its Integer branch.
		Intent updateScreenIntent = new Intent();
        updateScreenIntent.setAction("com.zaltabex.pushnotification.ON_MESSAGE");
        updateScreenIntent.setPackage(context.getPackageName());
        updateScreenIntent.addCategory("com.zaltabex.pushnotification.RunningNotify");
        updateScreenIntent.putExtra("message", custom_notification_body);
        updateScreenIntent.putExtra("title", title);
		if (dataBlob != null && dataBlob.length() > 0) {
			updateScreenIntent.putExtra(ADDITIONAL_DATA_ID, dataBlob);
		}
        updateScreenIntent.putExtra(NOTIF_ID, id);
        context.sendBroadcast(updateScreenIntent, Manifest.permission.C2D_MESSAGE);
	}

	/**
	 * registrationId must not be null because isEmpty is called on it. An empty id is logged as a
	 * failure but still sent to Unity.
	 */
	public void SendRegister(String registrationId) {
		if(registrationId.isEmpty()) {
			Log.i(TAG, "ERROR: Failed to retrieve Registration Id");
		} else {
			Log.i(TAG, "STATUS: Successfully retrieved Registration Id");
		}

		UnityPlayer.UnitySendMessage("KIClientPN", "PushNotificationRegistered", registrationId);
	}

	public void SendUnregister(String registrationId) {
		// A non-empty id is logged as a failed unregister, and an empty id as success.
		if(!registrationId.isEmpty()) {
			Log.i(TAG, "ERROR: Failed to Unregister");
		} else {
			Log.i(TAG, "STATUS: Successfully Unregistered: " + registrationId);
		}

		UnityPlayer.UnitySendMessage("KIClientPN", "PushNotificationUnregistered", registrationId);
	}

	/**
	 * Chooses Amazon Device Messaging whenever its class can be loaded; otherwise it falls back to
	 * Cloud Messaging with the given sender id.
	 */
	private IPush CreatePushInterface(Activity currentActivity, String p_gcmSenderId){
		IPush pushInterface = null;
		try{
			// Use Amazon Device Messaging when its library is present
			Class.forName("com.amazon.device.messaging.ADM");
			pushInterface = new ADMPush(currentActivity);
			Log.i(TAG, "STATUS: Created Amazon Device Messaging system");
		} catch (ClassNotFoundException e){
			pushInterface = new GCMPush(currentActivity, p_gcmSenderId);
			Log.i(TAG, "STATUS: Created Google Cloud Messaging system");
		}

		return pushInterface;
	}

	/**
	 * Forwards each matching broadcast to CheckForPushNotifications, which sends the data to Unity
	 * and cancels the posted notification.
	 */
	private BroadcastReceiver CreateBroadcastReceiver(){

		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent != null){
					CheckForPushNotifications(context, intent);
				}
			}
		};
	}
}
