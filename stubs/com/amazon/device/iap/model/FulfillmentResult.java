/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
	FULFILLED,
	UNAVAILABLE
}
