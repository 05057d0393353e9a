package com.ZaltaBex.iap;

import com.google.gson.annotations.Expose;

/** One store product as the catalog JSON gives it to the game. */
public class CatalogItem
{
	/**
	 * The fields are written in this order, which is the key order that the tests' expected JSON
	 * strings compare.
	 */
	@Expose
	String itemName;
	@Expose
	String price;
	@Expose
	String currencyType;
	@Expose
	String description;

	public CatalogItem(String itemName, String price, String currencyType, String description)
	{
		this.itemName = itemName;
		this.price = price;
		this.currencyType = currencyType;
		this.description = description;
	}
}
