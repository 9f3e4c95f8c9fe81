/*
 * The static block loads both native libraries when the class loads, before the constructor calls
 * init on three NativeInterface classes.
 */
package com.g5e.mythsoforion.android;

public class Main extends com.fentario.xpromo.ActivityG5
{
	static {
        System.loadLibrary("xpromo"); 
        System.loadLibrary("mythsoforion");
	}
	
	public Main() {
		com.sydenor.NativeInterface.init();
		com.fentario.cachies.ggs.NativeInterface.init();
		com.fentario.store.NativeInterface.init();
	}
}
