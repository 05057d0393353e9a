/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

public final class Receipt
{
	private final String mReceiptId;
	private final String mSku;
	private final ProductType mType;

	public Receipt(String receiptId, String sku, ProductType type)
	{
		mReceiptId = receiptId;
		mSku = sku;
		mType = type;
	}

	public String getReceiptId()
	{
		return mReceiptId;
	}

	public String getSku()
	{
		return mSku;
	}

	public ProductType getProductType()
	{
		return mType;
	}
}
