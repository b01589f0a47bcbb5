// Stand-in for WebRTC's camera capture API (see README): only what com.sl calls.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
	public interface CapturerObserver {
		void onCapturerStarted(boolean success);
		void onCapturerStopped();
		void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);
		void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation,
				long timestamp);
	}

	/**
	 * WebRTC's initialize also takes a SurfaceTextureHelper; this one does not.
	 */
	void initialize(Context applicationContext, CapturerObserver capturerObserver);
	void startCapture(int width, int height, int framerate);
	void stopCapture() throws InterruptedException;
	boolean isScreencast();
}
