/*
 * Plain stand-in for the Amazon Appstore's side of In-App Purchasing (the Appstore is not rebuilt
 * here). It serves only the products that its caller registered, answers purchases unpaid
 * (FAILED) unless the caller approved the next one, and answers every request asynchronously on
 * the main looper, as the real service does.
 */
package com.amazon.device.iap;

import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Appstore
{
	/** Receipts per purchase-updates page. */
	static final int PAGE_SIZE = 10;

	static Appstore installed = new Appstore();

	private final Map<String, Product> mProducts = new HashMap<String, Product>();
	private final Map<String, Receipt> mOwned = new LinkedHashMap<String, Receipt>();
	private UserData mUser = new UserData("amzn1.account." + UUID.randomUUID(), "US");
	private boolean mApproveNext = false;
	private int mUpdatesCursor = 0;

	/** A fresh Appstore with no products, purchases or approvals, and a signed-in user. */
	public static Appstore install()
	{
		installed = new Appstore();
		return installed;
	}

	public synchronized void addProduct(String sku, ProductType type, String price)
	{
		mProducts.put(sku, new Product(sku, type, price));
	}

	public synchronized void approveNextPurchase()
	{
		mApproveNext = true;
	}

	/** No Amazon account on the device: user data requests fail. */
	public synchronized void signOut()
	{
		mUser = null;
	}

	synchronized RequestId getUserData(RequestId id)
	{
		final UserDataResponse response = mUser == null
				? new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)
				: new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, mUser);
		return answer(id, new Runnable() { public void run() { PurchasingService.listener.onUserDataResponse(response); } });
	}

	synchronized RequestId getProductData(RequestId id, Set<String> skus)
	{
		Map<String, Product> found = new HashMap<String, Product>();
		for (String sku : skus)
		{
			if (mProducts.containsKey(sku))
				found.put(sku, mProducts.get(sku));
		}
		// Unknown SKUs are simply left out of the map, and the status is always SUCCESSFUL; the
		// real ProductDataResponse also names such SKUs through getUnavailableSkus, which this
		// stub cannot report.
		final ProductDataResponse response = new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found);
		return answer(id, new Runnable() { public void run() { PurchasingService.listener.onProductDataResponse(response); } });
	}

	synchronized RequestId purchase(RequestId id, String sku)
	{
		// Without approveNextPurchase, every purchase of a known, unowned SKU fails here, whereas
		// the real Appstore shows its purchase dialog to the user.
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		Product product = mProducts.get(sku);
		if (product == null)
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (isOwned(sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (mApproveNext && mUser != null)
		{
			mApproveNext = false;
			receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType());
			mOwned.put(receipt.getReceiptId(), receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(id, status, receipt, mUser);
		return answer(id, new Runnable() { public void run() { PurchasingService.listener.onPurchaseResponse(response); } });
	}

	synchronized RequestId getPurchaseUpdates(RequestId id, boolean reset)
	{
		if (reset)
			mUpdatesCursor = 0;
		List<Receipt> owned = new ArrayList<Receipt>(mOwned.values());
		int end = Math.min(owned.size(), mUpdatesCursor + PAGE_SIZE);
		List<Receipt> page = new ArrayList<Receipt>(owned.subList(Math.min(mUpdatesCursor, end), end));
		mUpdatesCursor = end;
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, mUser, page, end < owned.size());
		return answer(id, new Runnable() { public void run() { PurchasingService.listener.onPurchaseUpdatesResponse(response); } });
	}

	/** A fulfilled consumable is no longer owned; entitlements and subscriptions stay. */
	synchronized void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		Receipt receipt = mOwned.get(receiptId);
		if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE)
			mOwned.remove(receiptId);
	}

	private boolean isOwned(String sku)
	{
		for (Receipt receipt : mOwned.values())
		{
			if (receipt.getSku().equals(sku))
				return true;
		}
		return false;
	}

	private RequestId answer(RequestId id, Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
		return id;
	}
}
