package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Plays an animated GIF (a Giphy picture or a GIF message) through android.graphics.Movie. With
 * fill width or fill height set, the animation is scaled to the view's width or height, keeping
 * its aspect ratio when only one of them is set.
 */
public class GifView extends View {

	private static final String TAG = GifView.class.getName();

	protected Movie movie;
	protected long movieStart = 0;
	protected boolean fillWidth = false;
	protected boolean fillHeight = false;

	public GifView(Context context) {
		super(context);
		// Movie draws only on a software canvas.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Decodes the GIF at uri; an unreadable file leaves the view empty (width and height 0).
	 */
	public void setGifImageUri(Uri uri) {
		movie = null;
		movieStart = 0;
		InputStream in = null;
		try {
			in = getContext().getContentResolver().openInputStream(uri);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			byte[] data = bytes.toByteArray();
			movie = Movie.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Session.logError(TAG, "Cannot read GIF " + uri, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		requestLayout();
		invalidate();
	}

	public int getGifWidth() {
		return movie == null ? 0 : movie.width();
	}

	public int getGifHeight() {
		return movie == null ? 0 : movie.height();
	}

	public void setFillWidth(boolean fill) {
		fillWidth = fill;
		requestLayout();
	}

	public void setFillHeight(boolean fill) {
		fillHeight = fill;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getGifWidth();
		int height = getGifHeight();
		if (width > 0 && height > 0 && (fillWidth || fillHeight)) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			if (fillWidth && fillHeight) {
				width = w;
				height = h;
			} else if (fillWidth) {
				height = (int) ((float) w / width * height + 0.5f);
				width = w;
			} else {
				width = (int) ((float) h / height * width + 0.5f);
				height = h;
			}
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null || movie.width() == 0 || movie.height() == 0)
			return;

		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		// A GIF with no timing information is shown as a still picture.
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

		canvas.save();
		canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();

		if (duration > 0)
			invalidate();
	}
}
