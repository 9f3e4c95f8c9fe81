package com.fentario.cachies.ggs;

/**
 * Entry point of the game's Google Play Games sign-in layer. The Play Games services are not part of this
 * build, so starting the game activity leaves the layer nothing to register.
 */
public class NativeInterface {
	public static void init() {
	}
}
