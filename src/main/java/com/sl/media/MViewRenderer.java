/*
 * Draws video into an MView from a bitmap that the native side fills. The private prepareBitmap
 * and postRender have no Java callers and are reached from native code: the first swaps in a
 * freshly allocated RGB_565 bitmap, and the second asks the view to redraw. onRender wipes the
 * canvas and then draws that bitmap through the current matrix while native_lockRender is held.
 * getFrame reads the bitmap under the same native lock. The Java lock object guards a reference
 * counter and the bitmap swap, and events posted from native reach a Handler that only logs them.
 */
package com.sl.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class MViewRenderer extends AVideoRenderer{

	/**
	 * Picks the handler looper the same way SLService does. native_setup runs last, after the
	 * paint, the matrix and the counter are ready.
	 */
	public MViewRenderer(Context context, MView view)
	{
		mContext = context;
		mView = view;
		view.setAViewRender(this);
		Looper looper;
		if ((looper = Looper.myLooper()) != null) 
		{
			mEventHandler = new EventHandler(this, looper);
		} 
		else if ((looper = Looper.getMainLooper()) != null) 
		{
			mEventHandler = new EventHandler(this, looper);
		} 
		else 
		{
			mEventHandler = null;
		}
		mPaint.setAntiAlias(true);
		matrix.reset();
		rendererLocker = 0;
        native_setup();
	}
	
	
	/**
	 * Drawing mPaint in CLEAR mode erases the canvas to transparent first. A pending clearScreen
	 * is handled once: the canvas is painted black, the flag is reset, and no bitmap is drawn. If
	 * the native lock fails, the canvas is left cleared. The finally block releases the native
	 * lock even if drawBitmap throws, and exceptions are printed rather than thrown into the
	 * drawing pass.
	 */
	protected void onRender(Canvas canvas) {
		try
		{            
            mPaint.setXfermode(clearMode);
            canvas.drawPaint(mPaint);
            mPaint.setXfermode(dstoverMode);
            canvas.setDrawFilter(paintFilter);
			if(isClearScreen)
			{ 
				canvas.drawColor(Color.BLACK);
				isClearScreen = false;
				return;
			}
			if(native_lockRender() < 0) return;
			
			try
			{
				if(mCanvasBitmap != null) canvas.drawBitmap(mCanvasBitmap, getMatrix(), null);
			}
			finally
			{
				native_unlockRender();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the previous Matrix object itself, not a copy, so passing it back later restores the
	 * earlier transform.
	 */
	@Override
	public Matrix matrixChangeTo(Matrix matrix){
		// change current matrix to which, and return current matrix.
		Matrix m = getMatrix();
		setMatrix(matrix);
		return m;
	}
	
	@Override
	public Matrix getMatrix(){
		return matrix;
	}
	
	public void setMatrix(Matrix m){
		matrix = m;
	}
	
	/**
	 * postInvalidate can be called from any thread; the flag is consumed by the next onRender.
	 */
	@Override
	public void clearScreen() {
		isClearScreen = true;
		mView.postInvalidate();
	}
	
	/**
	 * Returns the counter after the change: 0 becomes 1, and unlockRenderer brings it back to 0.
	 * After release sets it to -1, lockRenderer returns 0.
	 */
	int lockRenderer(){
		synchronized (lock){
			return ++rendererLocker;
		}
	}
	int unlockRenderer(){
		synchronized (lock){
			return --rendererLocker;
		}
	}
	
	/**
	 * Returns null if the native lock fails. If mCanvasBitmap is null or createBitmap throws, the
	 * exception is printed and null is returned.
	 */
	@Override
	public Bitmap getFrame() {
		Bitmap bitmap = null;
		if(native_lockRender() < 0) return null;
		
		try{
			bitmap = Bitmap.createBitmap(mCanvasBitmap);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		native_unlockRender();
		return bitmap;
	}
	
	@Override
	int setPlayerRenderer(long player_ref){
		return native_setPlayerRenderer(player_ref);
	}
	
	@Override
	public native int getVideoWidth();
	
	@Override
	public native int getVideoHeight();
	
	@Override
	public int start()
	{
		isClearScreen = false;
		return 0;
	}
	
	@Override
	public void stop(){}
	
	/**
	 * The counter is set to -1 before the bitmap is recycled and native state is released; pending
	 * handler messages are dropped last.
	 */
	@Override
	public void release()
	{
		synchronized (lock){
			rendererLocker = -1;
		}
		
		if(mCanvasBitmap != null){
			mCanvasBitmap.recycle();
			mCanvasBitmap = null;
		}
		native_release();
		if(mEventHandler != null) mEventHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public MView getView(){
		return mView;
	}

	private native  void    native_setup();
	private native  void    native_release();
	private native  int     native_lockRender();
	private native  void    native_unlockRender();
	private native  int    	native_setPlayerRenderer(long player_ref);
	
	private void onReleaseBitmap(Bitmap bitmap){
		if(bitmap != null) bitmap.recycle();
	}
	/**
	 * Allocation happens outside the lock, and only the swap and the recycling of the old bitmap
	 * happen under it. At 2 bytes per pixel in RGB_565, a 640x480 frame takes 614,400 bytes.
	 */
	private Bitmap prepareBitmap(int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		synchronized (lock){
            releaseBitmap(mCanvasBitmap);
            mCanvasBitmap = bitmap;
		}
    	return mCanvasBitmap;
    }
	private void releaseBitmap(Bitmap bitmap){
		if(bitmap != null) bitmap.recycle();
	}
	/**
	 * The bitmap argument is ignored; onRender reads mCanvasBitmap, which prepareBitmap swaps in
	 * under the lock.
	 */
	private void        postRender(Bitmap bitmap)
	{
		mView.postInvalidate();
	}
	
	private long    		mNativeContext;
	private MView 			mView = null;
	private Bitmap 			mCanvasBitmap = null;
	private Context 		mContext = null;
	private EventHandler 	mEventHandler = null;
	private static String 	TAG_LOG = "MViewRenderer-Java";
	private boolean			isClearScreen = false;
	private Matrix              matrix = new Matrix();
	private Paint mPaint = new Paint(); 
	private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private PorterDuffXfermode dstoverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
	private PaintFlagsDrawFilter paintFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); 

    /**
     * Monitor guarding rendererLocker and the bitmap swap in prepareBitmap.
     */
    private byte[] lock = new byte[0];
	private int rendererLocker = 0;
	
	
	/**
	 * render_ref is cast to MViewRenderer; a null reference drops the event.
	 */
	private static void 	postEventFromNative(Object render_ref, int what, int arg1, int arg2, Object obj) 
    {	
		MViewRenderer render = (MViewRenderer)render_ref;
		
		if (render == null) {
            return; 
        }

        if (render.mEventHandler != null) 
        {
            Message m = render.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            render.mEventHandler.sendMessage(m);
        }
    }
	private class EventHandler extends Handler 
	{		
		private MViewRenderer mRender;
		
		public EventHandler(MViewRenderer render, Looper looper) 
		{
			super(looper);
			mRender = render;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			// Events are dropped once mNativeContext is 0. Otherwise every event falls to the
			// default branch and is logged as an unknown type.
			if (mRender.mNativeContext == 0) 
			{
				Log.w(TAG_LOG,"MViewRenderer went away with unhandled events");
				return;
			}
			
			switch(msg.what) 
			{	
				default:
					Log.e(TAG_LOG,"Unknown message type " + msg.what);
			}
		}
	}
}
