/*
 * Base for the Robolectric tests. It holds the application, one list of callback strings in
 * arrival order, and helpers that fake network changes and run the main looper. After each test it
 * releases the three singletons, so no state carries over into the next test.
 */
package com.sl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sl.push.SLPushService;
import com.sl.storage.SLStorageMgr;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: the application, network changes, the looper, and singletons released. */
public abstract class SLTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	/** Every callback a test's listeners got, in order. */
	protected final List<String> calls = new ArrayList<>();

	@After
	public void releaseSingletons() {
		SLService.release();
		SLPushService.release();
		SLStorageMgr.release();
	}

	/**
	 * Runs every message queued on the main looper; listener callbacks show up in calls only after
	 * this.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static NetworkInfo wifi() {
		// A connected, available Wi-Fi NetworkInfo with subtype 0.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
	}

	/** Makes info the active network (null: none) and broadcasts the change. */
	protected void changeNetwork(NetworkInfo info) {
		// The connectivity shadow returns this from getActiveNetworkInfo, which receivers such as
		// SLNetManager read while handling the broadcast.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * Writes each state callback into calls as a short string, in the format the assertions use.
	 */
	protected class StateRecorder implements SLStateListener {
		@Override
		public void onMineChanged(int state) {
			calls.add("mine " + state);
		}

		@Override
		public void onPreconnectChanged(String sid, int state) {
			calls.add("preconnect " + sid + " " + state);
		}

		@Override
		public void onMessage(int type, String json) {
			calls.add("message " + type + " " + json);
		}
	}
}
