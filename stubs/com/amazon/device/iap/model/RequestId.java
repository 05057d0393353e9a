/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId
{
	private final String mId = UUID.randomUUID().toString();

	@Override
	public String toString()
	{
		return mId;
	}
}
