/*
 * Maps Android connectivity state to small codes. The active network, counted only when it is
 * connected, gives the type, and its subtype gives the mobile generation. The network interfaces
 * give the IPv4 address and the Wi-Fi service gives the SSID. onReceive recomputes all four on
 * every broadcast and passes them to its one listener, so its owner must register it for
 * connectivity broadcasts.
 */
package com.sl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reads the device's network state from the Android services. Registered for connectivity
 * broadcasts, it hands each new state to its listener.
 */
public class SLNetManager extends BroadcastReceiver {
	/**
	 * Values of getNetType(). NET_NONE means there is no connected network.
	 */
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_MOBILE = 2;
	public static final int NET_OTHER = 3;

	public interface SLNetworkListener {
		public void onNetworkChanged(int nettype, int netclass, String ip, String ssid);
	}

	/**
	 * Used to reach the system services; getSSID goes through the application context for the
	 * Wi-Fi service.
	 */
	private Context mContext;
	private SLNetworkListener mListener;

	public SLNetManager(Context context, SLNetworkListener listener)
	{
		mContext = context;
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Each delivery queries the services again, so the values show the state when the
		// broadcast is handled; the intent's extras are not read.
		mListener.onNetworkChanged(getNetType(), getNetworkClass(), getLocalIP(), getSSID());
	}

	private NetworkInfo activeNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is known but not connected counts as none, so every getter treats it like
		// no network.
		return (info != null && info.isConnected()) ? info : null;
	}

	public int getNetType()
	{
		NetworkInfo info = activeNetwork();
		if(info == null) return NET_NONE;
		switch(info.getType())
		{
		case ConnectivityManager.TYPE_WIFI:
			return NET_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return NET_MOBILE;
		default:
			return NET_OTHER;
		}
	}

	/**
	 * The generation of a mobile network: 2, 3, 4 or 5; 0 when it is unknown or not mobile.
	 */
	public int getNetworkClass()
	{
		NetworkInfo info = activeNetwork();
		// Wi-Fi and no network both give 0, the same result as an unknown mobile subtype.
		if(info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) return 0;
		switch(info.getSubtype())
		{
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return 0;
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return 4;
		case TelephonyManager.NETWORK_TYPE_NR:
			return 5;
		default:
			// Subtypes not named above, e.g. UMTS or HSPA, count as 3.
			return 3;
		}
	}

	/**
	 * The first IPv4 address of a network interface that is not loopback, or "" with none.
	 */
	public String getLocalIP()
	{
		try {
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for(InetAddress addr : Collections.list(ni.getInetAddresses()))
				{
					if(!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			// On failure the error is printed and the method falls through to "".
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The SSID of the connected Wi-Fi network without its quotes, or "" when not on Wi-Fi.
	 */
	public String getSSID()
	{
		// The Wi-Fi service is asked only when the active network is Wi-Fi.
		if(getNetType() != NET_WIFI) return "";
		WifiManager wm = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String ssid = (info == null) ? null : info.getSSID();
		// The platform reports UNKNOWN_SSID when it cannot tell the name, and that is treated like
		// no SSID.
		if(ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) return "";
		// Strips the quotes, e.g. "\"home\"" becomes home. The length check keeps a lone quote
		// character from being cut with an invalid range.
		if(ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
}
