/*
 * Connects the game's purchasing calls to the store's in-app billing service through the
 * IInAppBillingService binder, requesting API version 3 on every call. Start binds the service,
 * and onServiceConnected stores the binder in mService, which every later query, purchase and
 * consume call reads. Catalog, owned-item and consume requests each run on a new background thread
 * and answer through listener callbacks. InitiatePurchase opens the store's buy screen and keeps
 * its listener under a fresh request code until handleResult receives the activity result. Every
 * raw service response code passes through serviceResultCodeToIAPResultCode before listeners see
 * it.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ZaltaBex.player.ActivityResultListener;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleIAPClient implements IIAPClient, ActivityResultListener
{
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; Start must have
	 * connected before any query, purchase or consume call can reach the store.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = true;
	/**
	 * True from the moment Start begins binding until the connection arrives, drops or fails;
	 * OnResume reads it so that it does not bind a second time.
	 */
	private boolean mStarting = false;
	/**
	 * Left null when the constructor receives any other Activity type, because purchase results
	 * are routed through ZaltaBexActivity's listener hooks.
	 */
	private ZaltaBexActivity mActivity;
	/**
	 * Static, so request codes keep rising across all client instances; the first purchase uses
	 * 7777, the next 7778, and so on.
	 */
	private static int msPurchaseRequestCode = 7777;
	
	/**
	 * Maps a purchase request code to the listener that should hear its outcome, from
	 * InitiatePurchase until handleResult; the synchronized wrapper serializes access to it.
	 */
	Map<Integer, PurchaseListener> m_pendingPurchases;
	
	/**
	 * Bundle and Intent keys used to read the billing service's replies and to build its requests.
	 */
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String BUY_INTENT = "BUY_INTENT";
	
	public GoogleIAPClient(Activity activity)
	{
		if (activity instanceof ZaltaBexActivity)
			mActivity = (ZaltaBexActivity)activity;
		else
			logError("Wrong Activity to start client");

		m_pendingPurchases = Collections.synchronizedMap(new HashMap<Integer, PurchaseListener>());
	}
	
	private static final String TAG = "GoogleIAP";
	
	@Override
	public void Start(final StartListener fListener) {
		mStarting = true;
		
		// Binding finishes asynchronously, so a successful start is reported from
		// onServiceConnected once the binder arrives, not when bindService returns.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				GoogleIAPClient.this.mService = null;
				GoogleIAPClient.this.mStarting = false;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				GoogleIAPClient.this.mService = IInAppBillingService.Stub.asInterface(service);
				GoogleIAPClient.this.mStarting = false;
				if (fListener != null)
					fListener.onStartFinished(InAppPurchasing.SUCCESS);
			}
		};
		
		try
		{
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending"); // Only look for market's billing service
			// Checks that some service answers the billing action before binding; an empty list
			// means the store is not installed and the listener gets UNAVAILABLE at once.
			List<ResolveInfo> inAppServiceList = mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
			if (!inAppServiceList.isEmpty()) 
			{
				// When bindService returns false no connection callback will follow, so the
				// failure is reported here; on true the result comes later from the callback.
				if (!mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
				{
					logError("Failed to bind InAppBilling Service");
					mStarting = false;
					if (fListener != null)
						fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
				}
			} 
			else 
			{
				logError("InAppBilling Service NOT available from Intent");
				mStarting = false;
				if (fListener != null)
					fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
			}
		}
		catch(Exception e)
		{
			logError("Exception on Start: " + e.getMessage());
			mStarting = false;
			if (fListener != null)
				fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
		}
	}

	@Override
	public void Stop() 
	{
		// Does nothing before Start has created a connection.
		if (mServiceConn != null)
			mActivity.unbindService(mServiceConn);
	}

	@Override
	public void OnPause() 
	{
		// Does nothing
	}

	@Override
	public void OnResume(StartListener listener) 
	{
		// Binds only when no connection object exists yet; if a bind is in progress or already
		// made, SUCCESS is reported straight away.
		if (!mStarting) 
		{
			if (mServiceConn == null) 
				Start(listener);
			else 
				listener.onStartFinished(InAppPurchasing.SUCCESS);
		} 
		else 
			listener.onStartFinished(InAppPurchasing.SUCCESS);
	}

	@Override
	public String GetStoreId() 
	{
		return "GOOGLE";
	}

	@Override
	public void GetPendingPurchases(final PendingPurchasesListener fListener) 
	{
		// Pages through owned one-time items, passing each reply's continuation token into the
		// next call; for example, a reply with 3 items and a token fires 3 onPurchased calls and
		// then asks again with that token.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if (fListener != null)
				{
					boolean bDone = true;
					String contToken = null;
					do
					{
						Bundle ownedItems = null;
						// Starts as REMOTE_EXCEPTION so a call that throws skips item parsing and
						// ends the loop.
						int response = InAppPurchasing.REMOTE_EXCEPTION;
						try 
						{
							ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", contToken);
							response = serviceResultCodeToIAPResultCode(ownedItems.getInt(RESPONSE_CODE));
						} 
						catch (RemoteException e) 
						{
						}
						catch (Exception eOther)
						{
							logError("Exception on GetPendingPurchases: " + eOther.getMessage());
						}
					
						bDone = true;
						if (response == InAppPurchasing.SUCCESS)
						{
						    ArrayList<String> ownedSkus = ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
						    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
						    ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
						    contToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
					    
						    // The three lists are parallel, so index i in each describes the same
						    // purchase.
						    for (int i = 0; i < purchaseDataList.size(); ++i) 
						    {
						    	String purchaseData = purchaseDataList.get(i);
						    	String sku = ownedSkus.get(i);
						    	String signature = signatureList.get(i);
					    	
						    	if (fListener != null) 
						    	{
						    		fListener.onPurchased(response, sku, purchaseData, signature);
						    	}
						    }
					    
						    // A non-empty token means the service holds more pages, so the loop
						    // runs again.
						    if (!TextUtils.isEmpty(contToken))
						    	bDone = false;
						}
						logDebug("End Continuation Loop");
					}
					while(bDone == false);
				
					logDebug("Sending Finish");
					// onFinished is sent both after the last page and after a failed call.
					if (fListener != null)
					{
						logDebug("Listener.onFinished");
						fListener.onFinished();
					}
					else
					{
						logError("No Listener");
					}
				}
			}
		}).start();
	}

	@Override
	public void GetCatalog(final String[] fSkuList, final CatalogListener fListener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				List<String> skus = Arrays.asList(fSkuList);
				int response = InAppPurchasing.SUCCESS;
				// The SKU list is sent in chunks of 20; 45 SKUs become requests for indices 0-20,
				// 20-40 and 40-45.
				final int CHUNK_SIZE = 20;
				ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();
			   
				Bundle skuDetails = null;
				Bundle querySkus = new Bundle();
				
				for (int i = 0; i < skus.size(); i += CHUNK_SIZE)
				{
					int endIdx = 0;
					// Clamps the last chunk to the list end so subList stays in range.
					if ( (i + CHUNK_SIZE) > skus.size() )
						endIdx = skus.size();
					else
						endIdx = i + CHUNK_SIZE;
					
					logDebug("Getting items " + Integer.toString(i) + " - " + Integer.toString(endIdx));
					
					List<String> subskuList = skus.subList(i, endIdx);
					ArrayList<String> chunkList = new ArrayList<String>();
					chunkList.addAll(subskuList);
					// The same query bundle is reused, and ITEM_ID_LIST is overwritten with each
					// chunk.
					querySkus.putStringArrayList(ITEM_ID_LIST, chunkList);
            
					try
					{
						skuDetails = mService.getSkuDetails(3, mActivity.getPackageName(), "inapp", querySkus);
					}
					catch(RemoteException e)
					{
						response = InAppPurchasing.REMOTE_EXCEPTION;
					}
					catch(Exception eOther)
					{
						skuDetails = null;
						logError("Exception on GetCatalog: " + eOther.getMessage());
						response = InAppPurchasing.REMOTE_EXCEPTION;
					}
        
					// Once response is no longer SUCCESS it stays that way, and replies for later
					// chunks are not parsed.
					if (response == InAppPurchasing.SUCCESS) 
					{
						// A reply without DETAILS_LIST ends the loop: a reported error code is
						// mapped, and a claimed success becomes BAD_RESPONSE; items from earlier
						// chunks are kept.
						if (!skuDetails.containsKey(DETAILS_LIST)) 
						{
							response = skuDetails.getInt(RESPONSE_CODE);
							response = serviceResultCodeToIAPResultCode(response);
							if (response == InAppPurchasing.SUCCESS) 
							{
								logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
								response = InAppPurchasing.BAD_RESPONSE;
								break;
							} 
							else 
							{
								logDebug("getSkuDetails() failed: " + response);
								break;
							}
						}
          
						ArrayList<String> detailsList = skuDetails.getStringArrayList(DETAILS_LIST);
						JsonParser jsonParser = new JsonParser();
						for(String detailsItem : detailsList)
						{
						// Each detail string is a JSON object whose productId, price,
						// price_currency_code and type fields fill one CatalogItem.
						JsonObject root = (JsonObject)jsonParser.parse(detailsItem);
							String itemName = IAPUtils.getJsonString(root, "productId");
							String price = IAPUtils.getJsonString(root, "price");
							String currencyType = IAPUtils.getJsonString(root, "price_currency_code");
							String description = IAPUtils.getJsonString(root, "type");
							CatalogItem catalogItem = new CatalogItem(itemName, price, currencyType, description);
							
							items.add(catalogItem);
						}
					}
				}
      
				logDebug("Sending Response");
				if (fListener != null)
				{
					// Only fields marked @Expose are serialized, so CatalogItem's annotations
					// decide the JSON the listener receives together with the response code.
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					String jsonItemList = gson.toJson(items);
					logDebug("calling onCatalogList");
					fListener.onCatalogList(response, jsonItemList);
				}
			}
		}).start();
	}
 
	@Override
	public void InitiatePurchase(String itemSku, PurchaseType purchaseType, String payload, PurchaseListener fListener)
	{
		Bundle buyIntentBundle = null;
		int response = InAppPurchasing.REMOTE_EXCEPTION;
		// Any PurchaseType other than Subscription is requested as a one-time "inapp" item.
		String itemType = (purchaseType == PurchaseType.Subscription) ? "subs" : "inapp";
	
		try 
		{
			buyIntentBundle = mService.getBuyIntent(3, mActivity.getPackageName(), itemSku, itemType, payload);
			response = InAppPurchasing.SUCCESS;
		}
		catch(RemoteException e)
		{
			response = InAppPurchasing.REMOTE_EXCEPTION;
			// On a failed call the listener is told here, and because response stays non-SUCCESS
			// the rest of the method is skipped.
			if (fListener != null)
				fListener.onPurchased(response, "", "", "");
		}
		catch(Exception e)
		{
			logError("Exception on InitiatePurchase getBuyIntent: " + e.getMessage());
			response = InAppPurchasing.REMOTE_EXCEPTION;
			if (fListener != null)
				fListener.onPurchased(response, "", "", "");
		}

		if(response == InAppPurchasing.SUCCESS)
		{
			int code = buyIntentBundle.getInt(RESPONSE_CODE);
			// The raw service code is compared first and mapped only on the failure path.
			if (code == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				// The request code is reserved and the listener stored before launching, so
				// handleResult can find it when the result returns.
				final int ID = msPurchaseRequestCode;
				msPurchaseRequestCode += 1;
				m_pendingPurchases.put(ID, fListener);
				mActivity.AddActivityListener(ID, this);
				try
				{
					// Opens the store's buy screen; the outcome arrives later in handleResult
					// through the activity.
					mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), ID,
							new Intent(), 0, 0, 0);
				}
				catch(IntentSender.SendIntentException e)
				{
					if (fListener != null)
						fListener.onPurchased(InAppPurchasing.SEND_INTENT_FAILED, "", "", "");
				}
				catch(Exception eOther)
				{
					logError("Exception on InitiatePurchase startIntentSenderForResult: " + eOther.getMessage());
					if (fListener != null)
						fListener.onPurchased(InAppPurchasing.REMOTE_EXCEPTION, "", "", "");
				}
			} 
			else 
			{         
				int iapCode = serviceResultCodeToIAPResultCode(code);
				logDebug("Failed to get Buy Intent with response code: " + code + " and InAppPurchasing code: " + iapCode);
				if (fListener != null)
					fListener.onPurchased(iapCode, "", "", "");
			}
	    }  
	}

	@Override
	public void FulfillPurchase(final String fToken, final FulfillmentListener fListener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Consumes the purchase identified by the token and reports the mapped service
				// code; a thrown RemoteException leaves REMOTE_EXCEPTION.
				int response = InAppPurchasing.REMOTE_EXCEPTION;
				try 
				{
					int consumeResponse = mService.consumePurchase(3, mActivity.getPackageName(), fToken);
					response = serviceResultCodeToIAPResultCode(consumeResponse);
				} 
				catch (RemoteException e) 
				{
				}
				catch (Exception eOther)
				{
					logError("Exception on FulfillPurchase: " + eOther.getMessage());
					response = InAppPurchasing.REMOTE_EXCEPTION;
				}
				if (fListener != null)
					fListener.onOrderFilled(response);	
			}
		}).start();
	}
	
	/**
	 * Both billing-unavailable and item-unavailable map to UNAVAILABLE, and service-unavailable
	 * maps to OFFLINE; codes without a case (5, 6 and 8) become UNKNOWN_ERROR, while 7 becomes
	 * ALREADY_PURCHASED.
	 */
	private int serviceResultCodeToIAPResultCode(int code) 
	{
		int result = InAppPurchasing.UNKNOWN_ERROR;
		switch(code) 
		{
			case BILLING_RESPONSE_RESULT_OK: 
				result = InAppPurchasing.SUCCESS; 
				break;
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: 
			{
				result = InAppPurchasing.UNAVAILABLE; 
				break;
			}
			case BILLING_RESPONSE_RESULT_USER_CANCELED: 
				result = InAppPurchasing.USER_CANCELLED;
				break;
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: 
			{
				result = InAppPurchasing.UNAVAILABLE; 
				break;
			}
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				result = InAppPurchasing.OFFLINE;
				break;
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				result = InAppPurchasing.ALREADY_PURCHASED;
				break;
			default: 
				result = InAppPurchasing.UNKNOWN_ERROR; 
				break;
		}
		return result; 
	}
	
	@Override
	public void handleResult(int requestCode, int resultCode, Intent data) 
	{
		// Looks up the listener by request code and deregisters this client from the activity for
		// that code before reading the result.
		PurchaseListener fListener = m_pendingPurchases.get(requestCode);
		mActivity.RemoveActivityListener(requestCode);
		if (data == null) 
		{
			logError("Null data in IAB activity result.");
			if (fListener != null)
				fListener.onPurchased(InAppPurchasing.BAD_RESPONSE, "", "", "");
		} 
		else 
		{
			// A missing RESPONSE_CODE extra defaults to OK, so a RESULT_OK activity result alone
			// counts as success when data and signature are present.
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
	        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
	        if(resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) 
	        {
	        	logDebug("Successful resultcode from purchase activity.");
	        	logDebug("Purchase data: " + purchaseData);
	        	logDebug("Data signature: " + dataSignature);
	        	logDebug("Extras: " + data.getExtras());

	        	if (purchaseData == null || dataSignature == null) 
	        	{
	        		logError("BUG: either purchaseData or dataSignature is null.");
	        		logDebug("Extras: " + data.getExtras().toString());
	        		if (fListener != null)
	        			fListener.onPurchased(InAppPurchasing.UNKNOWN_ERROR, "", "", "");
	        		return;
	        	}
	        
	        	JsonParser jsonParser = new JsonParser();
	        	// productId is read from the purchase JSON and passed on with the raw data and
	        	// signature, so the caller can verify the purchase and later fulfill it.
	        	JsonObject root = (JsonObject)jsonParser.parse(purchaseData);
	        	String itemSku = IAPUtils.getJsonString(root, "productId");
	        
	        	if (fListener != null)
	        		fListener.onPurchased(InAppPurchasing.SUCCESS, itemSku, purchaseData, dataSignature);
	        } 
	        else if (resultCode == Activity.RESULT_OK) 
	        {
	        	// result code was OK, but in-app billing response was not OK.
	        	logDebug("Result code was OK but in-app billing response was not OK: " + resultCode);
	        	// The activity finished normally, so the billing code inside the Intent decides
	        	// which error the listener gets.
	        	if (fListener != null)
	        		fListener.onPurchased(serviceResultCodeToIAPResultCode(responseCode), "", "", "");
	        } 
	        else if (resultCode == Activity.RESULT_CANCELED) 
	        {
	        	// user canceled the purchase
	        	logDebug("Purchase canceled - Response: " + Integer.toString(responseCode));
	        	if (fListener != null)
	        		fListener.onPurchased(InAppPurchasing.USER_CANCELLED, "", "", "");
	        } 
	        else 
	        {
	        	// Any result code other than OK or cancelled is reported as UNKNOWN_RESPONSE.
	        	logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + Integer.toString(responseCode));
	        	if (fListener != null)
	        		fListener.onPurchased(InAppPurchasing.UNKNOWN_RESPONSE, "", "", "");
	        }
		}
	}
	
	/**
	 * Debug output depends on mDebugLog, which starts true; errors and warnings are always logged,
	 * with a prefix.
	 */
	void logDebug(String msg) 
	{
		if (mDebugLog)
			Log.d(GoogleIAPClient.TAG, msg);
	}

	void logError(String msg) 
	{
		Log.e(GoogleIAPClient.TAG, "In-app billing error: " + msg);
	}

	void logWarn(String msg) 
	{
		Log.w(GoogleIAPClient.TAG, "In-app billing warning: " + msg);
	}
	
	/**
	 * Raw response codes returned by the billing service; only serviceResultCodeToIAPResultCode
	 * turns them into InAppPurchasing codes.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
}
