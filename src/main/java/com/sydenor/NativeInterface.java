package com.sydenor;

/**
 * Entry point of the game's Facebook layer (profiles come back as {@link FbProfile}). The Facebook SDK is
 * not part of this build, so starting the game activity leaves the layer nothing to register.
 */
public class NativeInterface {
	/**
	 * Has no body, so calling it at any point has no effect.
	 */
	public static void init() {
	}
}
