package com.ZaltaBex.iap;

/** Implemented by the game's scripts; the code is one of InAppPurchasing's results. */
public interface StartListener
{
	/**
	 * OnResume calls this as well, so scripts may get it more than once.
	 */
	void onStartFinished(int result);
}
