/*
 * Runs one process as both a device and an app that views it. The SLService singleton is set up in
 * the device role with a session listener that accepts every session and video request and answers
 * with a 640x480 format. An app-side MediaPlayer is then wired to an MViewRenderer and to an
 * SLDataSource addressed to the same sid, and started. Each phase ends with idle(), so the work
 * queued on the main looper runs before the next step. After a user-manager login and exchange, it
 * takes a snapshot frame, then releases the player before the service.
 */
package com.sl.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sl.SLChannel;
import com.sl.SLService;
import com.sl.SLSessionListener;
import com.sl.media.MView;
import com.sl.media.MViewRenderer;
import com.sl.media.MediaPlayer;
import com.sl.media.SLDataSource;
import com.sl.media.SLDataSourceListener;
import com.sl.prot.SLAVFormat;
import com.sl.usermgr.SLUserManager;
import com.sl.usermgr.SLUserManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the library, with Robolectric as its Android host: this process is both the device
 * and the app that views it. Run with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewExample {
	static void print(String line) {
		System.out.println("example: " + line);
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();

		// The device: a service in the device role that answers sessions.
		SLService.SLDeviceInfo info = new SLService.SLDeviceInfo();
		// SL_DEV puts the service in the device role; the app's request below asks for channel 0
		// of the channels declared here.
		info.appOrdev = SLService.SLDeviceInfo.SL_DEV;
		info.sid = "camera-1";
		info.passwd = "secret";
		info.channelCount = 1;
		SLService service = SLService.getInstance();
		service.setSLSessionListener(new SLSessionListener() {
			// Returning 0 accepts the session; the tests' device returns -1 to refuse, which the
			// app sees as auth -1 followed by an error.
			public int incomingSession(SLChannel channel, String sid, String passwd, String token, int reqtype) {
				print("device: incomingSession " + sid + " from " + token);
				return 0;
			}
			public void outgoingSession(SLChannel channel) { print("device: outgoingSession"); }
			// Audio is refused, but the request below asks for video only (stream mask 1), so the
			// audio callbacks are not expected to run.
			public boolean hasAudioPermission(String token, int chno) { return false; }
			public int onAudioOpen(long ref, int chno, SLAVFormat.SLAudioFormat afmt) { return -1; }
			public void onAudioClose(int chno) {}
			public boolean hasVideoPermission(String token, int chno, int vstype) {
				print("device: hasVideoPermission " + token);
				return true;
			}
			// The device fills in the format it will send, and the app's size-changed listener
			// then reports these dimensions.
			public int onVideoOpen(long ref, int chno, int vstype, SLAVFormat.SLVideoFormat vfmt) {
				vfmt.width = 640;
				vfmt.height = 480;
				print("device: onVideoOpen " + vfmt.width + "x" + vfmt.height);
				return 0;
			}
			public void onVideoClose(int chno, int vstype) { print("device: onVideoClose"); }
		});
		// init must come before start: start on an uninitialized service returns -1, as
		// SLServiceTest checks.
		service.init(app, info);
		print("start " + service.start() + ", uid " + service.myUID());

		// The app: a live view of the device.
		MView view = new MView(app);
		MViewRenderer renderer = new MViewRenderer(app, view);
		SLDataSource source = new SLDataSource(new SLDataSourceListener() {
			public void onConnected(int mode, String ip, int port) { print("app: onConnected mode " + mode); }
			public void onAuth(int result) { print("app: onAuth " + result); }
			public void onInfo(String json) { print("app: onInfo " + json); }
			public void onDataRate(int up, int down) { print("app: onDataRate " + up + "/" + down + " kbps"); }
			public void incomingData(byte[] data) { print("app: incomingData " + new String(data)); }
			public void onDisconnected(int errcode) { print("app: onDisconnected " + errcode); }
		});
		// Addresses the device by its sid with uid 0; "viewer" is the token that the device's
		// incomingSession prints.
		source.setParams("camera-1", 0, "viewer", "secret");
		// Asks for request type 1 on channel 0, with stream mask 1 (video only, per
		// SLChannel.setRequest) and video stream type 0.
		source.setRequest(1, 0, 1, 0);
		MediaPlayer player = new MediaPlayer();
		player.setDisplay(renderer);
		player.setDataSource(source);
		player.setOnVideoSizeChangedListener((mp, w, h) -> print("app: onVideoSizeChanged " + w + "x" + h));
		player.setOnErrorListener((mp, what, extra) -> {
			print("app: onError " + what + " " + extra);
			return true;
		});
		// prepare opens the session; calling start before prepare throws IllegalStateException, as
		// LiveViewTest checks.
		player.prepare();
		player.start();
		// Runs the queued callbacks so that the connection, auth, info and size events print
		// before the user-manager step.
		idle();

		SLUserManager users = SLUserManager.get();
		users.setSLUserManagerListener(new SLUserManagerListener() {
			public void onLogin(int result) { print("app: onLogin " + result); }
			public void onResponse(int reqtype, int result, String json) { print("app: onResponse " + json); }
		});
		// The answers arrive once the looper runs. RequestsTest shows a request echoed to this
		// listener. LiveViewTest shows that a response, while a view is open, reaches the
		// connected source's incomingData.
		users.login("viewer", "secret");
		users.request(1, "{\"ask\":\"status\"}");
		users.response(2, "{\"status\":\"ok\"}");
		idle();

		// The latest frame comes back as a Bitmap; getPixel(0, 0) reads its top-left pixel as
		// ARGB.
		Bitmap snapshot = player.getFrame();
		print("snapshot " + snapshot.getWidth() + "x" + snapshot.getHeight()
				+ String.format(", pixel #%08X", snapshot.getPixel(0, 0)));

		// stop closes the session, and idle delivers the device's onVideoClose and the app's
		// onDisconnected before release.
		player.stop();
		idle();
		player.release();
		// The service is released after the player; the next getInstance returns a new,
		// uninitialized instance.
		SLService.release();
		print("released");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
