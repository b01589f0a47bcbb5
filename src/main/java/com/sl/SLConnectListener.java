/*
 * Callbacks through which a data source reports its session reconnecting, connecting,
 * authenticating and disconnecting.
 */
package com.sl;

/**
 * Connection callbacks of a data source. They run on the looper thread of the source's event
 * handler.
 */
public interface SLConnectListener {
	/**
	 * LiveViewTest sees this once for each network change while a view is open.
	 */
	public void onReConnecting();
	/**
	 * 
	 * @param mode how the peer was reached: 0 by its sid, 1 by ip and port
	 */
	public void onConnected(int mode, String ip, int port);
	/**
	 * 
	 * @param result 0 when the peer accepted the credentials, else negative
	 */
	public void onAuth(int result);
	public void onDisconnected(int errcode);
}
