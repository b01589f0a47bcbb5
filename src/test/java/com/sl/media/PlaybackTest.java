/*
 * Tests recorded playback: a device recording reached by sid or by address through
 * SLPlaybackDataSource, and a cloud file through SLOSSDataSource. Positions count from the start
 * value given to the source, and the duration is 60. Seeking to the end stops playback and reports
 * completion.
 */
package com.sl.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Playback of a device's recording and of a cloud file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayerTestBase {
	final SLPlaybackDataSourceListener playback = new SLPlaybackDataSourceListener() {
		public void onConnected(int mode, String ip, int port) { calls.add("connected " + mode + " " + port); }
		public void onAuth(int result) { calls.add("auth " + result); }
		public void onDisconnected(int errcode) { calls.add("disconnected " + errcode); }
	};

	@Test
	public void deviceRecordingPlaysToItsEnd() {
		// The device sees request type 2 and opens channel 1 for both video and audio, and
		// playback starts at position 1000.
		player.setDataSource(new SLPlaybackDataSource(playback, "rec/1.mp4", 1, 1000, "dev1", 0L, "alice", "pw"));
		player.prepare();
		player.start();
		idle();
		assertEquals(1000, player.getStartPosition());
		assertEquals(1000, player.getCurrentPosition());
		assertEquals(60, player.getDuration());
		player.seekTo(1030);
		assertEquals(1030, player.getCurrentPosition());
		assertEquals(0, player.pause());
		assertFalse(player.isPlaying());
		assertEquals(0, player.resume());
		assertTrue(player.isPlaying());
		// A seek past the end clamps to start plus duration, 1000 + 60 = 1060, and ends playback.
		player.seekTo(1090);
		idle();
		assertFalse(player.isPlaying());
		assertEquals(1060, player.getCurrentPosition());
		assertEquals(Arrays.asList("incoming dev1 pw alice 2", "video? alice 1 0", "video open 1 0", "audio? alice 1",
				"audio open 1", "connected 0 0", "auth 0", "size 320x240", "completion"), calls);
	}

	@Test
	public void recordingByAddressReachesTheDevice() {
		// Here the source connects by address: onConnected reports mode 1 and port 8000.
		player.setDataSource(new SLPlaybackDataSource(playback, "rec/1.mp4", 0, 0, "localhost", 8000, "alice", "pw"));
		player.prepare();
		idle();
		// Only the app's connection events are compared; the five entries before them are the
		// device's session callbacks.
		assertEquals(Arrays.asList("connected 1 8000", "auth 0", "size 320x240"), calls.subList(5, 8));
	}

	@Test
	public void cloudFilePlaysTheStoredRecording() {
		player.setDataSource(new SLOSSDataSource("cloud/2.mp4", 1, 500));
		player.prepare();
		player.start();
		idle();
		// The cloud recording's frames are 640x360, unlike the device's 320x240.
		assertEquals(640, player.getFrame().getWidth());
		assertEquals(500, player.getStartPosition());
		assertEquals(60, player.getDuration());
		// 500 + 60 = 560 is the end, so this seek completes playback.
		player.seekTo(560);
		idle();
		assertEquals(Arrays.asList("size 640x360", "completion"), calls);
	}

	@Test
	public void emptyCloudFileIsAnError() {
		// An empty file name makes prepare fail, with an error and then completion.
		player.setDataSource(new SLOSSDataSource("", 1, 0));
		player.prepare();
		idle();
		assertEquals(Arrays.asList("error", "completion"), calls);
	}
}
