// Stand-in for WebRTC's EGL wrapper (see README): only the shared context type that com.sl names.
package org.webrtc;

public interface EglBase {
	public interface Context {
	}
}
