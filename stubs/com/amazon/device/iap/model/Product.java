/*
 * Plain stand-in for Amazon's In-App Purchasing API (the Appstore is not rebuilt here), with only
 * the members that AmazonIAPClient calls.
 */
package com.amazon.device.iap.model;

public final class Product
{
	private final String mSku;
	private final ProductType mType;
	private final String mPrice;

	public Product(String sku, ProductType type, String price)
	{
		mSku = sku;
		mType = type;
		mPrice = price;
	}

	public String getSku()
	{
		return mSku;
	}

	public ProductType getProductType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
