package com.ZaltaBex.iap;

/** Implemented by the game's scripts: onPurchased for each owned item, then onFinished. */
public interface PendingPurchasesListener
{
	void onPurchased(int result, String sku, String purchaseData, String signature);
	/**
	 * The Amazon client calls this once per request, even when the request failed.
	 */
	void onFinished();
}
