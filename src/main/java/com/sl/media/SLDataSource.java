/*
 * A DataSource fed by an SLChannel, with its native object created from that channel's context;
 * the player attaches it through setPlayerDataSource. Native code reaches Java in two ways. The
 * private __ methods call the listener directly on the calling thread. postEventFromNative queues
 * numeric codes that EventHandler maps to listener callbacks on the looper thread. release frees
 * the native object, the channel and any pending messages.
 */
package com.sl.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sl.SLChannel;
import com.sl.SLContext;
import com.sl.prot.Protocol;
import com.sl.prot.SLAVFormat;

public final class SLDataSource extends DataSource {
	
	/**
	 * No Java code here writes this field; it is left for the native side.
	 */
	private long mNativeContext = 0;
	private SLChannel mChannel = null;
	
	/**
	 * Creates its own fresh SLChannel.
	 */
	public SLDataSource(SLDataSourceListener l) {
		this(new SLChannel(), l);
	}
	
	/**
	 * The looper rule matches MediaPlayer's. The channel must be assigned before native_setup,
	 * because native_setup gets its context from SLContext.getContext(mChannel).
	 */
	public SLDataSource(SLChannel chan, SLDataSourceListener l) {
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        
        mChannel = chan;
        mListener = l;
        native_setup(SLContext.getContext(mChannel));
	}
	
	/**
	 * These three setters forward to the channel and return its result unchanged.
	 */
	public int setParams(String sid, long uid,
    		String uname, String passwd) {
    	return this.mChannel.setParams(sid, uid, uname, passwd);
    }
    
    public int setParams2(String ip, int port,
    		String uname, String passwd) {
    	return this.mChannel.setParams2(ip, port, uname, passwd);
    }
    
    public int setRequest(int type,
    		int channelNum, int streamMask, int videoStreamType) {
    	return this.mChannel.setRequest(type, channelNum, streamMask, videoStreamType);
    }

	@Override
	int setPlayerDataSource(long playerContext) {
		return native_setPlayerDataSource(playerContext);
	}

	public SLChannel getSLChannel() {
		return this.mChannel;
	}
	
	/**
	 * The native object is released first, then the channel whose context it was set up with, and
	 * then any queued events are dropped.
	 */
	@Override
    public void release() {
		native_release();
		mChannel.release();
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private SLDataSourceListener mListener = null;
	public void setDataSourceListener(SLDataSourceListener listener) {
		this.mListener = listener;
	}
	
	private native void native_setup(long context);
	private native void native_release();
	private native int native_setPlayerDataSource(long playerContext);
	
	/**
	 * Called from native code and runs on that calling thread, not through the handler.
	 */
	@SuppressWarnings("unused")
    private void __incomingData(byte[] arg) {
    	mListener.incomingData(arg);
    }
	
	/**
	 * Packs the three request fields into an SLVideocallReq and returns the listener's answer to
	 * the native caller. The default listener answers -1. avfmt_res is passed through unchanged.
	 */
	@SuppressWarnings("unused")
    private int __onVideoCallReq(int channelNum, int streamMask, int videoStreamType, SLAVFormat avfmt_res) {
	    /* parse request */
		Protocol.SLVideocallReq req = new Protocol.SLVideocallReq();
	    req.chno = channelNum;
	    req.stream_mask = streamMask;
	    req.stream_type = videoStreamType;
        return mListener.onVideoCallReq(req, avfmt_res);
    }
    
    @SuppressWarnings("unused")
    private void __onPlaybackCtrlRes(int cmd, int result) {
        mListener.onPlaybackCtrlRes(cmd, result);
    }
	
	/**
	 * Unlike in MediaPlayer, obj_ref is the source itself and is cast directly, with no
	 * WeakReference.
	 */
	private static void postEventFromNative(Object obj_ref, int what,
            int arg1, int arg2, Object obj)
    {
		SLDataSource source = (SLDataSource)obj_ref;
		if (source == null) {
			return;
		}
		if (source.mEventHandler != null) {
			Message m = source.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			source.mEventHandler.sendMessage(m);
		}
	}
	
	private EventHandler mEventHandler = null;
	private static class EventHandler extends Handler {
		private SLDataSource mDataSource = null;
		
		EventHandler(SLDataSource source, Looper looper) {
			super(looper);
			mDataSource = source;
		}
		
		/**
		 * 10 calls onReConnecting; 20 calls onConnected(arg1, obj as the IP string, arg2); 30
		 * calls onAuth(arg1); 40 calls onDataRate(arg1, arg2); 50 calls onDisconnected(arg1); 60
		 * calls onInfo(obj). Other codes, and any event while no listener is set, are ignored.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onReConnecting();
				}
				break;
				
			case 20:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onConnected(msg.arg1, (String)msg.obj, msg.arg2);
				}
				break;
				
			case 30:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onAuth(msg.arg1);
				}
				break;
				
			case 40:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onDataRate(msg.arg1, msg.arg2);
				}
				break;
				
			case 50:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onDisconnected(msg.arg1);
				}
				break;
				
			case 60:
				if (mDataSource.mListener != null) {
					mDataSource.mListener.onInfo((String)msg.obj);
				}
				break;
			}
		}
	}
}
