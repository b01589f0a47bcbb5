/*
 * Tests the request-style singletons against a service in the app role. Each @Before inits with
 * null device info, starts the service, installs a StateRecorder and clears calls. The tests
 * idle() before comparing calls in order, and SLTestBase releases the singletons after each test.
 */
package com.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sl.push.SLPush;
import com.sl.push.SLPushListener;
import com.sl.push.SLPushService;
import com.sl.push.SLPushServiceListener;
import com.sl.storage.SLStorageMgr;
import com.sl.storage.SLStorageMgrListener;
import com.sl.usermgr.SLUserManager;
import com.sl.usermgr.SLUserManagerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SLUserManager, SLPush, SLPushService and SLStorageMgr, in an app whose SLService has started. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends SLTestBase {
	@Before
	public void startApp() {
		// null device info gives an app-role service; SLServiceTest shows that start then reports
		// state 2.
		SLService.getInstance().init(app, null);
		SLService.getInstance().start();
		SLService.getInstance().setStateListener(new StateRecorder());
		idle();
		// Drops the "mine 2" from start, so the expected lists begin with the test's own events.
		calls.clear();
	}

	private SLPushService startPushService(String passwd) {
		SLPushService push = SLPushService.getInstance();
		push.setStateListener(new SLPushServiceListener() {
			public void onConnected() { calls.add("connected"); }
			public void onDisconnected(int errcode) { calls.add("disconnected " + errcode); }
			public void onResponse(int reqtype, int result, String json) { calls.add("service " + reqtype + " " + result + " " + json); }
			public void onMessage(String alert, String msg) { calls.add("push " + alert + " " + msg); }
		});
		// Starting before init returns -1. The real start comes after init, so the recorded events
		// come from the second start only.
		assertEquals(-1, push.start(0, "s1", passwd));
		assertEquals(0, push.init(app));
		push.start(0, "s1", passwd);
		idle();
		return push;
	}

	@Test
	public void userManagerLogsInAndPassesResponsesOn() {
		SLUserManager users = SLUserManager.get();
		users.setSLUserManagerListener(new SLUserManagerListener() {
			public void onLogin(int result) { calls.add("login " + result); }
			public void onResponse(int reqtype, int result, String json) { calls.add("response " + reqtype + " " + result + " " + json); }
		});
		users.login("s1", "pw");
		// An empty password gives login -1; below, an empty request body gives result -1 with
		// empty json.
		users.login("s1", "");
		users.request(3, "{\"a\":1}");
		users.request(3, "");
		// A response is not answered to the user-manager listener; it reaches the service's
		// StateRecorder as "message 4 ...".
		users.response(4, "{\"b\":2}");
		assertEquals(0, users.logout());
		idle();
		assertEquals(Arrays.asList("login 0", "login -1", "response 3 0 {\"a\":1}", "response 3 -1 ",
				"message 4 {\"b\":2}"), calls);
	}

	@Test
	public void pushReachesTheStartedPushService() {
		SLPushService service = startPushService("pw");
		// A started push service has a nonzero uid.
		assertNotEquals(0, service.myUID());
		SLPush.get().setSLPushListener(new SLPushListener() {
			public void onResponse(int reqtype, int result, String json) { calls.add("request " + reqtype + " " + result + " " + json); }
		});
		// A request with an "alert" field reaches the push service's onMessage with that alert,
		// and "[1]" arrives with an empty alert. Each request is also answered to the SLPush
		// listener with result 0.
		SLPush.get().request(5, "{\"alert\":\"hi\"}");
		SLPush.get().request(5, "[1]");
		service.request(6, "{}");
		idle();
		assertEquals(Arrays.asList("connected", "push hi {\"alert\":\"hi\"}", "push  [1]", "request 5 0 {\"alert\":\"hi\"}",
				"request 5 0 [1]", "service 6 0 {}"), calls);
	}

	@Test
	public void pushServiceFollowsNetworkAndStop() {
		SLPushService service = startPushService("pw");
		// Losing the network drops the main service to state 1 and disconnects the push service
		// with -1; the push request sent meanwhile records nothing.
		changeNetwork(null);
		SLPush.get().request(5, "{\"alert\":\"lost\"}");
		// Wi-Fi coming back restores state 2 and reconnects the push service, and stop then
		// disconnects it with 0.
		changeNetwork(wifi());
		service.stop();
		idle();
		assertEquals(Arrays.asList("connected", "mine 1", "disconnected -1", "mine 2", "connected", "disconnected 0"), calls);

		calls.clear();
		// A stopped push service can be started again and still follows the loss of the network.
		service.start(0, "s1", "pw");
		changeNetwork(null);
		idle();
		assertEquals(Arrays.asList("connected", "mine 1", "disconnected -1"), calls);
	}

	@Test
	public void pushServiceWithoutPasswordDisconnects() {
		// An empty password makes the start end in disconnected -1, with no connected event before
		// it.
		startPushService("");
		assertEquals(Arrays.asList("disconnected -1"), calls);
	}

	@Test
	public void storageRequestIsAnswered() {
		SLStorageMgr.get().setSLStorageMgrListener(new SLStorageMgrListener() {
			public void onResponse(int reqtype, int result, String json) { calls.add("storage " + reqtype + " " + result + " " + json); }
		});
		// Storage requests are echoed to the storage listener with result 0.
		SLStorageMgr.get().request(7, "{\"file\":\"a\"}");
		idle();
		assertEquals(Arrays.asList("storage 7 0 {\"file\":\"a\"}"), calls);
	}
}
