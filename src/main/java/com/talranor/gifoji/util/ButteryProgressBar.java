/*
 * Draws one moving bar segment per frame and, while the view is visible, schedules the next frame,
 * so the segment keeps sweeping across the view.
 */
package com.talranor.gifoji.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress bar: a segment that sweeps across the view while it is shown.
 */
public class ButteryProgressBar extends View {
	private static final long SWEEP_MS = 1200;
	private final Paint paint = new Paint();
	private long start;

	public ButteryProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF2E9E44);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (start == 0)
			start = getDrawingTime();
		float fraction = ((getDrawingTime() - start) % SWEEP_MS) / (float) SWEEP_MS;
		float width = getWidth();
		// The segment is a quarter of the width and starts off-screen at -width/4; for example,
		// width 400 and fraction 0.5 give left = 500 × 0.5 − 100 = 150.
		float left = (width * 1.25f) * fraction - width * 0.25f;
		canvas.drawRect(left, 0, left + width * 0.25f, getHeight(), paint);
		if (getVisibility() == VISIBLE)
			postInvalidateOnAnimation();
	}
}
