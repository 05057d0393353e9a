package com.ZaltaBex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.ZaltaBex.iap.InAppPurchasing;
import com.ZaltaBex.pushnotification.PushNotification;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Launches the game as Android would in a fresh process, and reads what it sends the game. */
public class GameLaunch
{
	/**
	 * This holds the controller of the most recently launched activity.
	 */
	public static ActivityController<ZaltaBexActivity> controller;

	public static ZaltaBexActivity start() throws Exception
	{
		// Messages from earlier tests are cleared, so nextMessage sees only this test's messages.
		UnityPlayer.messages.clear();
		// setup takes the activity through create, start and resume, as a launch does.
		controller = Robolectric.buildActivity(ZaltaBexActivity.class).setup();
		ZaltaBexActivity activity = controller.get();
		// Robolectric keeps the plug-in's statics across tests: start them as a new process would.
		OS.forceAmazonStore = false;
		ReflectionHelpers.setStaticField(InAppPurchasing.class, "instance", ReflectionHelpers.callConstructor(InAppPurchasing.class));
		ReflectionHelpers.setStaticField(PushNotification.class, "instance", null);
		ReflectionHelpers.setStaticField(PushNotification.class, "m_channelCreated", false);
		return activity;
	}

	/** The Play Store installed: its billing service resolves and binds to billing. */
	public static void installPlayStore(Activity activity, IBinder billing)
	{
		// This intent must equal the one the billing client binds with, or the billing binder is
		// never handed over.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, billing);
	}

	/** Android delivers the broadcast, if any, then runs the services that were started. */
	public static void deliver(Intent broadcast) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		if (broadcast != null)
			app.sendBroadcast(broadcast);
		// Running the looper delivers the broadcast; receivers may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work;
		// Services started while others run are also run, until none is left.
		while ((work = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> service = Class.forName(work.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, work).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next answer in queue, running the main looper while it waits. */
	public static <T> T next(BlockingQueue<T> queue) throws InterruptedException
	{
		T answer = null;
		// The loop makes up to 100 tries of 50 ms each, about five seconds, before failing with
		// "no answer".
		for (int i = 0; i < 100 && answer == null; i++)
		{
			// The looper runs on each try so that callbacks posted to the main thread can add
			// their answers.
			shadowOf(Looper.getMainLooper()).idle();
			answer = queue.poll(50, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no answer", answer);
		return answer;
	}

	/** The text of the next UnitySendMessage, which must call method on KIClientPN. */
	public static String nextMessage(String method) throws InterruptedException
	{
		// A message is [object, method, text].
		String[] message = next(UnityPlayer.messages);
		assertEquals("KIClientPN", message[0]);
		assertEquals(method, message[1]);
		return message[2];
	}
}
