/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;
	/**
	 * The real response also lists unknown skus through getUnavailableSkus.
	 */
	private final Map<String, Product> mProductData;

	public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData)
	{
		mRequestId = requestId;
		mStatus = status;
		mProductData = productData;
	}

	public RequestId getRequestId()
	{
		return mRequestId;
	}

	public RequestStatus getRequestStatus()
	{
		return mStatus;
	}

	public Map<String, Product> getProductData()
	{
		return mProductData;
	}
}
