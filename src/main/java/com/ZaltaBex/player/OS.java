/*
 * Static helpers that let the game layer query device, install source, memory, storage and
 * graphics details and open store or settings screens. Most methods read from
 * UnityPlayer.currentActivity, so that activity must be set before they are called. The store path
 * runs from OpenAppStore through InstalledFromAmazon, which checks IsKindle first, then the
 * recorded installer, and falls back on the shared forceAmazonStore flag. GetOSDeviceId keeps its
 * result in private shared preferences, so only the first call ever generates an ID.
 */
package com.ZaltaBex.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** OS
Contains helper methods to make dealing with dissimilar operating systems less painful.

NOTES:
	* Helper methods defined here should be class methods.
*/

public class OS
{
	// Hex conversion helpers
	final private static char[] hexArray = "0123456789abcdef".toCharArray();
	/**
	 * Writes two lowercase hex characters per byte, so the result is always twice the input
	 * length.
	 */
	public static String bytesToHex( byte[] bytes )
	{
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ )
		{
			// The mask keeps negative bytes in 0–255; byte -1 becomes 255 and prints as "ff",
			// whereas an unmasked value would index past the table.
			int v = bytes[ j ] & 0xFF;
			hexChars[ j*2 ] = hexArray[ v >>> 4 ];
			hexChars[ j*2 + 1 ] = hexArray[ v & 0x0F ];
		}
		return new String ( hexChars );
	}

	/**
	 * Expects an even-length string, since each pair of characters becomes one byte.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// The first digit is the high nibble; for "1f", 1 << 4 plus 15 gives 31.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}


	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String GetOSDeviceName()
	{
		return Build.DEVICE;
	}

	// Get the user's three-letter country code.
	public static String GetCountryCode()
	{
		Resources resources = UnityPlayer.currentActivity.getResources(); // context = activity/service/application
		Configuration configuration = resources.getConfiguration();
		Locale locale = configuration.locale;

		// Gives the three-letter form of the current configuration locale's country rather than
		// the two-letter form.
		return  ( locale.getISO3Country()  );
	}

	// Kindle Target Device to enable various back compatibility tweaks:
	public static boolean IsKindle()
	{
		// The manufacturer must match exactly, and the model must either match exactly or start
		// with "KF".
		return Build.MANUFACTURER.equals("Amazon") &&
				(Build.MODEL.equals("Kindle Fire") ||
						Build.MODEL.startsWith("KF"));
	}

	public static boolean IsSideloaded()
	{
		String installer = UnityPlayer.currentActivity.getPackageManager().getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
		// A null installer means no installing package is recorded for this app.
		return installer == null;
	}

	public static boolean InstalledFromAmazon()
	{
		// The device check wins before the installer is looked up at all.
		if ( IsKindle() )
			return true;
		String installer = UnityPlayer.currentActivity.getPackageManager().getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
		// forceAmazonStore is consulted only when no installer is recorded.
		if ( installer == null )
			return forceAmazonStore;

		return installer.equals( "com.amazon.venezia" );
	}
	// Hook used to get the size of files stored in apk:
	public static long GetOSFileSize( String fName )
	{
		AssetFileDescriptor asset_file_descr = null;
		try
		{
			asset_file_descr = UnityPlayer.currentActivity.getResources().getAssets().openFd( fName );
		}
		catch( java.io.IOException ex )
		{
			// A failed open also yields 0, so callers cannot tell an unopenable asset from an
			// empty one.
			return 0;
		}

		long file_size = asset_file_descr.getLength();

		try
		{
			asset_file_descr.close();
		}
		catch( java.io.IOException ex )
		{
			// The size is already known; a failed close is ignored.
		}

		return file_size;
	}
	/**
	 * Only read by InstalledFromAmazon when the installer is null.
	 */
	public static boolean forceAmazonStore = false;
	public static void OpenAppStore( String appID )
	{
		// See if this was installed from amazon -- go open that if so?
		String uri_str = "market://details?id=" + appID;
		// Swaps the default market URI for the other store's scheme, keeping the same appID.
		if ( InstalledFromAmazon() )
		{
			uri_str = "amzn://apps/android?p=" + appID;
		}
		// The anonymous Runnable can only capture a final local, so the chosen URI is copied here.
		final String appStoreURI = uri_str;

		// The intent is started on the UI thread rather than the calling thread.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() { public void run() {
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( appStoreURI ) );
			UnityPlayer.currentActivity.startActivity( intent );
		} } );
	}

	public static String GetOSDeviceId( String generation )
	{
		SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences( "com.zaltabex", Context.MODE_PRIVATE );
		// Once the key exists, the stored value is returned and the generation argument is
		// ignored.
		boolean has_device_guid = prefs.contains("com.zaltabex.deviceID");
		String deviceID = "";
		if ( !has_device_guid )
		{
			Log.d("OS", "DeviceID not stored, generating now");

			if ( generation.equals( "Hardened" ) )
			{
				Log.d("OS", "Using hardened generation.");

				// Uniquely generated guid using md5( android_id + build_serial )
				String android_id = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				Log.d("OS", "Found Android ID " + android_id);

				String build_serial = android.os.Build.SERIAL;
				Log.d("OS", "Found serial " + build_serial);

				deviceID = md5( android_id + build_serial );

				// Pad with something to differentiate hardened (-HD) from legacy methods
				deviceID = deviceID + "-HD";
			}
			else
			{
				// deviceID stays empty here, and that empty value is still stored below, so later
				// calls return it.
				Log.e("OS", "Legacy generation no longer supported!");
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "com.zaltabex.deviceID", deviceID );
			editor.apply();
			Log.d("OS", "DeviceID <" + deviceID + "> Stored in pasteboard");
		}
		else
		{
			// The empty default only applies if the key disappears between contains and getString.
			deviceID = prefs.getString( "com.zaltabex.deviceID", "" );
			Log.d("OS", "DeviceID <" + deviceID + "> Retrieved from pasteboard");
		}

		return deviceID;
	}


	private static String md5( String s )
	{
		String ret = "";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance( "MD5" );
			// Hashes the platform default encoding of the joined ID and serial.
			digest.update( s.getBytes() );
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for ( int i = 0; i < messageDigest.length; i++ )
			hexString.append( Integer.toHexString( 0xFF & messageDigest[ i ] ) );
			ret = hexString.toString();

		}
		catch ( NoSuchAlgorithmException e )
		{
			e.printStackTrace();
		}
		// Returns an empty string if no MD5 provider exists.
		return ret;
	}

	public static long GetResidentSize()
	{
		android.os.Debug.MemoryInfo mi = new android.os.Debug.MemoryInfo();
		android.os.Debug.getMemoryInfo(mi);

		long residentSize = 0L;
		// Both dirty counts are in kilobytes and count only memory private to this process.
		residentSize += mi.dalvikPrivateDirty;
		residentSize += mi.nativePrivateDirty;

		return residentSize * 1024; // Express in bytes
	}
	public static long GetVirtualSize()
	{
		android.os.Debug.MemoryInfo mi = new android.os.Debug.MemoryInfo();
		android.os.Debug.getMemoryInfo(mi);

		long virtualSize = 0;

		virtualSize += mi.dalvikPrivateDirty;
		virtualSize += mi.nativePrivateDirty;
		// Adds proportional and shared dirty memory for the managed, native and other heaps, all
		// in kilobytes.
		virtualSize += mi.dalvikPss;
		virtualSize += mi.dalvikSharedDirty;
		virtualSize += mi.nativePss;
		virtualSize += mi.nativeSharedDirty;
		virtualSize += mi.otherPss;
		virtualSize += mi.otherSharedDirty;

		return virtualSize * 1024; // Express in bytes
	}

	public static long GetFreeStorageBytes( String path )
	{
		StatFs stat = new StatFs( path );
		long availableBlocks;
		long blockSize;
		// This is a hack to get support between jellybean and older devices:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			availableBlocks = stat.getAvailableBlocksLong();
			blockSize = stat.getBlockSizeLong();
		}
		else
		{
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		// Both values are long before multiplying; 1000 free blocks of 4096 bytes give 4,096,000
		// bytes.
		return availableBlocks * blockSize; // bytes
	}
	public static String GetInternalFilesDirectory()
	{
		// Uses the application context, so the path is the app's private internal directory.
		return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getPath(); // Use internal storage location.
	}
	public static String GetExternalFilesDirectory()
	{
		// Passing null asks for the root of the app's external files directory.
		return UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null).getPath();
	}
	public static String GetOSGLVersion()
	{
		String v = "";
		try {
			v = android.opengl.GLES10.glGetString(android.opengl.GLES10.GL_VERSION);
		}
		catch( Exception e )
		{
			// On an exception the empty string set above is returned.
			Log.d("OS", "Hit exception querying OpenGL version: " + e.toString() );
		}
		return v;
	}

	public static void OpenAppSettings()
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {public void run()
		{

			// When the program was running load the running apps detail settings screen

			final String appPackage = UnityPlayer.currentActivity.getPackageName();

			// The package URI points the settings screen at this app's own details page.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", appPackage, null));

			UnityPlayer.currentActivity.startActivity(intent);
		} } );
	}
}
