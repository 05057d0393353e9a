/*
 * Forwards the game's purchasing calls to one store client through a single instance, created when
 * the class loads, that holds the Unity player's current activity. Start creates the client on
 * first use, choosing AmazonIAPClient when OS.InstalledFromAmazon reports true and GoogleIAPClient
 * otherwise. Every other call is silently dropped while no client exists. Stop clears the client,
 * so the next Start builds a new one.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.util.Log;

import com.ZaltaBex.player.OS;
import com.unity3d.player.UnityPlayer;

public class InAppPurchasing 
{
	private static final String TAG = "InAppPurchasing";
	/**
	 * Built when the class loads, so UnityPlayer.currentActivity must already be set by then.
	 */
	private static InAppPurchasing instance = new InAppPurchasing();
	private IIAPClient mIAPClient;
	private final Activity mActivity;

	private InAppPurchasing()
	{
		mActivity = UnityPlayer.currentActivity;
	}
	
	public static InAppPurchasing Instance()
	{
		Log.i(TAG,"Android getInstance");
		return instance;
	}
	
	public void SetSideload(String fSideload)
	{
		Log.i(TAG,"Set Sideload - " + fSideload);
		// Any value other than exactly "Amazon" clears the flag.
		if (fSideload.equals("Amazon"))
		{
			OS.forceAmazonStore = true;
		}
		else
		{
			OS.forceAmazonStore = false;
		}
	}

	public void Start(StartListener fListener)
	{
		if (mIAPClient == null)
			CreateClient();

		if (mIAPClient != null)
			mIAPClient.Start(fListener);
	}

	public void Stop()
	{
		if (mIAPClient != null)
		{
			mIAPClient.Stop();
			mIAPClient = null;
		}
	}

	public void OnPause()
	{
		if (mIAPClient != null)
			mIAPClient.OnPause();
	}

	public void OnResume(StartListener fListener)
	{
		if (mIAPClient != null)
			mIAPClient.OnResume(fListener);
	}

	public void GetPendingPurchases(PendingPurchasesListener fListener)
	{
		if (mIAPClient != null)
			mIAPClient.GetPendingPurchases(fListener);
	}

	public void GetCatalog(String[] fSkuList, CatalogListener fListener)
	{
		if (mIAPClient != null)
		{
			Log.i(TAG,"Android-GetCatalog...");
			mIAPClient.GetCatalog(fSkuList, fListener);
		}
	}

	public void InitiatePurchase(String fItemSku, String fPurchaseType, String fPayload, PurchaseListener fListener)
	{
		if (mIAPClient != null)
		{
			// valueOf needs the exact PurchaseType constant name and throws
			// IllegalArgumentException otherwise.
			mIAPClient.InitiatePurchase(fItemSku, PurchaseType.valueOf(fPurchaseType), fPayload, fListener);
		}
	}

	public void FulfillPurchase(String fToken, FulfillmentListener fListener)
	{
		if (mIAPClient != null)
			mIAPClient.FulfillPurchase(fToken, fListener);
	}

	public String GetStoreId()
	{
		if (mIAPClient != null)
			return mIAPClient.GetStoreId();
		else
			return "None";
	}

	private void CreateClient()
	{
		Log.i(TAG,"Creating Store Client...");
		if (OS.InstalledFromAmazon())
		{
			Log.i(TAG,"Creating Amazon Store...");
			mIAPClient = new AmazonIAPClient(mActivity);
		}
		else
		{
			Log.i(TAG,"Creating Google Store...");
			mIAPClient = new GoogleIAPClient(mActivity);
		}
	}
	
	public static final boolean TEST = false;
	
	 // Billing responses
	public static final int SUCCESS = 0;
	public static final int ALREADY_PURCHASED = 1;
	public static final int USER_CANCELLED = 2;
	public static final int BAD_RESPONSE = 3;
	public static final int UNAVAILABLE = 4;
	public static final int FAILED = 5;
	public static final int NOT_SUPPORTED = 6;
	
	/**
	 * Negative codes come from the client side: OFFLINE from service-unavailable, and the rest
	 * from exceptions, unexpected results and launch failures.
	 */
	public final static int OFFLINE = -1;
	public final static int REMOTE_EXCEPTION = -1001;
	public final static int UNKNOWN_RESPONSE = -1006;
	public final static int UNKNOWN_ERROR = -1008;
    public final static int SEND_INTENT_FAILED = -1004;
}
