/*
 * Base class for video renderers. Subclasses must supply getView and release; the other methods
 * return placeholder results (0 sizes, -1 status, null bitmap or matrix) until overridden. The
 * package-private player and lock hooks give -1 unless a subclass implements them.
 */
package com.sl.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

public abstract class AVideoRenderer{
	public static final int RENDERER_SURFACE = 1;
	public static final int RENDERER_VIEW = 2;
	public AVideoRenderer(){
		
	}
	public abstract View getView();
	public int getVideoWidth(){
		return 0;
	}
	public int getVideoHeight(){
		return 0;
	}

	public int start(){
		return -1;
	}
	public void stop(){}
	public abstract void release();
	public Bitmap getFrame(){
		return null;
	}
	public void clearScreen(){
		
	}
	public Matrix matrixChangeTo(Matrix matrix){
		return null;
	}
	public Matrix getMatrix(){
		return null;
	}
	int setPlayerRenderer(long player_ref){
		return -1;
	}
	int lockRenderer(){
		return -1;
	}
	int unlockRenderer(){
		return -1;
	}
}
