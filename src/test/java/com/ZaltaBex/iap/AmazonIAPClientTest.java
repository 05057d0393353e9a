/*
 * Drives InAppPurchasing, sideloaded for Amazon, against an Appstore installed for each test, and
 * checks the codes and SKUs it hands back. Every listener pushes its arguments as a list into one
 * queue, and GameLaunch.next runs the main looper until the next list arrives, so the assertions
 * read answers in the order the callbacks fired. Each test relaunches the game first, which resets
 * InAppPurchasing before the sideload is chosen.
 */
package com.ZaltaBex.iap;

import static com.ZaltaBex.player.GameLaunch.next;
import static org.junit.Assert.*;

import com.ZaltaBex.player.GameLaunch;
import com.amazon.device.iap.Appstore;
import com.amazon.device.iap.model.ProductType;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPClientTest
{
	private Appstore appstore;
	private final BlockingQueue<List<Object>> answers = new LinkedBlockingQueue<List<Object>>();
	private final PendingPurchasesListener owned = new PendingPurchasesListener()
	{
		public void onPurchased(int r, String sku, String data, String sig) { answers.add(Arrays.asList(r, sku)); }
		public void onFinished() { answers.add(Arrays.asList("finished")); }
	};

	@Before
	public void launchSideloadedForAmazon() throws Exception
	{
		GameLaunch.start();
		appstore = Appstore.install();
		// The Appstore sells only gems_100, so any other SKU is missing from the catalog.
		appstore.addProduct("gems_100", ProductType.CONSUMABLE, "$0.99");
		// Set after GameLaunch.start, because start replaces the InAppPurchasing instance.
		InAppPurchasing.Instance().SetSideload("Amazon");
	}

	private Object start() throws Exception
	{
		InAppPurchasing.Instance().Start(r -> answers.add(Arrays.asList(r)));
		// Only the result code is queued, so the first element is the answer.
		return next(answers).get(0);
	}

	private List<Object> buy() throws Exception
	{
		InAppPurchasing.Instance().InitiatePurchase("gems_100", "Consumable", "", (r, sku, data, sig) -> answers.add(Arrays.asList(r, sku, data)));
		return next(answers);
	}

	@Test
	public void startConnectsToTheAppstore() throws Exception
	{
		assertEquals(InAppPurchasing.SUCCESS, start());
		assertEquals("AMAZON", InAppPurchasing.Instance().GetStoreId());
	}

	@Test
	public void startFailsWithoutUserData() throws Exception
	{
		// With nobody signed in, the user-data request fails, so Start reports a code other than
		// SUCCESS.
		appstore.signOut();
		assertNotEquals(InAppPurchasing.SUCCESS, start());
	}

	@Test
	public void catalogHasOnlyTheKnownItems() throws Exception
	{
		start();
		InAppPurchasing.Instance().GetCatalog(new String[] { "gems_100", "unknown" }, (r, json) -> answers.add(Arrays.asList(r, json)));
		// currencyType is US because the client uses the marketplace from Start, and the
		// description is the product type's name.
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS,
				"[{\"itemName\":\"gems_100\",\"price\":\"$0.99\",\"currencyType\":\"US\",\"description\":\"CONSUMABLE\"}]"), next(answers));
	}

	@Test
	public void purchaseFailsUnpaidThenIsPendingUntilFulfilled() throws Exception
	{
		start();
		// An unpaid purchase fails with an empty SKU and empty data.
		assertEquals(Arrays.asList(InAppPurchasing.FAILED, "", ""), buy());
		appstore.approveNextPurchase();
		List<Object> bought = buy();
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "gems_100"), bought.subList(0, 2));

		InAppPurchasing.Instance().GetPendingPurchases(owned);
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS, "gems_100"), next(answers));
		assertEquals(Arrays.asList("finished"), next(answers));

		// The purchaseToken in the purchase data is the receipt id that FulfillPurchase needs.
		String token = JsonParser.parseString((String) bought.get(2)).getAsJsonObject().get("purchaseToken").getAsString();
		InAppPurchasing.Instance().FulfillPurchase(token, r -> answers.add(Arrays.asList(r)));
		assertEquals(Arrays.asList(InAppPurchasing.SUCCESS), next(answers));
		InAppPurchasing.Instance().GetPendingPurchases(owned);
		// Once the receipt is fulfilled it is no longer listed, so only onFinished arrives.
		assertEquals(Arrays.asList("finished"), next(answers));
	}
}
