/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.g5e.mythsoforion.android;

public final class Manifest
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.g5e.mythsoforion.android.permission.C2D_MESSAGE";
	}
}
