/*
 * Wraps a native player whose handle lives in mNativeContext, which native_setup is expected to
 * fill. The renderer, data source and capture source are bound to the player by passing that
 * handle to each of them. start and stop drive those parts in mirrored order around the native
 * calls. Native code reports events through the static postEventFromNative, which queues them on
 * an EventHandler; the handler then calls the registered listeners on the looper thread that
 * created the player. release clears the listeners, frees the native side and each attached part,
 * and drops any queued messages.
 */
package com.sl.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class MediaPlayer {
	private static final String TAG = "MediaPlayer-Java";
	/**
	 * No Java code here writes this field; it is left for the native side. handleMessage treats 0
	 * as a player that is gone and drops the event.
	 */
	private long mNativeContext;
	private EventHandler mEventHandler;
	private AVideoRenderer mRenderer = null;
	private DataSource mSource = null;
	private AndroidCaptureSource mAndroidCaptureSource = null;

	/**
	 * Listener callbacks run on the creating thread if that thread has a looper, otherwise on the
	 * main thread. If neither exists, mEventHandler stays null and postEventFromNative drops every
	 * event.
	 */
	public MediaPlayer() {
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // Native code gets a WeakReference instead of this, so postEventFromNative can reach the
        // player while it is reachable and returns quietly once it has been collected.
        native_setup(new WeakReference<MediaPlayer>(this));
	}
	
	/**
	 * Only the first renderer is kept; later calls return without effect until release nulls
	 * mRenderer. A renderer is accepted only if lockRenderer returns 1; otherwise it throws and
	 * mRenderer stays null. The native handle is then handed to the renderer.
	 */
	public void setDisplay(AVideoRenderer renderer) {
		if (mRenderer != null) {
			return;
		}	
		if (renderer.lockRenderer() != 1) {
			throw new RuntimeException("Use a using Renderer.");
		}	
		mRenderer = renderer;
		mRenderer.setPlayerRenderer(mNativeContext);
	}
	
	public AVideoRenderer getDisplay() {
		return mRenderer;
	}
	
	public void setDataSource(DataSource source) {
		if (mSource != null) {
			mSource.release();
			mSource = null;
		}
		mSource = source;
		mSource.setPlayerDataSource(mNativeContext);
	}
	
	public DataSource getDataSource() {
		return mSource;
	}
	
	public void setCaptureSource(AndroidCaptureSource source) {
		if (mAndroidCaptureSource != null) {
			mAndroidCaptureSource.release();
			mAndroidCaptureSource = null;
		}
		mAndroidCaptureSource = source;
		mAndroidCaptureSource.setPlayerCaptureSource(mNativeContext);
	}
	
	public AndroidCaptureSource getCaptureSource() {
		return mAndroidCaptureSource;
	}
	
	public native void prepare();
	
	/**
	 * The renderer starts before native playback, and the capture source starts only after
	 * native_start returns. stop runs these steps in reverse.
	 */
	public void start() throws IllegalStateException {
		if (mRenderer != null) {
			mRenderer.start();
		}
		native_start();
		if (mAndroidCaptureSource != null) {
			mAndroidCaptureSource.start();
		}
	}
	
	private native void native_start() throws IllegalStateException;
	
	/**
	 * The capture source stops first and the renderer last. unlockRenderer balances the
	 * lockRenderer in setDisplay, but mRenderer is kept, so getFrame and the size getters still
	 * reach it.
	 */
	public void stop() throws IllegalStateException {
		if (mAndroidCaptureSource != null) {
			mAndroidCaptureSource.stop();
		}
		
		native_stop();
		
		if (mSource != null) {
			mSource.stop();
		}
		
		if (mRenderer != null) {
			mRenderer.stop();
			mRenderer.unlockRenderer();
		}
	}
	
	private native void native_stop() throws IllegalStateException;
	
	/**
	 * With no renderer set, this returns null, and both size getters return 0.
	 */
	public Bitmap getFrame() {
		if (mRenderer != null) {
			return mRenderer.getFrame();
		}
		return null;
	}
	
	public int getVideoWidth() {
		if (mRenderer != null) {
			return mRenderer.getVideoWidth();
		}
		return 0;
	}
	
	public int getVideoHeight() {
		if (mRenderer != null) {
			return mRenderer.getVideoHeight();
		}
		return 0;
	}

	public native boolean isPlaying();
	
	/**
	 * The value is passed unchanged to native_seekTo.
	 */
	public void seekTo(int sec) {
		native_seekTo(sec);
	}
	
	public int getStartPosition() {
		return native_getStartPosition();
	}

	public int getCurrentPosition() {
		return native_getCurrentPosition();
	}
	
	public int getDuration() {
		return native_getDuration();
	}
	
	/**
	 * pause and resume return the native result as is; its meaning is not defined in this class.
	 */
	public int pause() {
		return native_pause();
	}
	
	public int resume() {
		return native_resume();
	}
	
	/**
	 * The listeners are cleared before the native side is released, so messages still queued find
	 * no listener. removeCallbacksAndMessages(null) then discards everything still pending on the
	 * handler.
	 */
	public void release() {
		mOnVideoSizeChangedListener = null;
		mOnCompletionListener = null;
		mOnErrorListener = null;
		native_release();

		if (mSource != null) {
			mSource.release();
			mSource = null;
		}
		
		if (mRenderer != null) {
			mRenderer.release();
			mRenderer = null;
		}
		
		if (mAndroidCaptureSource != null) {
			mAndroidCaptureSource.release();
			mAndroidCaptureSource = null;
		}

		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
		}
	}
		
	private native void native_reset();
	private final native void native_setup(Object mediaplayer_this);
	private final native void native_release();	
	private final native void native_seekTo(int msec);
	private final native int native_getStartPosition();
	private final native int native_getCurrentPosition();
	private final native int native_getDuration();
	private final native int native_pause();
	private final native int native_resume();
	
	/**
	 * A non-static inner class, so it reads the outer player's listener fields directly at
	 * dispatch time, not at post time.
	 */
	private class EventHandler extends Handler {
        private MediaPlayer mMediaPlayer;

        public EventHandler(MediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mMediaPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }
            
            // Only PLAYBACK_COMPLETE, SET_VIDEO_SIZE and ERROR reach listeners. The other known
            // codes are ignored, and unknown codes are logged.
            switch (msg.what) {
            case MEDIA_NOP:
                break;
                
            case MEDIA_PREPARED:
                break;
                
            case MEDIA_PLAYBACK_COMPLETE:
                if (mOnCompletionListener != null)
                	mOnCompletionListener.onCompletion(mMediaPlayer);
                break;
                
            case MEDIA_BUFFERING_UPDATE:
                break;
                
            case MEDIA_SEEK_COMPLETE:
                break;
                
            case MEDIA_SET_VIDEO_SIZE:
                if (mOnVideoSizeChangedListener != null) {
                	mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                }
                break;
                
            // For example, error (1,-5) with no error listener logs "Error (1,-5)" and then calls
            // onCompletion. If onError returns true, the completion call is skipped.
            case MEDIA_ERROR:
                Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                boolean error_was_handled = false;
                if (mOnErrorListener != null) {
                    error_was_handled = mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
                }
                if (mOnCompletionListener != null && ! error_was_handled) {
                	mOnCompletionListener.onCompletion(mMediaPlayer);
                }
                break;
                
            case MEDIA_INFO:
                break;
                
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

	/**
	 * These are compared with the what value that native code passes to postEventFromNative, so
	 * they must match the codes it sends.
	 */
	private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	public interface OnVideoSizeChangedListener
    {
        /**
         * Called to indicate the video size
         *
         * @param mp      the MediaPlayer associated with this callback
         * @param width   the width of the video
         * @param height  the height of the video
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

	public interface OnCompletionListener
    {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param mp      the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

	public interface OnErrorListener
    {
        /*
         * Called to indicate an error.
         *
         * @param mp      the MediaPlayer the error pertains to
         * @param what    the type of error that has occurred
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the OnCompletionListener to be called.
         */
        boolean onError(MediaPlayer mp, int what, int extra);
    }
		
	/**
	 * Called from native code. obtainMessage packs what, arg1, arg2 and obj, and sendMessage
	 * queues the message, so listeners run on the handler's looper thread, not the native caller's
	 * thread.
	 */
	@SuppressWarnings("rawtypes")
	private static void postEventFromNative(Object obj_ref, int what,
            int arg1, int arg2, Object obj)
    {
        MediaPlayer mp = (MediaPlayer)((WeakReference)obj_ref).get();
        if (mp == null) {
            return;
        }

        if (mp.mEventHandler != null) {
        	Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }
	
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }
	
	public void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }
	
	public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }
}
