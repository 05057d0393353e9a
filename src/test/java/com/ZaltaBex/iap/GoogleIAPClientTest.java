/*
 * Drives InAppPurchasing against the Play Store's billing service, bound through
 * GameLaunch.installPlayStore, through start and lifecycle, catalog, purchase, ownership,
 * consumption and paged owned purchases. The setup creates a PlayStoreBillingService with two
 * products, and each test binds it, or a hand-written IInAppBillingService stub, before Start.
 * Listeners push their arguments as lists into one queue, which GameLaunch.next drains while it
 * runs the main looper. A purchase that needs the purchase screen is answered only after the test
 * feeds the screen's result back through the activity's onActivityResult.
 */
package com.ZaltaBex.iap;

import static com.ZaltaBex.player.GameLaunch.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ZaltaBex.player.GameLaunch;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPClientTest
{
	private ZaltaBexActivity activity;
	private PlayStoreBillingService store;
	private final BlockingQueue<List<Object>> answers = new LinkedBlockingQueue<List<Object>>();

	/**
	 * Queues all four arguments, so tests can check the SKU, data and signature of a purchase.
	 */
	private final PurchaseListener purchases = (r, sku, data, sig) -> answers.add(Arrays.asList(r, sku, data, sig));
	private final PendingPurchasesListener owned = new PendingPurchasesListener()
	{
		// Owned purchases queue only the result and the SKU, which is all the tests compare.
		public void onPurchased(int r, String sku, String data, String sig) { answers.add(Arrays.asList(r, sku)); }
		public void onFinished() { answers.add(Arrays.asList("finished")); }
	};

	@Before
	public void launch() throws Exception
	{
		activity = GameLaunch.start();
		// Created here but not bound; each test binds it, or another billing binder, through
		// start.
		store = new PlayStoreBillingService(activity);
		store.addProduct("gems_100", "inapp", "$0.99", "USD");
		store.addProduct("gems_500", "inapp", "$3.99", "USD");
	}

	private Object start(IBinder billing) throws Exception
	{
		// Binding comes before Start, so the billing service resolves when Start connects.
		GameLaunch.installPlayStore(activity, billing);
		InAppPurchasing.Instance().Start(r -> answers.add(Arrays.asList(r)));
		return next(answers).get(0);
	}

	/** Buys sku; the Play Store's purchase screen answers, paid or not, through the activity's result. */
	private List<Object> buy(String sku, boolean paid) throws Exception
	{
		// Approval covers only the next purchase, so it is set before InitiatePurchase.
		if (paid)
			store.approveNextPurchase();
		InAppPurchasing.Instance().InitiatePurchase(sku, "Consumable", "payload-1", purchases);
		// An answer already queued means the client answered without opening the purchase screen,
		// as for an owned or unknown SKU; otherwise the screen's result has to be fed back.
		if (answers.isEmpty())
		{
			Intent data = new Intent();
			int resultCode = store.showPurchaseScreen(data);
			// getLastIntentSenderRequest gives the request code the client launched the screen
			// with, so ZaltaBexActivity routes the result to the listener registered under that
			// code.
			shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
		}
		return next(answers);
	}

	@Test
	public void startConnectsToThePlayStore() throws Exception
	{
		assertEquals(InAppPurchasing.SUCCESS, start(store));
		assertEquals("GOOGLE", InAppPurchasing.Instance().GetStoreId());
		// Pausing and then resuming must reconnect and answer SUCCESS again; after Stop the store
		// id reads None.
		InAppPurchasing.Instance().OnPause();
		InAppPurchasing.Instance().OnResume(r -> answers.add(Arrays.asList(r)));
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS), next(answers));
		InAppPurchasing.Instance().Stop();
		assertEquals("None", InAppPurchasing.Instance().GetStoreId());
	}

	@Test
	public void startWithoutPlayStoreIsUnavailable()
	{
		InAppPurchasing.Instance().Start(r -> answers.add(Arrays.asList(r)));
		// poll does not wait: with no billing service to resolve, the answer is already queued
		// when Start returns.
		assertEquals(Arrays.asList(InAppPurchasing.UNAVAILABLE), answers.poll());
	}

	@Test
	public void catalogHasTheKnownItems() throws Exception
	{
		start(store);
		// unknown is left out, and the other two come back in the order asked, with the Play
		// Store's type inapp as the description.
		InAppPurchasing.Instance().GetCatalog(new String[] { "gems_100", "unknown", "gems_500" },
				(r, json) -> answers.add(Arrays.asList(r, json)));
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS,
				"[{\"itemName\":\"gems_100\",\"price\":\"$0.99\",\"currencyType\":\"USD\",\"description\":\"inapp\"},"
				+ "{\"itemName\":\"gems_500\",\"price\":\"$3.99\",\"currencyType\":\"USD\",\"description\":\"inapp\"}]"), next(answers));
	}

	@Test
	public void catalogOfMoreThanTwentySkusComesBackWhole() throws Exception
	{
		// 45 is more than twenty, so however the client splits its queries, all 45 SKUs must come
		// back in one JSON array.
		String[] skus = new String[45];
		for (int i = 0; i < skus.length; i++)
		{
			skus[i] = "item_" + i;
			store.addProduct(skus[i], "inapp", "$1.00", "USD");
		}
		start(store);
		InAppPurchasing.Instance().GetCatalog(skus, (r, json) -> answers.add(Arrays.asList(r, json)));
		assertEquals(45, JsonParser.parseString((String) next(answers).get(1)).getAsJsonArray().size());
	}

	@Test
	public void purchaseIsCancelledUnpaidThenOwnedAndFulfilledOnce() throws Exception
	{
		start(store);
		// Unpaid, the purchase screen reports a cancel, which gives USER_CANCELLED with an empty
		// SKU, data and signature.
		assertEquals(Arrays.asList(InAppPurchasing.USER_CANCELLED, "", "", ""), buy("gems_100", false));

		List<Object> bought = buy("gems_100", true);
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "gems_100"), bought.subList(0, 2));
		String token = JsonParser.parseString((String) bought.get(2)).getAsJsonObject().get("purchaseToken").getAsString();
		// The payload given to InitiatePurchase comes back inside the purchase data.
		assertTrue(((String) bought.get(2)).contains("\"developerPayload\":\"payload-1\""));
		// A paid purchase carries a non-empty signature.
		assertFalse(((String) bought.get(3)).isEmpty());
		// gems_100 is still owned and not consumed, so buying it again answers at once with
		// ALREADY_PURCHASED.
		assertEquals(Arrays.asList(InAppPurchasing.ALREADY_PURCHASED, "", "", ""), buy("gems_100", true));

		InAppPurchasing.Instance().GetPendingPurchases(owned);
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "gems_100"), next(answers));
		assertEquals(Arrays.asList("finished"), next(answers));

		// Fulfilling consumes the purchase by its token; a second fulfilment of the same token
		// must not succeed.
		InAppPurchasing.Instance().FulfillPurchase(token, r -> answers.add(Arrays.asList(r)));
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS), next(answers));
		InAppPurchasing.Instance().FulfillPurchase(token, r -> answers.add(Arrays.asList(r)));
		assertNotEquals(Arrays.asList(InAppPurchasing.SUCCESS), next(answers));
	}

	@Test
	public void unknownSkuOrNoResultIntentFailsThePurchase() throws Exception
	{
		start(store);
		// An unknown SKU fails with UNAVAILABLE before any screen opens.
		assertEquals(Arrays.asList(InAppPurchasing.UNAVAILABLE, "", "", ""), buy("unknown", true));
		InAppPurchasing.Instance().InitiatePurchase("gems_500", "Consumable", "", purchases);
		// Result code 0 with no data intent must give BAD_RESPONSE.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, 0, null);
		assertEquals(Arrays.asList(InAppPurchasing.BAD_RESPONSE, "", "", ""), next(answers));
	}

	@Test
	public void ownedPurchasesFollowTheContinuationToken() throws Exception
	{
		// The stub pages the owned purchases: a null continuation token gets page one, with first
		// and the token page-2; page-2 gets second and a null token, which ends the listing.
		start(new IInAppBillingService.Stub()
		{
			public Bundle getPurchases(int api, String pkg, String type, String token)
			{
				Bundle page = new Bundle();
				String sku = token == null ? "first" : "second";
				page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(sku)));
				page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{}")));
				page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sig")));
				page.putString("INAPP_CONTINUATION_TOKEN", token == null ? "page-2" : null);
				return page;
			}
			public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) { return null; }
			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) { return null; }
			public int consumePurchase(int api, String pkg, String token) { return 0; }
		});
		InAppPurchasing.Instance().GetPendingPurchases(owned);
		// Both pages reach the same listener in order, followed by a single onFinished.
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "first"), next(answers));
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "second"), next(answers));
		assertEquals(Arrays.asList("finished"), next(answers));
	}
}
