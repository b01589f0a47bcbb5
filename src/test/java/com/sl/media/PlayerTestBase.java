/*
 * Shared fixture for the media tests. Before each test, the process's SLService starts as device
 * "dev1" with password "pw" and two channels, and a new MediaPlayer draws through an MViewRenderer
 * over a fresh MView. The device's session listener and the app's data source listener both log
 * into calls, so one list shows both ends of a session in order. The answer fields let a test
 * refuse a session, a video permission or a video call before it calls openLive.
 */
package com.sl.media;

import com.sl.SLChannel;
import com.sl.SLService;
import com.sl.SLSessionListener;
import com.sl.SLTestBase;
import com.sl.prot.Protocol;
import com.sl.prot.SLAVFormat;

import org.junit.After;
import org.junit.Before;

/** An app-side MediaPlayer with an MViewRenderer, and the device that this process's SLService is. */
public abstract class PlayerTestBase extends SLTestBase {
	/**
	 * The info JSON the source reports after auth for this device.
	 */
	static final String INFO = "info {\"sid\":\"dev1\",\"channelCount\":2,\"audioCount\":0,\"videoStreamTypes\":0}";
	/** The device's answers; the tests change them to refuse. */
	int incomingAnswer = 0;
	/**
	 * Returned by hasVideoPermission; false ends the session before the video opens.
	 */
	boolean videoPermission = true;
	/**
	 * Returned by onVideoCallReq; -1 refuses the call, as CaptureTest shows.
	 */
	int videoCallAnswer = 0;

	MView view;
	MViewRenderer renderer;
	MediaPlayer player;

	final SLSessionListener device = new SLSessionListener() {
		public int incomingSession(SLChannel channel, String sid, String passwd, String token, int reqtype) {
			calls.add("incoming " + sid + " " + passwd + " " + token + " " + reqtype);
			return incomingAnswer;
		}
		public void outgoingSession(SLChannel channel) { calls.add("outgoing"); }
		public boolean hasAudioPermission(String token, int chno) { calls.add("audio? " + token + " " + chno); return true; }
		public int onAudioOpen(long ref, int chno, SLAVFormat.SLAudioFormat afmt) { calls.add("audio open " + chno); return 0; }
		public void onAudioClose(int chno) { calls.add("audio close " + chno); }
		public boolean hasVideoPermission(String token, int chno, int vstype) {
			calls.add("video? " + token + " " + chno + " " + vstype);
			return videoPermission;
		}
		public int onVideoOpen(long ref, int chno, int vstype, SLAVFormat.SLVideoFormat vfmt) {
			calls.add("video open " + chno + " " + vstype);
			// Every video the device opens is 320x240, which the player then reports as its size.
			vfmt.width = 320;
			vfmt.height = 240;
			return 0;
		}
		public void onVideoClose(int chno, int vstype) { calls.add("video close " + chno + " " + vstype); }
	};

	final SLDataSourceListener source = new SLDataSourceListener() {
		public void onReConnecting() { calls.add("reconnecting"); }
		public void onConnected(int mode, String ip, int port) { calls.add("connected " + mode); }
		public void onAuth(int result) { calls.add("auth " + result); }
		public void onDisconnected(int errcode) { calls.add("disconnected " + errcode); }
		public void onDataRate(int up, int down) { calls.add("rate " + up); }
		public void incomingData(byte[] data) { calls.add("data " + new String(data)); }
		public int onVideoCallReq(Protocol.SLVideocallReq req, SLAVFormat fmt) {
			calls.add("video call " + req.chno + " " + req.stream_mask + " " + req.stream_type);
			return videoCallAnswer;
		}
		public void onPlaybackCtrlRes(int cmd, int result) { calls.add("ctrl " + cmd + " " + result); }
		public void onInfo(String json) { calls.add("info " + json); }
	};

	@Before
	public void startDeviceAndPlayer() {
		SLService.SLDeviceInfo info = new SLService.SLDeviceInfo();
		info.appOrdev = SLService.SLDeviceInfo.SL_DEV;
		info.sid = "dev1";
		info.passwd = "pw";
		info.channelCount = 2;
		SLService.getInstance().setSLSessionListener(device);
		SLService.getInstance().init(app, info);
		SLService.getInstance().start();

		view = new MView(app);
		renderer = new MViewRenderer(app, view);
		player = new MediaPlayer();
		player.setDisplay(renderer);
		player.setOnVideoSizeChangedListener((mp, w, h) -> calls.add("size " + w + "x" + h));
		// Logs the error and returns false, because add returns true; in the tests, completion
		// still follows.
		player.setOnErrorListener((mp, what, extra) -> !calls.add("error"));
		player.setOnCompletionListener(mp -> calls.add("completion"));
	}

	@After
	public void releasePlayer() {
		// JUnit runs this before the base class's @After, so the player is released before the
		// singletons.
		player.release();
	}

	/**
	 * Opens a live view of channel 0 with request type 1 as user "alice"; mask 1 means video, 3
	 * video and audio. prepare opens the session and idle delivers its callbacks, without starting
	 * playback.
	 */
	void openLive(String sid, String passwd, int mask) {
		SLDataSource live = new SLDataSource(source);
		live.setParams(sid, 0, "alice", passwd);
		live.setRequest(1, 0, mask, 0);
		player.setDataSource(live);
		player.prepare();
		idle();
	}

}
