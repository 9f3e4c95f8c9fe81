// Stand-in for Google Play's licence server (through the licensing library's checker). There is no
// Google Play here: every check is refused as not licensed.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
