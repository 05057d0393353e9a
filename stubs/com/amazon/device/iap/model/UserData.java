/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

public final class UserData
{
	private final String mUserId;
	private final String mMarketplace;

	public UserData(String userId, String marketplace)
	{
		mUserId = userId;
		mMarketplace = marketplace;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public String getMarketplace()
	{
		return mMarketplace;
	}
}
