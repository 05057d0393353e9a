package com.ZaltaBex.pushnotification;

import static com.ZaltaBex.player.GameLaunch.deliver;
import static com.ZaltaBex.player.GameLaunch.nextMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ZaltaBex.player.GameLaunch;
import com.ZaltaBex.player.ZaltaBexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On an Amazon device: run with the ADM stand-in's classes present. */
@RunWith(RobolectricTestRunner.class)
public class ADMPushTest
{
	@Test
	public void registersThroughAdmAndUnregisters() throws Exception
	{
		GameLaunch.start();
		PushNotification.getInstance().Start("unused-sender");
		deliver(null);
		String id = nextMessage("PushNotificationRegistered");
		assertTrue(id, id.startsWith("amzn1.adm-registration.com.ZaltaBex.SHO2."));
		PushNotification.getInstance().Start("unused-sender");
		// This second Start is read with no deliver step, so an existing registration is expected
		// to be reported at once with the same id.
		assertEquals(id, nextMessage("PushNotificationRegistered"));
		PushNotification.getInstance().Stop();
		deliver(null);
		// Unregistration reports an empty string, not the old id.
		assertEquals("", nextMessage("PushNotificationUnregistered"));
	}

	@Test
	public void admMessagePostsNotification() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		// ADM extras use plain keys, unlike the data.-prefixed GCM ones, and the string
		// notificationId "4" becomes notification id 4.
		deliver(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(activity.getPackageName())
				.addCategory(activity.getPackageName()).putExtra("title", "Hi").putExtra("message", "There").putExtra("notificationId", "4"));
		Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(4);
		assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("There", posted.extras.getString(Notification.EXTRA_TEXT));
	}
}
