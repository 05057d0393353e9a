/*
 * Robolectric tests, most of which launch the game activity through GameLaunch.start, set device
 * state through shadows or settings, and assert what the OS helpers return. They cover device
 * facts, install source, device ids, assets, store links, memory and storage, plus the activity's
 * per-request-code result listeners. The two nested shadows take effect only in tests that name
 * them in @Config.
 */
package com.ZaltaBex.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES10;
import android.os.Debug;
import android.provider.Settings;

import com.ZaltaBex.iap.InAppPurchasing;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class OSTest
{
	/**
	 * Shadow of Debug: the two private-dirty fields add to 3072 KB, and the other six are distinct
	 * powers of two summing to 63, so a missing or doubled field changes the expected totals.
	 */
	@Implements(Debug.class)
	public static class DeviceMemory
	{
		@Implementation
		protected static void getMemoryInfo(Debug.MemoryInfo mi)
		{
			mi.dalvikPrivateDirty = 2048;
			mi.nativePrivateDirty = 1024;
			mi.dalvikPss = 1;
			mi.dalvikSharedDirty = 2;
			mi.nativePss = 4;
			mi.nativeSharedDirty = 8;
			mi.otherPss = 16;
			mi.otherSharedDirty = 32;
		}
	}

	/**
	 * Answers only GL_VERSION; any other name gives null.
	 */
	@Implements(GLES10.class)
	public static class DeviceGL
	{
		@Implementation
		protected static String glGetString(int name)
		{
			return name == GLES10.GL_VERSION ? "OpenGL ES 3.2" : null;
		}
	}

	@Test
	public void activityResultReachesOnlyTheListenerOfItsRequestCode() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		assertSame(activity, UnityPlayer.currentActivity);
		final int[] got = new int[3];
		activity.AddActivityListener(5, (requestCode, resultCode, data) -> got[0] = resultCode);
		// Listeners for 6 and 7 write 99, so a misrouted result, or a removed listener that still
		// ran, would show in got.
		activity.AddActivityListener(6, (requestCode, resultCode, data) -> got[1] = 99);
		activity.AddActivityListener(7, (requestCode, resultCode, data) -> got[2] = 99);
		activity.RemoveActivityListener(7);
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent());
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
		// Only the code-5 listener ran, storing RESULT_OK, which is -1.
		assertArrayEquals(new int[] { Activity.RESULT_OK, 0, 0 }, got);
	}

	@Test
	@Config(qualifiers = "fr-rCA", shadows = DeviceGL.class)
	public void deviceFacts() throws Exception
	{
		// The fr-rCA qualifier sets a French-Canadian locale, whose country is expected back as
		// the three-letter code CAN.
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setDevice("kiwi");
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTRWI");
		GameLaunch.start();
		assertEquals("15", OS.GetOSVersion());
		assertEquals("kiwi", OS.GetOSDeviceName());
		assertEquals("CAN", OS.GetCountryCode());
		assertEquals("OpenGL ES 3.2", OS.GetOSGLVersion());
		assertTrue(OS.IsKindle());
		// Changing the manufacturer after launch flips the answer, so IsKindle is expected to read
		// it on each call.
		ShadowBuild.setManufacturer("Samsung");
		assertFalse(OS.IsKindle());
	}

	@Test
	public void installSource() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		assertTrue(OS.IsSideloaded());
		assertFalse(OS.InstalledFromAmazon());
		InAppPurchasing.Instance().SetSideload("Amazon");
		assertTrue(OS.InstalledFromAmazon());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		// A Play Store installer outweighs the Amazon sideload setting: the app is then neither
		// sideloaded nor from Amazon.
		assertFalse(OS.IsSideloaded());
		assertFalse(OS.InstalledFromAmazon());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		assertTrue(OS.InstalledFromAmazon());
	}

	@Test
	public void hardenedDeviceIdIsStoredAndKept() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		String id = OS.GetOSDeviceId("Hardened");
		assertTrue(id, id.matches("[0-9a-f]{16,32}-HD"));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
		// The id is kept from the first call, so a later ANDROID_ID change does not alter it.
		assertEquals(id, OS.GetOSDeviceId("Hardened"));
	}

	@Test
	public void unknownGenerationStoresEmptyId() throws Exception
	{
		GameLaunch.start();
		// The empty result of the first call is expected back for the Hardened call too.
		assertEquals("", OS.GetOSDeviceId("Legacy"));
		assertEquals("", OS.GetOSDeviceId("Hardened"));
	}

	@Test
	public void assetSize() throws Exception
	{
		GameLaunch.start();
		assertEquals(14, OS.GetOSFileSize("size_probe.bin"));
		// A missing asset gives 0 instead of throwing.
		assertEquals(0, OS.GetOSFileSize("missing.bin"));
	}

	@Test
	public void storePageAndSettingsOpen() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		OS.OpenAppStore("com.example.game");
		assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
		OS.OpenAppStore("com.example.game");
		assertEquals("amzn://apps/android?p=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		OS.OpenAppSettings();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.ZaltaBex.SHO2", settings.getDataString());
	}

	@Test
	@Config(shadows = DeviceMemory.class)
	public void memoryFiguresInBytes() throws Exception
	{
		GameLaunch.start();
		// (2048 + 1024) KB of private dirty memory, in bytes; virtual size adds the other six
		// fields, 1+2+4+8+16+32 = 63 KB.
		assertEquals(3072 * 1024, OS.GetResidentSize());
		assertEquals((3072 + 63) * 1024, OS.GetVirtualSize());
	}

	@Test
	public void storage() throws Exception
	{
		ZaltaBexActivity activity = GameLaunch.start();
		String internal = OS.GetInternalFilesDirectory();
		assertEquals(activity.getFilesDir().getPath(), internal);
		assertEquals(activity.getExternalFilesDir(null).getPath(), OS.GetExternalFilesDirectory());
		// 100 blocks, 20 free, 10 available: the expected 10 * 4096 counts only available blocks,
		// at the shadow's 4096-byte block size.
		ShadowStatFs.registerStats(internal, 100, 20, 10);
		assertEquals(10L * 4096, OS.GetFreeStorageBytes(internal));
	}

	@Test
	public void hexRoundTrip()
	{
		// 0x80 and 0xff are negative as Java bytes, so the expected 80 and ff show that sign
		// extension is masked; parsing takes either case.
		byte[] bytes = { 0x00, 0x7f, (byte)0x80, (byte)0xff };
		assertEquals("007f80ff", OS.bytesToHex(bytes));
		assertArrayEquals(bytes, OS.hexStringToByteArray("007F80ff"));
	}
}
