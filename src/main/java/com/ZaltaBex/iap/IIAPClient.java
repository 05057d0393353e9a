/*
 * Declares the store operations InAppPurchasing drives; apart from GetStoreId, results come back
 * through listener arguments rather than return values.
 */
package com.ZaltaBex.iap;

/** A store's billing client, as InAppPurchasing drives it. */
public interface IIAPClient
{
	void Start(StartListener fListener);
	void Stop();
	void OnPause();
	void OnResume(StartListener fListener);
	String GetStoreId();
	void GetPendingPurchases(PendingPurchasesListener fListener);
	void GetCatalog(String[] fSkuList, CatalogListener fListener);
	void InitiatePurchase(String itemSku, PurchaseType purchaseType, String payload, PurchaseListener fListener);
	/**
	 * fToken is the purchaseToken member of the purchase data a PurchaseListener received.
	 */
	void FulfillPurchase(String fToken, FulfillmentListener fListener);
}
