package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown ring of a timed message: a circle whose filled arc shrinks as the message's time
 * to live runs out. Rows are recycled, so the countdown remembers which message it belongs to.
 */
public class CircleProgressBar extends View {

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final RectF bounds = new RectF();
	protected long messageId = -1;
	protected int totalSeconds = 1;
	protected long endTime = 0;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
	}

	/**
	 * Counts down from secondsLeft of totalSeconds to 0. Called again for the message it already
	 * counts for, it keeps running; for another message it starts over.
	 */
	public void startCountdown(long messageId, int totalSeconds, int secondsLeft) {
		if (this.messageId == messageId && endTime != 0)
			return;
		this.messageId = messageId;
		this.totalSeconds = Math.max(totalSeconds, 1);
		endTime = SystemClock.elapsedRealtime() + secondsLeft * 1000L;
		invalidate();
	}

	/** The part of the time to live still left, from 1 down to 0. */
	public float getFraction() {
		long left = endTime - SystemClock.elapsedRealtime();
		return left <= 0 ? 0f : Math.min(1f, left / (totalSeconds * 1000f));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 8f);
		paint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		float fraction = getFraction();
		canvas.drawArc(bounds, -90f, 360f * fraction, false, paint);
		if (fraction > 0f)
			postInvalidateDelayed(100);
	}
}
