import static com.ZaltaBex.player.GameLaunch.next;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ZaltaBex.iap.InAppPurchasing;
import com.ZaltaBex.player.GameLaunch;
import com.ZaltaBex.player.OS;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.ZaltaBex.pushnotification.PushNotification;
import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example: Android (Robolectric, through the tests' GameLaunch) launches the game's activity
 * on a device with the Play Store stand-in installed, then this plays the game scripts' part.
 * UnitySendMessage prints what the plug-in sends back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/**
	 * Callbacks only add to this queue; next reads it while running the main looper, so answers
	 * posted to the main thread still arrive.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Test
	public void playTheGameScripts() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();

		// The device's Play Store, selling one product.
		PlayStoreBillingService playStore = new PlayStoreBillingService(activity);
		// Only gems_100 is on sale, so the catalog request below leaves gems_500 out of its JSON.
		playStore.addProduct("gems_100", "inapp", "$0.99", "USD");
		// This must come before Start; without the Play Store, Start answers UNAVAILABLE.
		GameLaunch.installPlayStore(activity, playStore);

		System.out.println("OS version " + OS.GetOSVersion() + ", device " + OS.GetOSDeviceName()
				+ ", country " + OS.GetCountryCode() + ", Kindle " + OS.IsKindle());
		System.out.println("Sideloaded " + OS.IsSideloaded() + ", from Amazon " + OS.InstalledFromAmazon());
		System.out.println("Device id " + OS.GetOSDeviceId("Hardened"));
		System.out.println("Files in " + OS.GetInternalFilesDirectory() + ", resident " + OS.GetResidentSize() + " bytes");

		InAppPurchasing iap = InAppPurchasing.Instance();
		iap.Start(result -> answers.add("Start: " + result));
		System.out.println(next(answers) + ", store " + iap.GetStoreId());
		iap.GetCatalog(new String[] { "gems_100", "gems_500" }, (result, json) -> answers.add("Catalog: " + result + " " + json));
		System.out.println(next(answers));
		iap.InitiatePurchase("gems_100", "Consumable", "example", (result, sku, data, signature) -> answers.add("Purchase: " + result));
		// The Play Store's purchase screen answers (unpaid) through the activity's result.
		Intent data = new Intent();
		// No purchase was approved, so the screen answers unpaid and the purchase reports
		// USER_CANCELLED.
		int resultCode = playStore.showPurchaseScreen(data);
		// The request code is read back from the started intent sender, so the example does not
		// depend on its value.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
		System.out.println(next(answers));

		PushNotification.getInstance().Start("example-sender");
		PushNotification.getInstance().ScheduleLocalNotification("Energy full", "Come back and play", 3600, 1, "");
		// This waits for the registration message to KIClientPN; next fails with "no answer" after
		// about five seconds.
		GameLaunch.nextMessage("PushNotificationRegistered");
		System.out.println("Alarms set: " + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
	}
}
