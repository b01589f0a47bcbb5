/*
 * A DataSource whose native object is built from a file name, a storage type and a start
 * timestamp. It has no channel or event handling: it can only attach to a player and release.
 */
package com.sl.media;

public final class SLOSSDataSource extends DataSource {
	
	@SuppressWarnings("unused")
	private long mNativeContext = 0;
	
	public SLOSSDataSource(String file, int storage_type, int start_ts) {
		native_setup(file, storage_type, start_ts);
	}

	@Override
	int setPlayerDataSource(long playerContext) {
		return native_setPlayerDataSource(playerContext);
	}
	
	@Override
    public void release() {
		native_release();
	}
	
	private native void native_setup(String file, int storageType, int startTs);
	private native void native_release();
	private native int native_setPlayerDataSource(long playerContext);
}
