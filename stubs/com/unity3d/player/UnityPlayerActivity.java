/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the engine is not rebuilt here):
 * an Activity that makes itself Unity's current activity when created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity's, no player view is made.
		UnityPlayer.currentActivity = this;
	}
}
