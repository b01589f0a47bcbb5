/*
 * Tests a video call from the app side. An AndroidCaptureSource feeds camera frames to the player,
 * and the data source's onVideoCallReq answer decides whether the call goes ahead. Data-rate
 * reports show whether frames are sent. Each test starts with only a back camera, and a front one
 * is added where needed.
 */
package com.sl.media;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.VideoRenderer;

import java.util.Arrays;

/** Two-way video with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends PlayerTestBase {
	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Before
	public void cameras() {
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	void callWithCamera() {
		AndroidCaptureSource.CaptureParams params = new AndroidCaptureSource.CaptureParams();
		AndroidCaptureSource camera = new AndroidCaptureSource(app, null, new VideoRenderer(), params);
		// With default CaptureParams, the source settles on 352x288 at 15 frames per second.
		assertEquals(Arrays.asList(352, 288, 15), Arrays.asList(params.width, params.height, params.framerate));
		player.setCaptureSource(camera);
		openLive("dev1", "pw", 1);
		calls.clear();
		player.start();
		camera.reconfig(500);
		// One YUV 4:2:0 sized buffer: 352*288*3/2 = 152064 bytes, a full luma plane plus two
		// quarter-size chroma planes.
		camera.onByteBufferFrameCaptured(new byte[352 * 288 * 3 / 2], 352, 288, 0, 0);
		idle();
	}

	@Test
	public void videoCallSendsTheFrontCamerasFrames() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		callWithCamera();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// With a front camera present, that camera is opened. An accepted call reports rates 0 and
		// 200, then 500 after reconfig(500).
		assertEquals(Arrays.asList("video call 0 1 0", "rate 0", "rate 200", "rate 500"), calls);
	}

	@Test
	public void refusedVideoCallSendsNothing() {
		videoCallAnswer = -1;
		callWithCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// A refused call opens the back camera, id 0, and reports only the first rate, so no
		// frames go out.
		assertEquals(Arrays.asList("video call 0 1 0", "rate 0"), calls);
	}
}
