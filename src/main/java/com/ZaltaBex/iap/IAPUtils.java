package com.ZaltaBex.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class IAPUtils
{
	/** The member's string, or "" when the object has no such member. */
	public static String getJsonString(JsonObject root, String name)
	{
		// An explicit JSON null counts as a missing member and also gives "".
		JsonElement element = root.get(name);
		if (element == null || element.isJsonNull())
			return "";
		return element.getAsString();
	}
}
