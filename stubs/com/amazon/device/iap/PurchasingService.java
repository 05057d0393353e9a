/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

/** Hands each request to the Appstore stand-in, which answers the registered listener. */
public final class PurchasingService
{
	static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		// The context is ignored here; the real service needs it to reach the Appstore.
		listener = purchasingListener;
	}

	public static RequestId getUserData()
	{
		return Appstore.installed.getUserData(new RequestId());
	}

	public static RequestId getProductData(Set<String> skus)
	{
		return Appstore.installed.getProductData(new RequestId(), skus);
	}

	public static RequestId purchase(String sku)
	{
		return Appstore.installed.purchase(new RequestId(), sku);
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		return Appstore.installed.getPurchaseUpdates(new RequestId(), reset);
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		Appstore.installed.notifyFulfillment(receiptId, result);
	}
}
