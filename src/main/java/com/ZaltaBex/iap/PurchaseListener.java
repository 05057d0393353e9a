package com.ZaltaBex.iap;

/** Implemented by the game's scripts. */
public interface PurchaseListener
{
	/**
	 * On failure sku, purchaseData and signature are all empty strings.
	 */
	void onPurchased(int result, String sku, String purchaseData, String signature);
}
