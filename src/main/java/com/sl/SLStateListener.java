package com.sl;

/**
 * Callbacks run on the looper thread of the SLService event handler.
 */
public interface SLStateListener {
	/**
	 * 
	 * @param state the new state of this device
	 */
	public void onMineChanged(int state);
	/**
	 * 
	 * @param sid the preconnected peer
	 * @param state the new preconnect state
	 */
	public void onPreconnectChanged(String sid, int state);
	/**
	 * 
	 * @param type the message type
	 * @param json which message content
	 */
	public void onMessage(int type, String json);
}
