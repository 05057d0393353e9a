package com.ZaltaBex.iap;

/** Implemented by the game's scripts; itemsJson is the JSON array of CatalogItems. */
public interface CatalogListener
{
	/**
	 * If the request fails, the Amazon client passes the empty array "[]".
	 */
	void onCatalogList(int result, String itemsJson);
}
