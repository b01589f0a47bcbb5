/*
 * An adapter with empty default callbacks. onReConnecting is final, so subclasses cannot react to
 * reconnecting events.
 */
package com.sl.media;

import com.sl.SLConnectListener;

public abstract class SLPlaybackDataSourceListener implements SLConnectListener {
	
    @Override
	public final void onReConnecting() {
    }
	
    @Override
	public void onConnected(int mode, String ip, int port) {
	}

    @Override
	public void onAuth(int result) {
	}
	
    @Override
	public void onDisconnected(int errcode) {
    }
	
	public void onDataRate(int upstreamRate, int downstreamRate) {
	}
}
