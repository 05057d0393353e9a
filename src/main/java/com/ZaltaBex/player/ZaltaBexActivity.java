package com.ZaltaBex.player;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

/** ZaltaBexActivity
The game's launcher activity: Unity's player activity, routing activity results by request code
to the listeners that plug-ins register.
*/
public class ZaltaBexActivity extends UnityPlayerActivity
{
	/**
	 * There is one listener per request code; adding under a code already in use replaces the
	 * earlier listener.
	 */
	private final Map<Integer, ActivityResultListener> mActivityListeners = new HashMap<Integer, ActivityResultListener>();

	public void AddActivityListener(int requestCode, ActivityResultListener listener)
	{
		mActivityListeners.put(requestCode, listener);
	}

	public void RemoveActivityListener(int requestCode)
	{
		mActivityListeners.remove(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// super runs first so the player activity still sees every result. Codes with no listener
		// go no further.
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultListener listener = mActivityListeners.get(requestCode);
		if (listener != null)
			listener.handleResult(requestCode, resultCode, data);
	}

	// A tapped notification reaches the running game as a new intent; it becomes the activity's
	// intent so that PushNotification.OnResume reads its data.
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
}
