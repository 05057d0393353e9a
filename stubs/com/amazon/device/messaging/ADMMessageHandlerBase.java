/*
 * Plain stand-in for Amazon Device Messaging's message handler base (com.amazon.device.messaging,
 * present only on Amazon devices): the started service hands each ADM intent to the matching
 * callback, then stops itself.
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service
{
	public ADMMessageHandlerBase(String name)
	{
	}

	protected abstract void onMessage(Intent intent);
	protected abstract void onRegistrationError(String errorId);
	protected abstract void onRegistered(String registrationId);
	protected abstract void onUnregistered(String registrationId);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs callbacks on the main thread; the real IntentService-based class uses a worker.
		if (intent != null && ADM.ACTION_RECEIVE.equals(intent.getAction()))
			onMessage(intent);
		else if (intent != null && intent.hasExtra(ADM.EXTRA_ERROR))
			onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
		else if (intent != null && intent.hasExtra(ADM.EXTRA_UNREGISTERED))
			onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
		else if (intent != null)
			onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
