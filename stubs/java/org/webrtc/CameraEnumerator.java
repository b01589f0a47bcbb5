// Stand-in for WebRTC's camera capture API (see README): only what com.sl calls.
package org.webrtc;

/**
 * Declares fewer methods than WebRTC's interface.
 */
public interface CameraEnumerator {
	String[] getDeviceNames();
	boolean isFrontFacing(String deviceName);
	CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
