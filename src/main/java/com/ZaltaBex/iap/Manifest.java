/*
 * Exposes two custom permission name strings as constants inside a nested permission class.
 */
package com.ZaltaBex.iap;

public final class Manifest 
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.ZaltaBex.SHO2.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.ZaltaBex.SHO2.permission.RECEIVE_ADM_MESSAGE";
	}
}
