package com.ZaltaBex.iap;

/** Product kinds, named as the game's scripts pass them. */
public enum PurchaseType
{
	Consumable,
	NonConsumable,
	Subscription
}
