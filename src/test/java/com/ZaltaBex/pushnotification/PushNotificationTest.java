/*
 * Robolectric tests of PushNotification on the GCM path, each starting from a launched game. They
 * drive registration, local notifications scheduled through AlarmManager, and incoming GCM intents
 * built by gcmMessage. Results are checked through the NotificationManager shadow and the messages
 * queued for the game. The last test covers the resume and pause state that decides whether
 * notification data goes straight to the game.
 */
package com.ZaltaBex.pushnotification;

import static com.ZaltaBex.player.GameLaunch.deliver;
import static com.ZaltaBex.player.GameLaunch.nextMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ZaltaBex.player.GameLaunch;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	private ZaltaBexActivity activity;
	private NotificationManager notifications;

	@Before
	public void launch() throws Exception
	{
		activity = GameLaunch.start();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Builds a GCM receive intent for this package with data.-prefixed title, message and id; a
	 * null type leaves message_type out.
	 */
	private Intent gcmMessage(String type, String notificationId)
	{
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
				.addCategory(activity.getPackageName()).putExtra("data.title", "Hi").putExtra("data.message", "There")
				.putExtra("data.notificationId", notificationId);
		return type == null ? message : message.putExtra("message_type", type);
	}

	@Test
	public void registersThroughGcmAndUnregisters() throws Exception
	{
		PushNotification.getInstance().Start("sender-1");
		String id = nextMessage("PushNotificationRegistered");
		// GCM ids are expected to begin with the package and the sender, colon-separated.
		assertTrue(id, id.startsWith("com.ZaltaBex.SHO2:sender-1:"));
		PushNotification.getInstance().Start("sender-1");
		assertEquals(id, nextMessage("PushNotificationRegistered"));
		PushNotification.getInstance().Stop();
		assertEquals("", nextMessage("PushNotificationUnregistered"));
	}

	@Test
	public void localNotificationFiresThroughReceiverAndService() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		PushNotification.getInstance().ScheduleLocalNotification("Title", "Body", 0, 6, "");
		PushNotification.getInstance().ScheduleLocalNotification("Title", "Body", 60, 7, "{\"level\":3}");
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// The zero-delay call is expected to leave no alarm; the 60-second one should fire about
		// 60000 ms from now, within 2 s.
		assertEquals(1, scheduled.size());
		assertEquals(System.currentTimeMillis() + 60000, scheduled.get(0).triggerAtTime, 2000);

		alarms.fireAlarm(scheduled.get(0));
		deliver(null);
		Notification posted = shadowOf(notifications).getNotification(7);
		assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
		// Notifications go to ki_notification_channel with the game_notification_icon drawable as
		// small icon.
		assertEquals("ki_notification_channel", posted.getChannelId());
		assertEquals(activity.getResources().getIdentifier("game_notification_icon", "drawable", activity.getPackageName()),
				posted.getSmallIcon().getResId());

		PushNotification.getInstance().ScheduleLocalNotification("Title", "Body", 60, 8, "");
		PushNotification.getInstance().CancelLocalNotification(8);
		// The expected zero means that neither 8's cancelled alarm nor 7's fired one remains.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void gcmMessagesPostNotifications() throws Exception
	{
		deliver(gcmMessage(null, "5"));
		assertEquals("There", shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TEXT));
		// send_error and deleted_messages are expected to post nothing.
		deliver(gcmMessage("send_error", "8"));
		deliver(gcmMessage("deleted_messages", "9"));
		// A non-numeric id still posts, under id 1, making two notifications in all.
		deliver(gcmMessage("gcm", "not-a-number"));
		assertEquals(2, shadowOf(notifications).size());
		assertEquals("Hi", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void notificationDataReachesTheGameWhileResumed() throws Exception
	{
		deliver(gcmMessage(null, "5").putExtra("data.title", "Old"));
		// This second message with id 5 replaces the first, so the game later sees the title Hi,
		// not Old.
		deliver(gcmMessage(null, "5"));
		// Opening notification 5's content intent and then resuming sends HandleNotification with
		// notificationId as a JSON number (5 boxes to Integer, not the string "5"), and clears
		// notification 5.
		GameLaunch.controller.newIntent(shadowOf(shadowOf(notifications).getNotification(5).contentIntent).getSavedIntent());
		PushNotification.getInstance().OnResume();
		JSONObject data = new JSONObject(nextMessage("HandleNotification"));
		assertEquals(5, data.get("notificationId"));
		assertEquals("Hi", data.get("title"));
		assertNull(shadowOf(notifications).getNotification(5));

		activity.setIntent(null);
		// With the activity still resumed, message 6 goes straight to the game; after OnPause,
		// message 7 sends it nothing.
		deliver(gcmMessage(null, "6"));
		assertEquals(6, new JSONObject(nextMessage("HandleNotification")).get("notificationId"));
		PushNotification.getInstance().OnPause();
		deliver(gcmMessage(null, "7"));
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
