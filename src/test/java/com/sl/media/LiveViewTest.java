/*
 * Tests live view through PlayerTestBase's device and player. The ordered calls list shows both
 * sides of a session, from the device's incoming and permission callbacks to the app's connection,
 * auth, info and size events. The drawing checks lay the view out at 320x240 and read pixels back.
 * The remaining tests cover refusals, replaced data sources, and playback controls used while not
 * playing.
 */
package com.sl.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.sl.usermgr.SLUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Live view of a device: its sessions, the pixels drawn, snapshots and refusals. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends PlayerTestBase {
	int drawnPixel(int x, int y) {
		// Fixes the view at 320x240 before drawing, so that the pixel positions checked are
		// stable.
		view.layout(0, 0, 320, 240);
		Bitmap out = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		return out.getPixel(x, y);
	}

	@Test
	public void deviceAnswersAnAppThatOpensAView() {
		// Mask 3 asks for video and audio, so the device also gets the audio permission and open
		// calls, and stop closes both before "outgoing".
		openLive("dev1", "pw", 3);
		player.stop();
		idle();
		assertEquals(Arrays.asList("incoming dev1 pw alice 1", "video? alice 0 0", "video open 0 0", "audio? alice 0",
				"audio open 0", "connected 0", "auth 0", INFO, "size 320x240", "video close 0 0", "audio close 0", "outgoing",
				"disconnected 0"), calls);
	}

	@Test
	public void liveViewShowsTheDevicesFrames() {
		openLive("dev1", "pw", 1);
		player.start();
		idle();
		assertTrue(player.isPlaying());
		assertEquals(Arrays.asList("incoming dev1 pw alice 1", "video? alice 0 0", "video open 0 0", "connected 0", "auth 0", INFO,
				"size 320x240", "rate 0"), calls);
		assertEquals(320, player.getVideoWidth());
		// The device's frames draw blue; the center pixel shows them, and the frame bitmap matches
		// the video height.
		assertEquals(Color.BLUE, drawnPixel(160, 120));
		Bitmap frame = player.getFrame();
		assertEquals(240, frame.getHeight());
		assertEquals(Color.BLUE, frame.getPixel(0, 0));

		// After clearScreen, the view draws black.
		renderer.clearScreen();
		assertEquals(Color.BLACK, drawnPixel(160, 120));
		Matrix zoom = new Matrix();
		zoom.setScale(0.5f, 0.5f);
		// matrixChangeTo returns the previous matrix, identity at first. At half scale the image
		// covers only the top-left 160x120, so (100,100) is blue and (200,200) stays transparent
		// (0).
		Matrix old = renderer.matrixChangeTo(zoom);
		assertTrue(old.isIdentity());
		assertEquals(Color.BLUE, drawnPixel(100, 100));
		assertEquals(0, drawnPixel(200, 200));

		calls.clear();
		assertEquals(0, player.pause());
		assertEquals(0, player.resume());
		// pause, resume and seekTo are answered as control commands 1, 2 and 3 with result 0. The
		// network loss and return then make the source reconnect twice before connecting again.
		player.seekTo(5);
		changeNetwork(null);
		changeNetwork(wifi());
		player.stop();
		idle();
		assertEquals(Arrays.asList("ctrl 1 0", "ctrl 2 0", "ctrl 3 0", "reconnecting", "reconnecting", "connected 0",
				"video close 0 0", "outgoing", "disconnected 0"), calls);
	}

	@Test
	public void responseReachesTheConnectedSource() {
		openLive("dev1", "pw", 1);
		calls.clear();
		// With a view open, a user-manager response reaches the source's incomingData instead of
		// the state listener.
		SLUserManager.get().response(4, "{\"b\":2}");
		assertEquals(Arrays.asList("data {\"b\":2}"), calls);
	}

	@Test
	public void wrongPasswordIsAnError() {
		openLive("dev1", "bad", 1);
		// A wrong password still connects but fails auth, which the player reports as an error
		// followed by completion.
		assertEquals(Arrays.asList("connected 0", "auth -1", "error", "completion"), calls);
	}

	@Test
	public void unknownDeviceCompletesWithoutAnErrorListener() {
		// Without an error listener, the failure still ends in completion; an unknown sid
		// disconnects with -1 before any connection.
		player.setOnErrorListener(null);
		openLive("nobody", "pw", 1);
		assertEquals(Arrays.asList("disconnected -1", "completion"), calls);
	}

	@Test
	public void refusalsReachTheApp() {
		// To the app, a refused session looks like a failed auth. A refused video permission ends
		// the session right after the permission check, with no connected or auth events.
		incomingAnswer = -1;
		openLive("dev1", "pw", 1);
		assertEquals(Arrays.asList("incoming dev1 pw alice 1", "outgoing", "connected 0", "auth -1", "error", "completion"),
				calls);
		calls.clear();
		incomingAnswer = 0;
		videoPermission = false;
		// Prepares again with the same data source.
		player.prepare();
		idle();
		assertEquals(Arrays.asList("incoming dev1 pw alice 1", "video? alice 0 0", "outgoing", "error", "completion"), calls);
	}

	@Test
	public void startBeforePrepareThrows() {
		try {
			player.start();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void rendererInUseIsRefused() {
		MediaPlayer other = new MediaPlayer();
		try {
			// A renderer already attached to one player cannot be set on another; the attempt
			// throws and leaves that player without a display.
			other.setDisplay(renderer);
			fail();
		} catch (RuntimeException expected) {
		}
		assertNull(other.getDisplay());
	}

	@Test
	public void newDataSourceReplacesTheOld() {
		openLive("dev1", "pw", 1);
		SLDataSourceListener second = new SLDataSourceListener() {
			public void onAuth(int result) { calls.add("second auth " + result); }
		};
		SLDataSource next = new SLDataSource(second);
		next.setParams("dev1", 0, "bob", "pw");
		next.setRequest(1, 0, 1, 0);
		calls.clear();
		// Setting a new source closes the old session first; the new prepare then opens one as
		// bob, and only the new listener hears its auth.
		player.setDataSource(next);
		assertSame(next, player.getDataSource());
		player.prepare();
		idle();
		assertEquals(Arrays.asList("video close 0 0", "outgoing", "incoming dev1 pw bob 1", "video? bob 0 0", "video open 0 0", "second auth 0",
				"size 320x240"), calls);
	}

	@Test
	public void pauseWhenNotPlayingFails() {
		openLive("dev1", "pw", 1);
		calls.clear();
		// Without start, pause and resume return -1, and the source's control callback reports the
		// same result.
		assertEquals(-1, player.pause());
		assertEquals(-1, player.resume());
		assertFalse(player.isPlaying());
		assertEquals(Arrays.asList("ctrl 1 -1", "ctrl 2 -1"), calls);
	}
}
