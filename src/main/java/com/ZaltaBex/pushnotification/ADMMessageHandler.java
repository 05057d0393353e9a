package com.ZaltaBex.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/** Receives Amazon Device Messaging's registrations and messages and hands them to PushNotification. */
public class ADMMessageHandler extends ADMMessageHandlerBase
{
	/**
	 * Declared in the manifest: hands ADM's broadcasts to the handler. It touches no ADM class, so
	 * it loads on devices without ADM too.
	 */
	public static class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast is copied with its action and extras and retargeted at the handler
			// service.
			context.startService(new Intent(intent).setClass(context, ADMMessageHandler.class));
		}
	}

	public ADMMessageHandler()
	{
		super(ADMMessageHandler.class.getName());
	}

	@Override
	protected void onRegistered(String registrationId)
	{
		PushNotification.getInstance().SendRegister(registrationId);
	}

	@Override
	protected void onUnregistered(String registrationId)
	{
		// "" reports that no id remains stored, whereas GCMPush reports the id still stored when
		// unregistering fails.
		PushNotification.getInstance().SendUnregister("");
	}

	@Override
	protected void onRegistrationError(String errorId)
	{
		// An error is reported as a registration with an empty id, as GCMPush does on failure.
		PushNotification.getInstance().SendRegister("");
	}

	@Override
	protected void onMessage(Intent intent)
	{
		PushNotification.getInstance().HandleNotification(this, intent.getExtras());
	}
}
