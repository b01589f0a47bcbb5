/*
 * An abstract callback contract to which SLService forwards session arrival and departure,
 * audio/video permission checks, and stream open/close. The int and boolean results go back to
 * SLService's caller, and SLService substitutes -1 or false itself when no listener is set.
 */
package com.sl;

import com.sl.prot.SLAVFormat;

public abstract class SLSessionListener {
	public SLSessionListener(){
		
	}
	public abstract int incomingSession(SLChannel channel, String sid, String passwd, String token, int reqtype);
	public abstract void outgoingSession(SLChannel channel);
	
	public abstract boolean hasAudioPermission(String token, int channelNum_req);
	public abstract int onAudioOpen(long ringbuffer_ref, int channelNum_req, SLAVFormat.SLAudioFormat afmt_res);
	public abstract void onAudioClose(int channelNum_req);
	
	public abstract boolean hasVideoPermission(String token, int channelNum_req, int videostream_req);
	public abstract int onVideoOpen(long ringbuffer_ref, int channelNum_req, int videostream_req, SLAVFormat.SLVideoFormat vfmt_res);
	public abstract void onVideoClose(int channelNum_req, int videostream_req);
}
