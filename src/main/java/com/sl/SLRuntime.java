/*
 * The single place that loads the "sl" native library that the native methods are bound to.
 */
package com.sl;

/**
 * Loads the native library that the native methods of com.sl are bound to. SLService calls it
 * before its first native method runs.
 */
public final class SLRuntime {
	public static void loadLibrarys()
	{
		System.loadLibrary("sl");
	}
}
