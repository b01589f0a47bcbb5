// Stand-in for WebRTC's camera capture API (see README): only what com.sl calls.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
	/**
	 * Declares no callbacks, unlike WebRTC's handler.
	 */
	public interface CameraEventsHandler {
	}
}
