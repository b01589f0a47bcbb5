/*
 * A Java handle to a session held by native code. Each public method passes its arguments to a
 * native method and returns that method's status, and the native side keeps its state in
 * mNativeContext.
 */
package com.sl;

/**
 * One session with a peer, kept by native code. An app builds its own, addresses it with setParams
 * or setParams2 and names what it wants with setRequest; on a device SLService builds one for each
 * incoming session.
 */
public final class SLChannel {
	/**
	 * Written by native code, read by SLContext.
	 */
	long mNativeContext; // accessed by native methods

	public SLChannel()
	{
		// Uses session id 0 for a channel that the app builds itself.
		this(0);
	}
	
	public SLChannel(long sessionID)
	{
		native_setup(sessionID);
	}
	
	public int setParams(String sid, long uid, String uname, String passwd)
	{
		return native_setParams(sid, uid, uname, passwd);
	}
	
	/**
	 * Addresses the peer by ip and port instead of sid; SLConnectListener.onConnected then reports
	 * mode 1.
	 */
	public int setParams2(String ip, int port, String uname, String passwd)
	{
		return native_setParams2(ip, port, uname, passwd);
	}
	
	/**
	 * @param streamMask bit 0 video, bit 1 audio
	 */
	public int setRequest(int type, int channelNum, int streamMask, int videoStreamType)
	{
		return native_setRequest(type, channelNum, streamMask, videoStreamType);
	}
	
	public void release()
	{
		native_release();
	}
	
	private native void native_setup(long sessionID);
	private native void native_release();
	private native int native_setParams(String sid, long uid, String uname, String passwd);
	private native int native_setParams2(String ip, int port, String uname, String passwd);
	private native int native_setRequest(int type, int channelNum, int streamMask, int videoStreamType);
}
