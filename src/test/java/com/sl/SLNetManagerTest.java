/*
 * Registers an SLNetManager for connectivity broadcasts and fakes a Wi-Fi connection named "home",
 * then no network. It checks that each broadcast reached the listener with the type, the mobile
 * generation and the SSID.
 */
package com.sl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SLNetManagerTest extends SLTestBase {
	@Test
	public void reportsEachNetworkChangeToItsListener() {
		SLNetManager netmgr = new SLNetManager(app, (nettype, netclass, ip, ssid) ->
				calls.add(nettype + " " + netclass + " " + ssid));
		app.registerReceiver(netmgr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		changeNetwork(wifi());
		changeNetwork(null);

		// Wi-Fi gives class 0 and the SSID. No network gives NET_NONE and an empty SSID, hence the
		// trailing space.
		assertEquals(Arrays.asList(SLNetManager.NET_WIFI + " 0 home", SLNetManager.NET_NONE + " 0 "), calls);
	}
}
