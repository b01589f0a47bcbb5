/*
 * Base class for data sources: subclasses must implement release, while start and the
 * package-private setPlayerDataSource return -1 until overridden.
 */
package com.sl.media;

public abstract class DataSource{
	public DataSource(){
		
	}
	
	public abstract void release();
	public int start(){
		return -1;
	}
	public void stop(){}

	int setPlayerDataSource(long player_ref){
		return -1;
	}
	
}
