package com.g5e;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's string table: {@code KDUtils.getLocalized} is native and the engine is not
 * here, so under Robolectric a key is its own localized text.
 */
@Implements(KDUtils.class)
public class ShadowKDUtils {
	@Implementation
	protected static String getLocalized(String _key) {
		return _key;
	}
}
