/*
 * Plain stand-in for the Play Store's billing service (its IInAppBillingService binder) and its
 * purchase screen. It serves only the products that its caller registered, as the Play Console
 * would; the purchase screen answers unpaid unless the caller approved the purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: { sku, type, purchase data, signature }. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String[] mPendingBuy;
	private boolean mApproveNext = false;

	public PlayStoreBillingService(Context context) throws GeneralSecurityException
	{
		mContext = context;
		// A fresh RSA key per instance signs purchases here, so the signatures do not verify
		// against the app's public key from the Play Console, unlike the Play Store, which signs
		// with that key.
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Registers a product, as the Play Console would; type is "inapp" or "subs". */
	public synchronized void addProduct(String sku, String type, String price, String currencyCode) throws JSONException
	{
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", type)
				.put("price", price).put("price_currency_code", currencyCode));
	}

	/** The user pays for the next purchase that the purchase screen shows. */
	public synchronized void approveNextPurchase()
	{
		mApproveNext = true;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			JSONObject product = mProducts.get(sku);
			if (product != null && type.equals(product.optString("type")))
				details.add(product.toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		JSONObject product = mProducts.get(sku);
		if (product == null || !type.equals(product.optString("type")))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		for (String[] owned : mOwned.values())
		{
			if (owned[0].equals(sku))
			{
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return answer;
			}
		}
		mPendingBuy = new String[] { packageName, sku, type, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The purchase screen that BUY_INTENT opens, for the last buy asked for: puts its answer in
	 * data and returns its activity result code. Unpaid (RESULT_CANCELED) unless approved.
	 */
	public synchronized int showPurchaseScreen(Intent data) throws JSONException, GeneralSecurityException
	{
		String[] buy = mPendingBuy;
		mPendingBuy = null;
		if (buy == null || !mApproveNext)
		{
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		mApproveNext = false;
		String token = UUID.randomUUID().toString();
		// This purchase JSON has no orderId or purchaseState, unlike the Play Store's purchase
		// data, which includes both.
		String purchaseData = new JSONObject().put("packageName", buy[0]).put("productId", buy[1])
				.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", buy[3])
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(purchaseData.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(token, new String[] { buy[1], buy[2], purchaseData, signature });
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}

	/**
	 * The continuation token is ignored: every owned purchase of the type comes back in one
	 * bundle, never with the INAPP_CONTINUATION_TOKEN that the Play Store can add for paging.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values())
		{
			if (owned[1].equals(type))
			{
				skus.add(owned[0]);
				data.add(owned[2]);
				signatures.add(owned[3]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
