package com.ZaltaBex.iap;

/** Implemented by the game's scripts. */
public interface FulfillmentListener
{
	/**
	 * The Amazon client answers SUCCESS at once, because the Appstore sends no reply to a
	 * fulfilment notice.
	 */
	void onOrderFilled(int result);
}
