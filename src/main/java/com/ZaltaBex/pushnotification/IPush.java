package com.ZaltaBex.pushnotification;

/** A push messaging system; it reports through PushNotification's SendRegister and SendUnregister. */
public interface IPush
{
	/** The stored registration id, or null when not registered. */
	String getRegistrationId();
	/**
	 * The result arrives later through SendRegister, with "" when registering failed.
	 */
	void startRegister();
	void startUnregister();
}
