/*
 * Wraps a native engine as one shared instance per process, with glock serialising creation, init,
 * start, stop and release. The static block loads the native libraries, the constructor binds a
 * Handler and calls native_setup, init hands device and current network data to native_init, and
 * start/stop run the engine and register or drop a connectivity receiver; init must succeed before
 * start does anything. The private static postEventFromNative and the double-underscore methods
 * have no Java callers and serve as entry points for the native layer. Posted events are queued to
 * the Handler, which caches the device state and forwards events to the SLStateListener. Session
 * callbacks keep an SLChannel per session ID and defer permission and audio/video open/close
 * decisions to the SLSessionListener.
 */
package com.sl;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;

import com.sl.prot.SLAVFormat;
import com.sl.push.SLPush;
import com.sl.usermgr.SLUserManager;

public final class SLService {
	/**
	 * Builds the instance on first use under glock. After release() sets instance back to null,
	 * the next call builds a new SLService and runs native_setup again.
	 */
	public static SLService getInstance(){
		synchronized(glock)
		{
			if(instance == null)
			{
				instance = new SLService();		
			}
		}
		return instance;		
	}
	
	/**
	 * Zero-length array used purely as a monitor object, shared by the static methods and by init,
	 * start and stop.
	 */
	private static byte[] glock;
	private static SLService instance;
	static{
		// Loading the libraries during class initialisation makes the native methods resolvable
		// before the constructor calls native_setup.
		SLRuntime.loadLibrarys();
		glock = new byte[0];
		instance = null;
	}
	/**
	 * Events are delivered on the looper of the thread that first calls getInstance, or on the
	 * main looper if that thread has none.
	 */
	private SLService()
	{
		Looper looper;
		if ((looper = Looper.myLooper()) != null) 
		{
			mEventHandler = new EventHandler(this, looper);
		} 
		else if ((looper = Looper.getMainLooper()) != null) 
		{
			mEventHandler = new EventHandler(this, looper);
		} 
		else 
		{
			// With no handler, postEventFromNative silently drops every event.
			mEventHandler = null;
		}
        native_setup();
	}
	


	/**
	 * Plain holder whose fields go unchanged into native_init; a null argument to init is replaced
	 * by these defaults.
	 */
	public static class SLDeviceInfo{
		public final static int SL_APP = 0;
		public final static int SL_DEV = 1;
		/**
		 * SL_APP (0) or SL_DEV (1).
		 */
		public int appOrdev = SL_APP;
		public String sid = "";
		public String passwd = "";
		public int channelCount = 0;
		public int audioCount = 0;
		public int videoStreamTypes = 0;
		public int maxConnections = 0; //最大连接数
	}
	
	/**
	 * mInited is set under the lock before native_init runs, so a later call returns 0 without
	 * reading devinfo again, even if the first native_init failed. The network snapshot is taken
	 * once here; later changes reach native code through NetworkListenerImpl.
	 */
	public int init(Application context, SLDeviceInfo devinfo)
	{
		
		synchronized(glock)
		{
			if(devinfo == null)
				devinfo = new SLDeviceInfo();
			if(mInited) return 0;
			mContext = context;
			mInited = true;
		}
		// The listener given here relays network changes into native_networkChanged on this
		// instance.
		netmgr = new SLNetManager(context, new NetworkListenerImpl());
		int nettype = netmgr.getNetType();
		int netclass = netmgr.getNetworkClass();
		String ip = netmgr.getLocalIP();
		String ssid = netmgr.getSSID();
		return native_init(context, devinfo.appOrdev, devinfo.sid, devinfo.passwd, 
				nettype, netclass, ip, ssid, 
				devinfo.channelCount, devinfo.audioCount, devinfo.videoStreamTypes, devinfo.maxConnections);
	}
	
	/**
	 * Returns -1 before init, 0 if already started, otherwise native_start's result. mStarted is
	 * set before native_start, so the receiver is registered even when native_start reports an
	 * error, and stop() is still needed to undo it.
	 */
	public int start()
	{
		synchronized(glock)
		{
			if(!mInited) return -1;
			if(mStarted) return 0;
			mStarted = true;
		}
		
		int rs = native_start();
		if(netmgr != null && mContext != null){
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// netmgr is registered for connectivity broadcasts; _stop unregisters it under the
			// same null checks.
			mContext.registerReceiver(netmgr, mFilter);
		}
		return rs;
	}
	
	public void stop(){
		synchronized(glock)
		{
			_stop();
		}
	}
	
	/**
	 * A no-op when not started, which keeps unregisterReceiver from being called for a receiver
	 * that was never registered.
	 */
	private void _stop()
	{
		if(!mStarted) return;
		mStarted = false;
		if(netmgr != null && mContext != null){
			mContext.unregisterReceiver(instance.netmgr);
		}
		native_stop();
	}
	
	public int enablePreconnect(String sid, long uid)
	{
		return native_enablePreconnect(sid, uid);
	}
	
	public void disablePreconnect(String sid)
	{
		native_disablePreconnect(sid);
	}
	
	public int commID()
	{
		return native_commID();
	}
	
	public int myState()
	{
		return native_myState();
	}
	
	public long myUID()
	{
		return native_myUID();
	}
	
	/**
	 * The listener is cleared before stop so events still queued cannot reach it during teardown.
	 * stop() re-enters glock, which is allowed because Java monitors are reentrant.
	 */
	public static void release(){
		SLUserManager.release();
		SLPush.release();
		
		synchronized(glock) {
			if(instance != null)
			{
				instance.mStateListener = null;
				instance.stop();
				instance.native_release();
				// Pending messages are discarded once native state is released; handleMessage also
				// ignores messages once mNativeContext is 0.
				if(instance.mEventHandler != null) instance.mEventHandler.removeCallbacksAndMessages(null);
				instance = null;
			}
		}
	}

	public String getPreconnInfo(String sid)
	{
		return native_getPreconnInfo(sid);
	}
	
	private native void native_setup();
    private native void native_release();
	private native int  native_init(Context context, int appOrdev, String sid, String passwd, 
			int nettype, int netclass, String ip, String ssid, 
			int channelCount, int audioCount, int videoStreamTypes, int maxConnections);
	private native int  native_start();
	private native void native_stop();
	private native void native_networkChanged(int nettype, int netclass, String ip, String ssid);
	private native int native_enablePreconnect(String sid, long uid);
	private native void native_disablePreconnect(String sid);
	private native int native_preconnectState();
	private native int native_commID();
	private native int native_myState();
	private native long native_myUID();
	private native String native_getPreconnInfo(String sid);
	/**
	 * handleMessage treats 0 as meaning the native side has gone and discards events.
	 */
	private long mNativeContext; // accessed by native methods
	/**
	 * Values of the what argument passed to postEventFromNative and switched on in EventHandler.
	 */
	private static final int MINE_STATE_CHG = 10;
	private static final int PRECONN_STATE_CHG = 20;
	private static final int ON_MESSAGE = 30;
	
	/**
	 * Unlike the assert keyword, this throws even when JVM assertions are disabled; the session
	 * callbacks use it to reject duplicate or unknown session IDs.
	 */
	public static void assertTrue(boolean condition) {
	    if (!condition) {
	      throw new AssertionError("Expected condition to be true");
	    }
	}
	
	/**
	 * A static nested class holding an explicit reference, so it reads the service's fields
	 * through that reference rather than an implicit outer instance.
	 */
	private static class EventHandler extends Handler
    {
        private SLService service;

        public EventHandler(SLService service, Looper looper) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {

			if (service.mNativeContext == 0) {
				return;
			}
			
            switch(msg.what) 
            {
			// arg1 is the new state; it is stored in mState so setStateListener can replay it
			// later.
			case MINE_STATE_CHG:
				service.mState = msg.arg1;
				if(service.mStateListener != null)
					service.mStateListener.onMineChanged(msg.arg1);
				break;
			// obj becomes the peer sid string through concatenation with an empty string; arg1 is
			// the preconnect state.
			case PRECONN_STATE_CHG:
				if(service.mStateListener != null && msg.obj != null)
					service.mStateListener.onPreconnectChanged(msg.obj+"", msg.arg1);
				break;
			// arg1 is the message type and obj the content passed on as a string.
			case ON_MESSAGE:
				if(service.mStateListener != null && msg.obj != null)
					service.mStateListener.onMessage(msg.arg1, msg.obj+"");
				break;
            }
        }
    }
	/**
	 * An inner (non-static) class, so native_networkChanged runs against the owning SLService.
	 */
	private class NetworkListenerImpl implements SLNetManager.SLNetworkListener{ 
		@Override
		public void onNetworkChanged(int nettype, int netclass, String ip, String ssid) {
			native_networkChanged(nettype, netclass, ip, ssid);
		}
	}
	private EventHandler mEventHandler = null;
	private Context mContext = null;
	private SLNetManager netmgr = null;
	
	private boolean mInited = false;
	private boolean mStarted = false;
	/**
	 * obj_ref is expected to be an SLService. The message is queued rather than handled inline, so
	 * listeners run on the handler's thread and never on the calling thread.
	 */
	@SuppressWarnings("unused")
    private static void postEventFromNative(Object obj_ref, int what, int arg1, int arg2, Object obj) 
    {
		if (obj_ref == null) 
		{
            return; 
        }
		SLService service = (SLService)obj_ref;
        if (service.mEventHandler != null) 
        {
            Message m = service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            service.mEventHandler.sendMessage(m);
        }
    }
	
	/**
	 * 0 means no state has been received yet; any other value is replayed to a newly set listener.
	 */
	private int mState = 0;
	private SLStateListener mStateListener = null;
	public void setStateListener(SLStateListener listener)
	{
		mStateListener = listener;
		// The replay goes through the handler, so the new listener receives the cached state
		// asynchronously, after this method returns.
		if(mState != 0){
			Message m = mEventHandler.obtainMessage(MINE_STATE_CHG, mState, 0, null);
			mEventHandler.sendMessage(m);
		}
		// native_preconnectState is called only when a listener is present, and its return value
		// is discarded.
		if(listener != null)
			this.native_preconnectState();
	}
	
	// session listener
	private LongSparseArray<SLChannel> channels = new LongSparseArray<SLChannel>();
	/**
	 * The channel is registered before the listener is consulted and stays in the map whatever the
	 * listener returns; it leaves the map only in __outgoingSession. Without a listener the result
	 * is -1.
	 */
	@SuppressWarnings("unused")
	private int __incomingSession(String sid, String passwd, String token, long sessionID, int reqtype)
	{
		assertTrue(channels.indexOfKey(sessionID) < 0);
		SLChannel channel = new SLChannel(sessionID);
		channels.put(sessionID, channel);
		
		if(mSLSessionListener != null)
			return mSLSessionListener.incomingSession(channel, sid, passwd, token, reqtype);
		
		return -1;
	}
	/**
	 * The entry is removed first, then the listener sees the channel, and release() is called on
	 * it only after the listener returns.
	 */
	@SuppressWarnings("unused")
	private void __outgoingSession(long sessionID)
	{
		SLChannel channel = channels.get(sessionID);
		assertTrue(channel != null);
		channels.delete(sessionID);
		if(mSLSessionListener != null)
			mSLSessionListener.outgoingSession(channel);
		channel.release();
	}
	
	/**
	 * Without a session listener, permission checks answer false and open calls return -1; close
	 * calls do nothing.
	 */
	@SuppressWarnings("unused")
	private boolean __hasAudioPermission(String token, int channelNum_req)
	{
		if(mSLSessionListener != null)
			return mSLSessionListener.hasAudioPermission(token, channelNum_req);
		return false;
	}
	/**
	 * ringbuffer_ref and afmt_res are passed through to the listener unchanged.
	 */
	@SuppressWarnings("unused")
	private int __onAudioOpen(long ringbuffer_ref, int channelNum_req, SLAVFormat.SLAudioFormat afmt_res)
	{
		if(mSLSessionListener != null)
			return mSLSessionListener.onAudioOpen(ringbuffer_ref, channelNum_req, afmt_res);
		return -1;
	}
	@SuppressWarnings("unused")
	private void __onAudioClose(int channelNum_req)
	{
		if(mSLSessionListener != null)
			mSLSessionListener.onAudioClose(channelNum_req);
	}
	@SuppressWarnings("unused")
	private boolean __hasVideoPermission(String token, int channelNum_req, int videostream_req)
	{
		if(mSLSessionListener != null)
			return mSLSessionListener.hasVideoPermission(token, channelNum_req, videostream_req);
		return false;
	}
	@SuppressWarnings("unused")
	private int __onVideoOpen(long ringbuffer_ref, int channelNum_req, int videostream_req, SLAVFormat.SLVideoFormat vfmt_res)
	{
		if(mSLSessionListener != null)
			return mSLSessionListener.onVideoOpen(ringbuffer_ref, channelNum_req, videostream_req, vfmt_res);
		return -1;
	}
	@SuppressWarnings("unused")
	private void __onVideoClose(int channelNum_req, int videostream_req)
	{
		if(mSLSessionListener != null)
			mSLSessionListener.onVideoClose(channelNum_req, videostream_req);
	}
	/**
	 * Replaced without locking; the session callbacks read whatever value is current when they
	 * run.
	 */
	private SLSessionListener mSLSessionListener = null;
	public void setSLSessionListener(SLSessionListener listener)
	{
		mSLSessionListener = listener;
	}
	
}
