/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here): it holds
 * the activity that the game's scripts reach Java through, and prints each message that Java
 * sends back to a game object, keeping it for a caller to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each message as { gameObject, method, text }, in the order sent. */
	public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String text)
	{
		// Unlike Unity, nothing reaches a game object.
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + text + ")");
		messages.add(new String[] { gameObject, method, text });
	}
}
