/*
 * Connects a WebRTC camera capturer to a native capture pipeline. The constructor fills in
 * defaults for missing capture parameters and picks a Camera1 device, preferring a front-facing
 * one. It then sets up native state with the shared EGL context and the renderer's native handle,
 * and hands the capturer plus this object, as observer, to native init. start and stop drive the
 * capturer. Every observer callback forwards its frame or event, with the target size, frame rate
 * and a starting bitrate, straight to a native method. release stops capture, frees native state
 * and drops the capturer.
 */
package com.sl.media;

import android.content.Context;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class AndroidCaptureSource implements VideoCapturer.CapturerObserver{
	private static final String TAG = "AndroidCaptureSource";
	private long mNativeContext; // accessed by native methods
	private CameraVideoCapturer videoCapturer = null;

	public static class CaptureParams{
		public int width = 0;
		public int height = 0;
		public int framerate = 0;
	}
	/**
	 * This is the caller's own object; checkParams edits it in place, so the caller also sees the
	 * defaults.
	 */
	private CaptureParams captureParams = null;
	
	/**
	 * At least one camera must yield a capturer, because videoCapturer is dereferenced right after
	 * createCapturer.
	 */
	public AndroidCaptureSource(Context appContext, EglBase.Context shared_context, VideoRenderer renderer, CaptureParams snapParams)
	{
		captureParams = snapParams;
		checkParams(captureParams);
		// In WebRTC the false argument turns off capture to texture, so frames arrive as byte
		// buffers through onByteBufferFrameCaptured.
		createCapturer(new Camera1Enumerator(false));
	    native_setup(shared_context, videoCapturer.isScreencast(), renderer.getNativeContext());
	    native_initVideoCapturer(videoCapturer, appContext, this);
	}
	
	/**
	 * Makes two passes, front-facing names first and then the rest, and keeps the first non-null
	 * capturer. With devices [back0, front1], front1 is tried before back0. If every attempt
	 * fails, videoCapturer ends up null.
	 */
	private void createCapturer(CameraEnumerator enumerator) {
	    final String[] deviceNames = enumerator.getDeviceNames();

	    // First, try to find front facing camera
	    Logging.d(TAG, "Looking for front facing cameras.");
	    for (String deviceName : deviceNames) {
	      if (enumerator.isFrontFacing(deviceName)) {
	        Logging.d(TAG, "Creating front facing camera capturer.");
	        videoCapturer = enumerator.createCapturer(deviceName, null);

	        if (videoCapturer != null) {
	          return;
	        }
	      }
	    }

	    // Front facing camera not found, try something else
	    Logging.d(TAG, "Looking for other cameras.");
	    for (String deviceName : deviceNames) {
	      if (!enumerator.isFrontFacing(deviceName)) {
	        Logging.d(TAG, "Creating other camera capturer.");
	        videoCapturer = enumerator.createCapturer(deviceName, null);

	        if (videoCapturer != null) {
	          return;
	        }
	      }
	    }
	 }
	
	/**
	 * Non-positive values fall back to 352x288 at 15 fps. For example, {0, 720, 0} becomes {352,
	 * 720, 15}, so width and height are defaulted independently.
	 */
	private void checkParams(CaptureParams params){
		if(params.width <= 0) params.width = 352;
		if(params.height <= 0) params.height = 288;
		if(params.framerate <= 0) params.framerate = 15;
	}
	
	/**
	 * Returns -1 when there is no capturer or capture is already running; started is set only
	 * after startCapture returns.
	 */
	public int start()
	{
		if(videoCapturer == null || started) return -1;
		videoCapturer.startCapture(captureParams.width, captureParams.height, captureParams.framerate); 
		started = true;
		return 0;
	}
	
	/**
	 * If stopCapture is interrupted, the exception is printed and the assignment to false is
	 * skipped, so started stays true.
	 */
	void stop()
	{
		try {
			if(videoCapturer != null && started){
				videoCapturer.stopCapture();
			}
			started = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Capture is stopped before native state is freed, so no further frames are forwarded into it
	 * after release.
	 */
	public void release(){
		stop();
		native_release();
		videoCapturer = null;
	}
	/**
	 * Only the bitrate (in kbps) changes; the size and frame rate are re-sent from captureParams.
	 */
	public void reconfig(int bitrateKbps)
	{
		nativeEncoderReconfig(captureParams.width, captureParams.height, captureParams.framerate, bitrateKbps);
	}
    void setPlayerCaptureSource(long player_ref){
    	native_setPlayerCaptureSource(player_ref);
    }
	private boolean started = false;
	private native void native_setup(EglBase.Context shared_context, boolean isScreencast, long renderer_ref);
	private native void native_release();
	private native void native_initVideoCapturer(VideoCapturer capturer, Context context, VideoCapturer.CapturerObserver observer);
	private native void native_setPlayerCaptureSource(long player_ref);
	private native void nativeEncoderReconfig(int target_width, int target_height, int target_fps, int target_bitrate);

	  @Override
	  public void onCapturerStarted(boolean success) {
		  // The start bitrate is fixed at 200 kbps, and the target size and rate come from
		  // captureParams, not from the camera.
		  nativeCapturerStarted(success, captureParams.width, captureParams.height, captureParams.framerate, 200);
	  }

	  @Override
	  public void onCapturerStopped() {
		  nativeCapturerStopped();
	  }

	  @Override
	  public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
		  // The array length is passed explicitly alongside the array itself.
		  nativeOnByteBufferFrameCaptured(data, data.length, width, height, rotation, timeStamp);
	  }

	  @Override
	  public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation,
	      long timestamp) {
		  nativeOnTextureFrameCaptured(width, height, oesTextureId, transformMatrix, rotation, timestamp);
	  }

	  private native void nativeCapturerStarted(boolean success, int target_width, int target_height, int target_fps, int start_bitrateKbps);
	  private native void nativeCapturerStopped();
	  private native void nativeOnByteBufferFrameCaptured(byte[] data, int length, int width, int height, int rotation, long timeStamp);
	  private native void nativeOnTextureFrameCaptured(
	      int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp);
}
