/*
 * Holds the build timestamp string as a compile-time constant.
 */
package com.g5e;

public final class KDVersion {
	public static final String BUILD_DATE = "Apr 12 2016 15:53:45";
}
