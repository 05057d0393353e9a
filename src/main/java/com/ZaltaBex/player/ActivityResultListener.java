package com.ZaltaBex.player;

import android.content.Intent;

/** Receives the result of an activity started for result with the request code it was registered under. */
public interface ActivityResultListener
{
	/**
	 * data may be null when the started activity sent back no intent.
	 */
	void handleResult(int requestCode, int resultCode, Intent data);
}
