package com.g5e.mythsoforion.android;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
