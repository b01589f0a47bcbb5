/*
 * Tests the SLService singleton's life cycle: the order of init and start, state reports to a
 * StateRecorder as the network changes, repeated calls, preconnect entries and release. The states
 * seen are 2 with a network, 1 without one, and 0 after stop.
 */
package com.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SLServiceTest extends SLTestBase {
	/**
	 * Sets up the device role with only a sid; the password is left unset.
	 */
	private SLService startDevice(String sid) {
		SLService.SLDeviceInfo info = new SLService.SLDeviceInfo();
		info.appOrdev = SLService.SLDeviceInfo.SL_DEV;
		info.sid = sid;
		SLService service = SLService.getInstance();
		service.init(app, info);
		service.start();
		return service;
	}

	@Test
	public void lifecycleAndNetworkReachTheStateListener() {
		SLService service = SLService.getInstance();
		service.setStateListener(new StateRecorder());
		assertEquals(-1, service.start());
		assertEquals(0, service.init(app, null));
		assertEquals(0, service.start());
		idle();
		assertEquals(2, service.myState());
		assertNotEquals(0, service.myUID());
		assertNotEquals(0, service.commID());

		// changeNetwork idles the looper itself, so myState already shows 1 here.
		changeNetwork(null);
		assertEquals(1, service.myState());
		changeNetwork(wifi());
		service.stop();
		idle();

		// Start, loss, return and stop each report once, in that order.
		assertEquals(Arrays.asList("mine 2", "mine 1", "mine 2", "mine 0"), calls);
		assertEquals(0, service.myState());

		// started again, it still follows the network
		service.start();
		changeNetwork(null);
		assertEquals(1, service.myState());
	}

	@Test
	public void initHandsNativeTheNetworkSnapshot() {
		// The network is gone before init, so the service starts at state 1 without ever reporting
		// 2.
		changeNetwork(null);
		SLService service = SLService.getInstance();
		service.init(app, null);
		service.start();
		assertEquals(1, service.myState());
	}

	@Test
	public void secondInitAndStartDoNotReachNative() {
		SLService service = SLService.getInstance();
		service.setStateListener(new StateRecorder());
		service.init(app, null);
		SLService.SLDeviceInfo device = new SLService.SLDeviceInfo();
		device.appOrdev = SLService.SLDeviceInfo.SL_DEV;
		// The second init returns 0 without checking the device info, so the missing sid does not
		// matter once the service is initialized.
		assertEquals(0, service.init(app, device)); // a device without a sid would be refused
		service.start();
		// A second start also returns 0 and adds no state report, which leaves a single "mine 2".
		assertEquals(0, service.start());
		idle();
		assertEquals(Arrays.asList("mine 2"), calls);
	}

	@Test
	public void deviceWithoutSidIsRefused() {
		SLService.SLDeviceInfo device = new SLService.SLDeviceInfo();
		device.appOrdev = SLService.SLDeviceInfo.SL_DEV;
		assertEquals(-1, SLService.getInstance().init(app, device));
	}

	@Test
	public void preconnectStatesAreReplayedToANewListener() {
		SLService service = startDevice("dev1");
		service.setStateListener(new StateRecorder());
		// Preconnecting to the device's own sid reaches state 2, while an unknown sid stays at 1.
		// Disabling drops that entry to 0 and removes it.
		assertEquals(0, service.enablePreconnect("dev1", 7));
		assertEquals(0, service.enablePreconnect("other", 8));
		service.disablePreconnect("other");
		idle();
		assertEquals(Arrays.asList("mine 2", "preconnect dev1 2", "preconnect other 1", "preconnect other 0"), calls);
		// getPreconnInfo gives an entry as JSON with its sid, uid and state, and null once the
		// entry is disabled.
		assertEquals("{\"sid\":\"dev1\",\"uid\":7,\"state\":2}", service.getPreconnInfo("dev1"));
		assertNull(service.getPreconnInfo("other"));

		calls.clear();
		// A new listener is replayed the current own state and each remaining preconnect state.
		service.setStateListener(new StateRecorder());
		idle();
		assertEquals(Arrays.asList("mine 2", "preconnect dev1 2"), calls);
	}

	@Test
	public void releaseGivesAFreshInstance() {
		SLService old = startDevice("dev1");
		SLService.release();
		SLService fresh = SLService.getInstance();
		assertNotSame(old, fresh);
		// The fresh instance is uninitialized again, so start is refused.
		assertEquals(-1, fresh.start());
	}
}
