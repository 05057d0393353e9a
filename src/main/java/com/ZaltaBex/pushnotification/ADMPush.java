package com.ZaltaBex.pushnotification;

import android.app.Activity;

import com.amazon.device.messaging.ADM;

/** Push through Amazon Device Messaging; ADMMessageHandler receives what ADM hands back. */
public class ADMPush implements IPush
{
	private final ADM mAdm;

	public ADMPush(Activity activity)
	{
		mAdm = new ADM(activity);
	}

	/**
	 * This returns ADM's own stored id; the results of register and unregister arrive later
	 * through ADMMessageHandler.
	 */
	@Override
	public String getRegistrationId()
	{
		return mAdm.getRegistrationId();
	}

	@Override
	public void startRegister()
	{
		mAdm.startRegister();
	}

	@Override
	public void startUnregister()
	{
		mAdm.startUnregister();
	}
}
