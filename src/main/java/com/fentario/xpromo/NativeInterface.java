/*
 * Declares an empty public class with no fields or methods.
 */
package com.fentario.xpromo;

public class NativeInterface {}
