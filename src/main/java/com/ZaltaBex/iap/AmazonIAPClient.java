/*
 * Connects the game's purchases to the Amazon Appstore through PurchasingService. Each request
 * method sends a request and stores its listener under the returned RequestId, and the matching
 * PurchasingListener callback removes that listener and answers it. Start has to come first: it
 * registers this object to receive the responses and fetches user data, whose marketplace later
 * serves as the catalog's currency. The status of every response becomes an InAppPurchasing code
 * through one name-based mapping. Purchases come back as Google-shaped JSON whose purchaseToken is
 * the receipt id, which FulfillPurchase takes back.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AmazonIAPClient implements IIAPClient, PurchasingListener
{
	private static final String TAG = "AmazonIAP";
	private final Activity mActivity;
	/**
	 * Marketplace of the signed-in user, set by each successful user-data response; it stays empty
	 * until then, so a catalog answered before Start succeeds carries an empty currency.
	 */
	private String mMarketplace = "";

	// Each request's answer goes to the listener given with that request, keyed by its RequestId.
	private final Map<String, Object> m_pendingRequests = Collections.synchronizedMap(new HashMap<String, Object>());

	public AmazonIAPClient(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void Start(StartListener fListener)
	{
		// Registration comes before the request so that the user-data response reaches
		// onUserDataResponse.
		PurchasingService.registerListener(mActivity.getApplicationContext(), this);
		track(PurchasingService.getUserData(), fListener);
	}

	@Override
	public void Stop()
	{
		// Responses arriving after this find no listener and are dropped, except that a user-data
		// response still updates the marketplace.
		m_pendingRequests.clear();
	}

	@Override
	public void OnPause()
	{
		// Does nothing
	}

	@Override
	public void OnResume(StartListener fListener)
	{
		// The user may have changed while paused, so user data is fetched again.
		Start(fListener);
	}

	@Override
	public String GetStoreId()
	{
		return "AMAZON";
	}

	@Override
	public void GetPendingPurchases(PendingPurchasesListener fListener)
	{
		// true asks for all receipts from the beginning; later pages of the same answer are
		// requested with false in onPurchaseUpdatesResponse.
		track(PurchasingService.getPurchaseUpdates(true), fListener);
	}

	@Override
	public void GetCatalog(String[] fSkuList, CatalogListener fListener)
	{
		// The set drops duplicate SKUs before the request goes out.
		track(PurchasingService.getProductData(new HashSet<String>(Arrays.asList(fSkuList))), fListener);
	}

	@Override
	public void InitiatePurchase(String itemSku, PurchaseType purchaseType, String payload, PurchaseListener fListener)
	{
		track(PurchasingService.purchase(itemSku), fListener);
	}

	@Override
	public void FulfillPurchase(String fToken, FulfillmentListener fListener)
	{
		// The token is the receipt id; the Appstore gives no answer to a fulfilment notice.
		PurchasingService.notifyFulfillment(fToken, FulfillmentResult.FULFILLED);
		// A null listener is allowed; the fulfilment notice is still sent.
		if (fListener != null)
			fListener.onOrderFilled(InAppPurchasing.SUCCESS);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		// The listener is removed rather than read, so each one answers once and the map does not
		// grow with finished requests.
		StartListener listener = (StartListener)m_pendingRequests.remove(response.getRequestId().toString());
		int result = requestStatusToIAPResultCode(response.getRequestStatus());
		if (result == InAppPurchasing.SUCCESS)
			mMarketplace = response.getUserData().getMarketplace();
		// A request sent with a null listener was never tracked, so here only the marketplace is
		// kept.
		if (listener != null)
			listener.onStartFinished(result);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		CatalogListener listener = (CatalogListener)m_pendingRequests.remove(response.getRequestId().toString());
		int result = requestStatusToIAPResultCode(response.getRequestStatus());
		// On failure the list stays empty and the game receives "[]" with the failure code.
		ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();
		// Only products the Appstore knows appear in the product data, so unknown SKUs are simply
		// absent from the JSON.
		if (result == InAppPurchasing.SUCCESS)
		{
			// As with Google, the description carries the product type; the currency is the
			// user's marketplace, as the Appstore gives no currency code.
			for (Product product : response.getProductData().values())
				items.add(new CatalogItem(product.getSku(), product.getPrice(), mMarketplace, product.getProductType().toString()));
		}
		// Only @Expose fields are written, so each entry has exactly CatalogItem's four fields,
		// e.g. gems_100, $0.99, US, CONSUMABLE in the test.
		if (listener != null)
			listener.onCatalogList(result, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(items));
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		PurchaseListener listener = (PurchaseListener)m_pendingRequests.remove(response.getRequestId().toString());
		int result = requestStatusToIAPResultCode(response.getRequestStatus());
		if (listener == null)
			return;
		if (result == InAppPurchasing.SUCCESS)
		{
			Receipt receipt = response.getReceipt();
			// This client passes "" as every signature.
			listener.onPurchased(result, receipt.getSku(), purchaseData(receipt, response.getUserData()), "");
		}
		else
		{
			Log.d(TAG, "Purchase failed: " + response.getRequestStatus());
			// Failure gives an empty SKU and empty data, so the game cannot take it for a
			// purchase; an unpaid purchase in the test reports FAILED here.
			listener.onPurchased(result, "", "", "");
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		PendingPurchasesListener listener = (PendingPurchasesListener)m_pendingRequests.remove(response.getRequestId().toString());
		// Without a listener, no further pages are requested.
		if (listener == null)
			return;
		int result = requestStatusToIAPResultCode(response.getRequestStatus());
		if (result == InAppPurchasing.SUCCESS)
		{
			for (Receipt receipt : response.getReceipts())
				listener.onPurchased(result, receipt.getSku(), purchaseData(receipt, response.getUserData()), "");

			// More receipts wait on further pages; onFinished comes after the last one.
			if (response.hasMore())
			{
				// false continues from where the previous page ended; the same listener is tracked
				// again under the new RequestId, so two pages of receipts give onPurchased for
				// each receipt, then one onFinished.
				track(PurchasingService.getPurchaseUpdates(false), listener);
				return;
			}
		}
		// Reached on the last page and also on failure, so a tracked listener always ends with
		// onFinished.
		listener.onFinished();
	}

	private void track(RequestId requestId, Object fListener)
	{
		// Untracked requests are still sent; their responses find no listener.
		if (fListener != null)
			m_pendingRequests.put(requestId.toString(), fListener);
	}

	/** The purchase as JSON in the shape of Google's purchase data: the receipt id is the token. */
	private String purchaseData(Receipt receipt, UserData user)
	{
		JsonObject data = new JsonObject();
		data.addProperty("productId", receipt.getSku());
		data.addProperty("purchaseToken", receipt.getReceiptId());
		// A missing user gives an empty userId instead of a null member.
		data.addProperty("userId", user == null ? "" : user.getUserId());
		return data.toString();
	}

	/** Maps the Appstore's request statuses, which each response names alike, to InAppPurchasing codes. */
	private int requestStatusToIAPResultCode(Enum<?> status)
	{
		// Matched by name because each response type has its own RequestStatus enum; e.g.
		// PurchaseResponse's ALREADY_PURCHASED maps to InAppPurchasing.ALREADY_PURCHASED, while
		// FAILED or any unlisted name maps to FAILED.
		switch (status.name())
		{
			case "SUCCESSFUL":
				return InAppPurchasing.SUCCESS;
			case "ALREADY_PURCHASED":
				return InAppPurchasing.ALREADY_PURCHASED;
			case "INVALID_SKU":
				return InAppPurchasing.UNAVAILABLE;
			case "NOT_SUPPORTED":
				return InAppPurchasing.NOT_SUPPORTED;
			default:
				return InAppPurchasing.FAILED;
		}
	}
}
