/*
 * Hands code outside SLChannel the channel's package-private native pointer.
 */
package com.sl;

/**
 * Gives the data sources the native context of a channel, which they hand to native_setup.
 */
public final class SLContext {
	public static long getContext(SLChannel channel)
	{
		return channel.mNativeContext;
	}
}
