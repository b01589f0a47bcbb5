/*
 * A plain View that hands each draw pass to its attached renderer; with none attached, it draws
 * nothing of its own.
 */
package com.sl.media;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view an MViewRenderer draws video into; each draw pass goes through the renderer.
 */
public class MView extends View {
	private MViewRenderer mRenderer = null;

	public MView(Context context) {
		super(context);
	}

	public MView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Holds one renderer: a later call replaces it, and null detaches it.
	 */
	public void setAViewRender(MViewRenderer renderer) {
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer != null) {
			mRenderer.onRender(canvas);
		}
	}
}
