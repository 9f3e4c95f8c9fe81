// Stand-in for Google Play's licensing library: the answer to a licence check.
package com.google.android.vending.licensing;

import java.util.Map;

public interface LicenseCheckerCallback {
	/** Licensed; the extras of the licence response (FILE_URLn, FILE_NAMEn, FILE_SIZEn per expansion file). */
	void allow(Map<String, String> extras);

	/** Not licensed, for the given reason. */
	void dontAllow(int reason);
}
