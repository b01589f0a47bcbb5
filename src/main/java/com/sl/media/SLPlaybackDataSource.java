/*
 * A playback DataSource. Each constructor runs setup, which chooses the looper, creates a new
 * SLChannel and builds the native object from that channel's context, the file, the channel number
 * and the start timestamp. The constructor then sets the listener and the channel credentials,
 * either by session id and uid or by IP and port. Native events reach the listener through
 * postEventFromNative and EventHandler.
 */
package com.sl.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sl.SLChannel;
import com.sl.SLContext;

public final class SLPlaybackDataSource extends DataSource {
	
	private long mNativeContext = 0;
	private SLChannel channel = null;
	
	/**
	 * setup must run first, because it creates the channel that setParams is called on.
	 */
	public SLPlaybackDataSource(SLPlaybackDataSourceListener l, String file, int chno, int start_ts,
			String sid, long uid, String uname, String passwd) {
		setup(file, chno, start_ts);
		mListener = l;
		channel.setParams(sid, uid, uname, passwd);
	}
	
	public SLPlaybackDataSource(SLPlaybackDataSourceListener l, String file, int chno, int start_ts,
			String ip, int port, String uname, String passwd) {
		setup(file, chno, start_ts);
		mListener = l;
		channel.setParams2(ip, port, uname, passwd);
	}
	
	/**
	 * The looper rule matches MediaPlayer's. Field initializers run before the constructor body,
	 * so the mEventHandler assigned here is not overwritten by its null initializer.
	 */
	private void setup(String file, int chno, int start_ts) {
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        
        channel = new SLChannel();
        native_setup(SLContext.getContext(channel), file, chno, start_ts);
	}

	@Override
	int setPlayerDataSource(long playerContext) {
		return native_setPlayerDataSource(playerContext);
	}
	
	/**
	 * The native object is released before its channel, and then any queued events are dropped.
	 */
	@Override
    public void release() {
		native_release();
		channel.release();
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private native void native_setup(long context, String file, int chno, int start_ts);
	private native void native_release();
	private native int native_setPlayerDataSource(long playerContext);
	
	private SLPlaybackDataSourceListener mListener = null;
	@SuppressWarnings("unused")
	// is called from native
	private static void postEventFromNative(Object obj_ref, int what,
            int arg1, int arg2, Object obj)
    {
		SLPlaybackDataSource source = (SLPlaybackDataSource)obj_ref;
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
		private SLPlaybackDataSource mDataSource = null;
		
		EventHandler(SLPlaybackDataSource source, Looper looper) {
			super(looper);
			mDataSource = source;
		}
		
		/**
		 * Codes 10 to 50 map as in SLDataSource, and there is no case for 60. Code 10 reaches the
		 * final, empty onReConnecting, so it has no visible effect.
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
			}
		}
	}
}
