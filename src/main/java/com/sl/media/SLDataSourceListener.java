/*
 * An adapter whose callbacks all do nothing by default, so subclasses override only the ones they
 * need. onVideoCallReq defaults to -1, which SLDataSource returns to native code as its reply.
 */
package com.sl.media;

import com.sl.SLConnectListener;
import com.sl.prot.Protocol;
import com.sl.prot.SLAVFormat;

public abstract class SLDataSourceListener implements SLConnectListener {
	
    @Override
	public void onReConnecting() {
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
	
	public void incomingData(byte[] arg) {
	}
	
	public int onVideoCallReq(Protocol.SLVideocallReq req, SLAVFormat avfmt_res) {
		return -1; // default: not support
	}
    
	public void onPlaybackCtrlRes(int cmd, int result) {
    }
	
	public void onInfo(String json) {
	}
}
