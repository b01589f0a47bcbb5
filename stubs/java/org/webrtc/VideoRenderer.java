// Stand-in for WebRTC's local preview renderer (see README). There is no native preview here, so
// its native context is 0.
package org.webrtc;

public class VideoRenderer {
	public long getNativeContext() {
		return 0;
	}
}
