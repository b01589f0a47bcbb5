// Stand-in for WebRTC's Camera1 capture (see README): it lists the android.hardware.Camera cameras,
// and a capturer opens its camera and hands its observer one NV21 frame of the asked size.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

/**
 * Stub: captureToTexture and eventsHandler are ignored, unlike WebRTC, which uses them for texture
 * frames and camera event callbacks.
 */
public class Camera1Enumerator implements CameraEnumerator {
	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		String[] names = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < names.length; i++) {
			names[i] = "Camera " + i;
		}
		return names;
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIndex(deviceName), info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		return new Camera1Capturer(cameraIndex(deviceName));
	}

	private static int cameraIndex(String deviceName) {
		return Integer.parseInt(deviceName.substring("Camera ".length()));
	}

	private static class Camera1Capturer implements CameraVideoCapturer {
		private final int cameraId;
		private Camera camera;
		private CapturerObserver observer;

		Camera1Capturer(int cameraId) {
			this.cameraId = cameraId;
		}

		@Override
		public void initialize(Context applicationContext, CapturerObserver capturerObserver) {
			observer = capturerObserver;
		}

		@Override
		public void startCapture(int width, int height, int framerate) {
			camera = Camera.open(cameraId);
			observer.onCapturerStarted(true);
			// One blank NV21 frame and nothing after, unlike WebRTC, which streams camera frames
			// until stopped.
			observer.onByteBufferFrameCaptured(new byte[width * height * 3 / 2], width, height, 0,
					SystemClock.elapsedRealtimeNanos());
		}

		@Override
		public void stopCapture() {
			camera.release();
			camera = null;
			observer.onCapturerStopped();
		}

		@Override
		public boolean isScreencast() {
			return false;
		}
	}
}
